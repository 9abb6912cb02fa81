package com.dradaria.reyun.sdk;

import java.util.HashMap;

/**
 * The audit counts of one account: event name to the number of times it was tracked.
 */
public class AuditData {

    public HashMap<String, String> map = new HashMap<>();
    public String mAccountId;
}
