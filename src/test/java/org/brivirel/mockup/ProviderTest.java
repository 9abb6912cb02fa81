/*
 * Runs ZteProviderImpl, the engine's DistributionProvider plug-in, under Robolectric against the
 * stub engine classes and stub servers. Each test installs apps through the ProviderExample
 * helpers and then builds a fresh provider. It then checks one behaviour: update decisions,
 * distribution metadata, error codes, or fetched files. Tests that assert needUpdate call
 * awaitUpdate on that provider first.
 */
package org.brivirel.mockup;

import static com.talletia.examples.ProviderExample.awaitUpdate;
import static com.talletia.examples.ProviderExample.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.talletia.examples.PlatformExample;
import com.talletia.examples.ProviderExample;

import org.brivirel.cache.CacheException;
import org.brivirel.distribution.AppDistributionMeta;
import org.brivirel.distribution.InstalledSubpackageManager;
import org.brivirel.mockup.impl.ZteProviderImpl;
import org.brivirel.runtime.HapEngine;
import org.brivirel.utils.ZteFeatureUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    /**
     * One Robolectric application context, used by setUp and passed to every provider and helper.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        PlatformExample.servers();
        // HapEngine.ApplicationContext.getSharedPreference reads this host context, so the
        // preference reads and writes below need it set first.
        HapEngine.setHostContext(mContext);
    }

    @Test
    public void newerVersionAtTheStoreNeedsUpdate() throws Exception {
        install(mContext, "com.example.weather", 10);
        ZteProviderImpl provider = new ZteProviderImpl(mContext);
        awaitUpdate(provider, "com.example.weather");
        assertTrue(provider.needUpdate("com.example.weather"));
        // A package that was never installed gets false rather than an error.
        assertFalse(provider.needUpdate("com.example.absent"));
    }

    @Test
    public void sameVersionIsNoUpdate() throws Exception {
        install(mContext, "com.example.weather", 20);
        // Installed only so its own needUpdate answer can be asserted next to weather's.
        install(mContext, "com.example.future", 5);
        ZteProviderImpl provider = new ZteProviderImpl(mContext);
        awaitUpdate(provider, "com.example.weather");
        assertFalse(provider.needUpdate("com.example.weather"));
        assertFalse(provider.needUpdate("com.example.future"));
    }

    @Test
    public void platformOver1100IsNoUpdate() throws Exception {
        install(mContext, "com.example.weather", 10);
        install(mContext, "com.example.future", 1);
        ZteProviderImpl provider = new ZteProviderImpl(mContext);
        awaitUpdate(provider, "com.example.weather");
        assertTrue(provider.needUpdate("com.example.weather"));
        assertFalse(provider.needUpdate("com.example.future"));
    }

    @Test
    public void localPackageGivesLocalMetaWithSubpackagesToInstall() throws Exception {
        install(mContext, "com.example.notes", 3, "a", "b");
        // InstalledSubpackageManager keys records by "com.example.notes@3", so only a counts as
        // installed for version 3.
        InstalledSubpackageManager.getInstance().install("com.example.notes", 3, "a");
        ZteProviderImpl provider = new ZteProviderImpl(mContext);
        AppDistributionMeta meta = provider.getAppDistributionMeta("com.example.notes", 3);
        assertEquals(3, meta.getVersion());
        // Of the two subpackages a and b, only b is missing, so exactly one subpackage needs an
        // update.
        assertEquals(1, meta.getNeedUpdateSubpackages().size());
        assertEquals("b", meta.getNeedUpdateSubpackages().get(0).getName());
        assertFalse(provider.needSubpackageUpdate("com.example.notes", "a"));
        assertTrue(provider.needSubpackageUpdate("com.example.notes", "b"));
    }

    @Test
    public void cardAnswerIsUsedAndRemembered() throws Exception {
        ZteProviderImpl provider = new ZteProviderImpl(mContext);
        // Version 0 with nothing installed; version 7 and the card host's URL show the answer came
        // from the card server.
        AppDistributionMeta meta = provider.getAppDistributionMeta("com.example.clock", 0);
        assertEquals(7, meta.getVersion());
        assertTrue(meta.getDownloadUrl(null).startsWith("https://card.vendor.example/"));
        // The provider stores true under the package name in that package's HapEngine preferences,
        // in the file "com.example.clock_prefs".
        assertTrue(HapEngine.getInstance("com.example.clock").getApplicationContext()
                .getSharedPreference().getBoolean("com.example.clock", false));
    }

    @Test
    public void packageServedByTheStoreAfterACardIsCheckedAtTheStore() throws Exception {
        install(mContext, "com.example.weather", 10);
        // Presets the same card flag that cardAnswerIsUsedAndRemembered expects the provider to
        // write. The test then expects weather still to be checked at the store.
        HapEngine.getInstance("com.example.weather").getApplicationContext().getSharedPreference()
                .edit().putBoolean("com.example.weather", true).commit();
        new ZteProviderImpl(mContext).getAppDistributionMeta("com.example.weather", 10);
        ZteProviderImpl provider = new ZteProviderImpl(mContext);
        awaitUpdate(provider, "com.example.weather");
        assertTrue(provider.needUpdate("com.example.weather"));
    }

    @Test
    public void unknownPackageIsCacheException301() {
        try {
            new ZteProviderImpl(mContext).getAppDistributionMeta("com.example.none", 1);
            // Reached only when no CacheException was thrown. Code 301 is the stub's "no
            // resource".
            fail();
        } catch (CacheException e) {
            assertEquals(301, e.getErrorCode());
        }
    }

    @Test
    public void downloadIsCheckedByItsMd5() throws Exception {
        ZteProviderImpl provider = new ZteProviderImpl(mContext);
        AppDistributionMeta meta = provider.getAppDistributionMeta("com.example.weather", 0);
        File target = new File(mContext.getCacheDir(), "weather.rpk");
        // The int form of fetch returns 0 on success. The file written must hash to the MD5 the
        // store reported.
        assertEquals(0, provider.fetch(meta, null, target.getPath()));
        assertEquals(meta.getMD5Code(null), ZteFeatureUtils.getMD5FromFile(target.getPath()));

        // Same download URL, but an RpkMd5 of four characters, which no 32-hex-digit MD5 string
        // can equal.
        JSONObject entry = new JSONObject("{\"RpkPackage\":\"com.example.weather\",\"RpkItemVo\":{\"VersionCode\":20,"
                + "\"RpkItemRecordVo\":{\"RpkUrl\":\"" + meta.getDownloadUrl(null) + "\",\"RpkMd5\":\"0123\"}}}");
        assertEquals(301, provider.fetch(AppDistributionMeta.parse(entry), null, target.getPath()));
    }

    @Test
    public void localPackagesAreCopiedOrStreamedAndTemporaryFilesDeleted() throws Exception {
        File rpk = ProviderExample.writeRpk(mContext, "com.example.notes", 3, "a");
        ZteProviderImpl provider = new ZteProviderImpl(mContext);
        // No URL, MD5 or subpackage lists, so the provider has only the locally written rpk to
        // work from.
        AppDistributionMeta meta = new AppDistributionMeta("com.example.notes", 3, null, null, null);
        File target = new File(mContext.getFilesDir(), "a.srpk");
        assertEquals(0, provider.fetch(meta, "a", target.getPath()));
        assertEquals("subpackage a", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        // Checks that no .srpk temporary file is left in the cache directory. A null listing, for
        // example a missing directory, counts as zero.
        String[] left = mContext.getCacheDir().list((dir, name) -> name.endsWith(".srpk"));
        assertEquals(0, left == null ? 0 : left.length);

        // With a null subpackage the stream form yields the whole rpk, compared by length.
        // try-with-resources closes it.
        try (InputStream in = provider.fetch(meta, null)) {
            assertEquals(rpk.length(), in.readAllBytes().length);
        }
        // For an unknown package the stream form returns null instead of throwing.
        assertNull(provider.fetch(new AppDistributionMeta("com.example.none", 1, null, null, null), null));
    }
}
