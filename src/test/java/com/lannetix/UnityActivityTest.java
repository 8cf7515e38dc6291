package com.lannetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStorageManager;

@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest {
    private static final String LINK = "https://example.com/open?gift=1";
    private static final String CAMERA = Manifest.permission.CAMERA;

    /** What the stand-ins logged, in order: the calls the app made to the engine, loader and ads. */
    private static List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (Arrays.asList("UnityPlayer", "libLoader", "legend", "THAdsManager").contains(item.tag)) {
                calls.add(item.msg);
            }
        }
        return calls;
    }

    private static ActivityController<UnityActivity> launch(Intent intent) {
        // Every call builds a new activity and runs it through create, start and resume, so each
        // test starts from a running one.
        return Robolectric.buildActivity(UnityActivity.class, intent).setup();
    }

    @Test
    public void launchLoadsTheLibrarySendsTheStartingLinkThenStartsAds() {
        UnityActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).get();

        // Confirms the manifest's package was picked up; the expansion file path in the last test
        // is built from it.
        assertEquals("com.lannetix.evillands", activity.getPackageName());
        // A list comparison, so order is checked too: loader and starter before the link is sent,
        // ads after it.
        assertEquals(Arrays.asList(
                "libLoader.loadLib()",
                "legend.Start(com.lannetix.UnityActivity)",
                "UnitySendMessage Analytics.Deeplink(" + LINK + ")",
                "THAdsManager.a(com.lannetix.UnityActivity)",
                "THAdsManager.b(reward)"), calls());
    }

    @Test
    public void aLinkWhileRunningIsSentOnlyForViewWithData() {
        ActivityController<UnityActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        // Drops the launch's own calls so only the new intents' calls are compared.
        ShadowLog.clear();

        // VIEW without data and SEND with data each miss one of the two conditions, so neither may
        // send anything.
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        controller.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse(LINK)));
        assertEquals(Collections.emptyList(), calls());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        assertEquals(Arrays.asList("UnitySendMessage Analytics.Deeplink(" + LINK + ")"), calls());
    }

    @Test
    public void eachStartLoadsTheRewardAd() {
        ActivityController<UnityActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        ShadowLog.clear();

        // restart() runs onRestart and onStart without onCreate; only the reward load is expected
        // to repeat, not the loader, starter, link or THAdsManager.a.
        controller.pause().stop().restart();

        assertEquals(Arrays.asList("THAdsManager.b(reward)"), calls());
    }

    @Test
    public void permissionIsRequestedWithCodeZeroOnlyWhileNotHeld() {
        UnityActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();

        // A fresh Robolectric application holds no dangerous permission, so the first check is
        // false and a request follows.
        assertFalse(PermissionManager.hasPermission(CAMERA));
        PermissionManager.requestPermission(CAMERA);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertEquals(Arrays.asList(CAMERA), Arrays.asList(request.requestedPermissions));

        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertTrue(PermissionManager.hasPermission(CAMERA));
        PermissionManager.requestPermission(CAMERA);
        // Once granted, requesting again records no new request, so the last one is still the same
        // object.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void theUsersAnswerIsSentToCheckPermission() {
        UnityActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        String[] camera = {CAMERA};
        ShadowLog.clear();

        // Code 0 and GRANTED gives OnAllow; then DENIED with the shadow's default of no rationale
        // gives OnDenyAndNeverAskAgain.
        activity.onRequestPermissionsResult(0, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(0, camera, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        // With the rationale now shown, DENIED gives OnDeny.
        activity.onRequestPermissionsResult(0, camera, new int[]{PackageManager.PERMISSION_DENIED});
        // Code 1 and empty arrays must send nothing, and the empty case must not throw.
        activity.onRequestPermissionsResult(1, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(0, new String[0], new int[0]);

        assertEquals(Arrays.asList(
                "UnitySendMessage CheckPermission.OnAllow()",
                "UnitySendMessage CheckPermission.OnDenyAndNeverAskAgain()",
                "UnitySendMessage CheckPermission.OnDeny()"), calls());
    }

    /** Keeps the expansion files that were asked to be mounted, as mounted. */
    @Implements(StorageManager.class)
    public static class ShadowObbStorageManager extends ShadowStorageManager {
        /**
         * Static so it collects mounts across the several launches of one test; it also outlives a
         * test, hence the clear below.
         */
        static final List<String> mounted = new ArrayList<>();

        @Implementation
        protected boolean isObbMounted(String rawPath) {
            return mounted.contains(rawPath);
        }

        @Implementation
        protected boolean mountObb(String rawPath, String key, OnObbStateChangeListener listener) {
            // The listener is never called; the test checks only which paths were asked to be
            // mounted.
            return mounted.add(rawPath);
        }
    }

    @Test
    @Config(shadows = ShadowObbStorageManager.class)
    public void launchMountsTheExpansionFileWhenPresentAndNotMounted() throws Exception {
        ShadowObbStorageManager.mounted.clear();
        launch(new Intent(Intent.ACTION_MAIN));
        // No expansion file exists yet, so nothing is mounted.
        assertEquals(Collections.emptyList(), ShadowObbStorageManager.mounted);

        // The manifest's versionCode is 1.
        File obb = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/com.lannetix.evillands/main.1.com.lannetix.evillands.obb");
        // Both calls return true only when they create something, so a leftover directory or file
        // fails here rather than later.
        assertTrue(obb.getParentFile().mkdirs() && obb.createNewFile());
        launch(new Intent(Intent.ACTION_MAIN));
        launch(new Intent(Intent.ACTION_MAIN));
        // Two launches give one entry: the second sees isObbMounted true for the same absolute
        // path and does not mount again.
        assertEquals(Arrays.asList(obb.getAbsolutePath()), ShadowObbStorageManager.mounted);
    }
}
