/*
 * Stand-in for the quick-app engine (the host that loads ZteProviderImpl as its plug-in): an error
 * with its code (300 request failed, 301 no resource).
 */
package org.brivirel.cache;

public class CacheException extends Exception {

    private final int mErrorCode;

    public CacheException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
