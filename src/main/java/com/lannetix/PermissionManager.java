/*
 * Checks Android runtime permissions for Unity's current activity and requests a missing one under
 * request code 0, the code UnityActivity's result handler matches.
 */
package com.lannetix;

import android.content.pm.PackageManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class PermissionManager {

    public static void requestPermission(String permissionName) {
        boolean havePermission = hasPermission(permissionName);

        if (!havePermission) {
            UnityPlayer.currentActivity.requestPermissions(new String[]{permissionName}, 0);
        }
    }

    public static boolean hasPermission(String permissionName) {
        // Before API 23 this is always true, so no request is made.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
               UnityPlayer.currentActivity.getApplicationContext().checkCallingOrSelfPermission(permissionName) ==
               PackageManager.PERMISSION_GRANTED;
    }
}
