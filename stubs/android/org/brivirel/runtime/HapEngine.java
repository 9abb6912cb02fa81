/*
 * Stand-in for the quick-app engine (the host that loads ZteProviderImpl as its plug-in): the engine
 * of one package, with its application context and that context's shared preferences.
 */
package org.brivirel.runtime;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class HapEngine {

    private static final Map<String, HapEngine> ENGINES = new HashMap<>();
    private static Context sHostContext;
    private final ApplicationContext mApplicationContext;

    public static class ApplicationContext {
        private final String mPackage;

        ApplicationContext(String packageName) {
            mPackage = packageName;
        }

        public SharedPreferences getSharedPreference() {
            return sHostContext.getSharedPreferences(mPackage + "_prefs", Context.MODE_PRIVATE);
        }
    }

    private HapEngine(String packageName) {
        mApplicationContext = new ApplicationContext(packageName);
    }

    /** The engine's part: the host application it runs in. */
    public static synchronized void setHostContext(Context context) {
        sHostContext = context.getApplicationContext();
    }

    public static synchronized HapEngine getInstance(String packageName) {
        HapEngine engine = ENGINES.get(packageName);
        if (engine == null) {
            engine = new HapEngine(packageName);
            ENGINES.put(packageName, engine);
        }
        return engine;
    }

    public ApplicationContext getApplicationContext() {
        return mApplicationContext;
    }
}
