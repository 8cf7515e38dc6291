/*
 * Runs UnityActivity under Robolectric from system properties. The first link, or none, picks the
 * launch intent and the activity is fully started. Further links are delivered to the running
 * activity. When a permission is named, the run plays the game script asking for it, then the
 * system answering with the chosen reply.
 */
package com.lannetix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app with Robolectric as its host, doing the host's part and no more, and prints all
 * that the app and the stand-ins log. Surefire's default run leaves it out; the README's start
 * command runs it:
 * mvn -q test -Dtest=Launch [-Dlinks="URL ..."] [-Dpermission=NAME -Danswer=allow|deny|never]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        // Set before setup so the startup calls are echoed as well; otherwise ShadowLog only
        // collects them in memory.
        ShadowLog.stream = System.out;

        // The first link starts the app; each further one arrives while it runs.
        String[] links = System.getProperty("links", "").trim().split("\\s+");
        // With no -Dlinks, splitting the empty string gives one empty element, so the app starts
        // as from the launcher; trim keeps surrounding spaces from adding empty elements, e.g. " a
        // b " gives ["a", "b"].
        Intent intent = links[0].isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(links[0]));
        // setup() takes the activity through create, start, resume and visible, as a host does on
        // launch.
        ActivityController<UnityActivity> controller =
                Robolectric.buildActivity(UnityActivity.class, intent).setup();
        for (int i = 1; i < links.length; i++) {
            // Each further link reaches the same activity through onNewIntent, not a second
            // launch.
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(links[i])));
        }

        String permission = System.getProperty("permission");
        // Without -Dpermission the run ends once the links are delivered.
        if (permission == null) {
            return;
        }
        String answer = System.getProperty("answer");
        // A missing -Danswer is null, which the list doesn't contain, so it is rejected here
        // before anything is requested.
        if (!Arrays.asList("allow", "deny", "never").contains(answer)) {
            throw new IllegalArgumentException("-Danswer=allow|deny|never, not " + answer);
        }
        // The game script's part.
        System.out.println("PermissionManager.hasPermission(" + permission + "): "
                + PermissionManager.hasPermission(permission));
        PermissionManager.requestPermission(permission);

        // The system's part: its dialog's answer, handed back under the request code it got.
        UnityActivity activity = controller.get();
        // The request the activity made of the system; its code and permission array are handed
        // back unchanged below.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int result = PackageManager.PERMISSION_DENIED;
        if (answer.equals("allow")) {
            // Only "allow" grants the permission to the application, so later checks see it held;
            // "deny" and "never" both answer DENIED.
            shadowOf(activity.getApplication()).grantPermissions(permission);
            result = PackageManager.PERMISSION_GRANTED;
        }
        // Must be set before the result is delivered, since that is when the activity reads it:
        // true for "deny" gives OnDeny, false for "never" gives OnDenyAndNeverAskAgain, as
        // UnityActivityTest expects.
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(permission, answer.equals("deny"));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }
}
