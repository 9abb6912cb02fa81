/*
 * Tests ZteFeatureUtils against the stubs that servers() sets up before each test. The platform
 * update runs in three steps: getQuickPlatformUpdateInfo asks for an update, runUpdatePlatform
 * downloads it while reporting progress and checks its MD5, and an install activity is then
 * started through a content URI. Other tests cover recording a running app from store data, and a
 * set of helpers with known answers for hashing, hex, timestamps, settings and network type.
 */
package org.brivirel;

import static com.talletia.examples.PlatformExample.servers;
import static com.talletia.examples.PlatformExample.storedApp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import org.brivirel.utils.ZteFeatureUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlatformUtilsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        servers();
    }

    @Test
    public void newerPlatformIsDownloadedAndItsInstallStarted() {
        ZteFeatureUtils.PlatformUpdateInfo info = ZteFeatureUtils.getQuickPlatformUpdateInfo(mContext);
        // The stub answers with version code 120011 and a download URL on its update host.
        assertEquals("120011", info.getVersionCode());
        assertTrue(info.getDownloadURL(), info.getDownloadURL().startsWith("https://update.example/"));
        List<Integer> progress = new ArrayList<>();
        assertTrue(ZteFeatureUtils.runUpdatePlatform(mContext, info, progress::add));
        // The last progress value reported is 100.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.talletia.extres.file", intent.getData().getAuthority());
        // The downloaded file must hash to the MD5 the update info gives.
        assertEquals(info.getApkMD5(), ZteFeatureUtils.getMD5FromFile(ZteFeatureUtils.formDestPlatformFilePath(mContext, info)));
    }

    @Test
    public void newestPlatformGivesTheMessageOnly() {
        // Raising the installed versionCode to 200000 makes the answer carry no download URL, only
        // a release note.
        Shadows.shadowOf(mContext.getPackageManager()).getInternalMutablePackageInfo(mContext.getPackageName())
                .versionCode = 200000;
        ZteFeatureUtils.PlatformUpdateInfo info = ZteFeatureUtils.getQuickPlatformUpdateInfo(mContext);
        assertNull(info.getDownloadURL());
        assertEquals("The current version is the newest", info.getReleaseNotes());
    }

    @Test
    public void md5MismatchStartsNothing() {
        ZteFeatureUtils.PlatformUpdateInfo info = ZteFeatureUtils.getQuickPlatformUpdateInfo(mContext);
        // Replaces the expected digest. The assertions require runUpdatePlatform to return false
        // and start no activity, even with a null progress callback.
        info.setApkMD5("00000000000000000000000000000000");
        assertFalse(ZteFeatureUtils.runUpdatePlatform(mContext, info, null));
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void runningAppIsRecordedFromTheStore() throws Exception {
        ZteFeatureUtils.recordAppRunning(mContext, "com.example.weather");
        String row = storedApp(mContext, "com.example.weather");
        // A stored app row is written as key=value pairs separated by spaces, filled from the
        // store data.
        assertTrue(row, row.contains("name=Weather app_id=1001"));
        assertTrue(row, row.contains("version_code=20 description=Forecasts for the next seven days."));
    }

    @Test
    public void unknownAppIsStillRecorded() throws Exception {
        ZteFeatureUtils.recordAppRunning(mContext, "com.example.unknown");
        String row = storedApp(mContext, "com.example.unknown");
        // A package the store does not know is still recorded, with empty fields and app_id 0.
        assertTrue(row, row.startsWith("package_name=com.example.unknown name= app_id=0 icon_url= version_code= "));
    }

    @Test
    public void helpersGiveKnownAnswers() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ZteFeatureUtils.MD5Encode("abc"));
        // Hex parsing accepts upper case, while byteToHexString writes lower case.
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF, 0x10}, ZteFeatureUtils.hexStringToByte("0AFF10"));
        assertEquals("0aff10", ZteFeatureUtils.byteToHexString(new byte[]{0x0A, (byte) 0xFF, 0x10}));
        File file = new File(mContext.getFilesDir(), "abc.txt");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ZteFeatureUtils.getMD5FromFile(file.getPath()));
        // A missing file gives null, not an exception.
        assertNull(ZteFeatureUtils.getMD5FromFile(new File(mContext.getFilesDir(), "none").getPath()));
        // The token is the MD5 of a fixed prefix followed by the five arguments in order, joined
        // by underscores.
        assertEquals(ZteFeatureUtils.MD5Encode("TOKEN_SALT_PLACEHOLDER_dev_imei_1.0_1_20260101"),
                ZteFeatureUtils.getRequestToken("dev", "imei", "1.0", "1", "20260101"));
        // Both timestamp helpers give strings of 17 characters, including for time 0.
        assertEquals(17, ZteFeatureUtils.getTimeStamp().length());
        assertEquals(17, ZteFeatureUtils.formatTimeStamp(0).length());

        assertFalse(ZteFeatureUtils.isKidsZone(mContext));
        // Any kids_zone_id of 1 makes isKidsZone true.
        Settings.System.putInt(mContext.getContentResolver(), "kids_zone_id", 1);
        assertTrue(ZteFeatureUtils.isKidsZone(mContext));

        // getNetworkType reads the connectivity service, so the network-state permission is
        // granted first.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Shadows.shadowOf(cm).setActiveNetworkInfo(wifi);
        // WiFi is registered both as the active network and under its type.
        Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        assertEquals("WIFI", ZteFeatureUtils.getNetworkType(mContext));
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Mobile data is reported with the exact string "MobleNet".
        assertEquals("MobleNet", ZteFeatureUtils.getNetworkType(mContext));

        // Only checks that the device-model, version and system-version helpers return something
        // non-empty.
        assertFalse(ZteFeatureUtils.getDeviceFromBuildModel().isEmpty());
        assertFalse(ZteFeatureUtils.getFotaVersion().isEmpty());
        assertFalse(ZteFeatureUtils.getRightAndroidSystemVersion().isEmpty());
    }
}
