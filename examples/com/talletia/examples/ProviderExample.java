package com.talletia.examples;

import android.content.Context;

import org.brivirel.cache.CacheStorage;
import org.brivirel.distribution.AppDistributionMeta;
import org.brivirel.mockup.app.AppManager;
import org.brivirel.mockup.impl.ZteProviderImpl;
import org.brivirel.runtime.HapEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The engine's part for the quick-app distribution provider: one app installed in the engine
 * stand-in and its package in AppManager's folder; then the provider checks for updates and the
 * engine asks it for the meta and fetches the package. README: mvn -q test -Dtest=ProviderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderExample {

    /** Writes an rpk with the manifest and, for each subpackage name, a "<name>.srpk" entry. */
    public static File writeRpk(Context context, String pkg, int version, String... subpackages) throws Exception {
        File folder = new File(context.getFilesDir(), AppManager.APPS_FOLDER);
        folder.mkdirs();
        File rpk = new File(folder, pkg + ".rpk");
        StringBuilder subs = new StringBuilder();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(rpk))) {
            for (String sub : subpackages) {
                subs.append(subs.length() == 0 ? "" : ",").append("{\"name\":\"").append(sub).append("\"}");
                zip.putNextEntry(new ZipEntry(sub + ".srpk"));
                zip.write(("subpackage " + sub).getBytes(StandardCharsets.UTF_8));
            }
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(("{\"package\":\"" + pkg + "\",\"name\":\"" + pkg + "\",\"versionCode\":" + version
                    + ",\"subpackages\":[" + subs + "]}").getBytes(StandardCharsets.UTF_8));
        }
        return rpk;
    }

    /** The engine's part: the app installed at the version, with its package at hand. */
    public static void install(Context context, String pkg, int version, String... subpackages) throws Exception {
        HapEngine.setHostContext(context);
        CacheStorage.getInstance(context).install(pkg, version);
        writeRpk(context, pkg, version, subpackages);
    }

    /** Waits, at most 10 s, for the provider's update check to find the package. */
    public static void awaitUpdate(ZteProviderImpl provider, String pkg) throws InterruptedException {
        for (int i = 0; i < 1000 && !provider.needUpdate(pkg); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        PlatformExample.servers();
        Context context = RuntimeEnvironment.getApplication();
        install(context, "com.example.weather", 10);
        ZteProviderImpl provider = new ZteProviderImpl(context);
        awaitUpdate(provider, "com.example.weather");
        System.out.println("needUpdate(com.example.weather) = " + provider.needUpdate("com.example.weather"));
        AppDistributionMeta meta = provider.getAppDistributionMeta("com.example.weather", 10);
        System.out.println("meta = " + meta);
        File target = new File(context.getCacheDir(), "weather.rpk");
        System.out.println("fetch = " + provider.fetch(meta, null, target.getPath()) + ", "
                + target.length() + " bytes in " + target);
        System.out.println("card meta = " + provider.getAppDistributionMeta("com.example.clock", 0));
    }
}
