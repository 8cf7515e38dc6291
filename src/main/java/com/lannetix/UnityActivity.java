/*
 * Extends Unity's player activity to run extra startup calls, mount an expansion OBB file, pass
 * view-intent deep links to Unity, and report permission results to Unity. onCreate delegates to
 * onCreateTH, which runs the library calls before the base onCreate, then mounts the expansion and
 * checks the launch intent. Deep links come from both the launch intent and onNewIntent and go to
 * the Analytics object's Deeplink method. Permission outcomes for request code 0 go to the
 * CheckPermission object as a method name.
 */
package com.lannetix;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import com.loadLib.legend;
import com.loadLib.libLoader;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

import net.thdl.THAdsManager;

public class UnityActivity extends UnityPlayerActivity {
    private final static String TAG = "Unity";
    /**
     * Receiver object and method names that onDeeplink passes to UnitySendMessage.
     */
    protected final static String gameObject = "Analytics";
    protected final static String deeplinkMethod = "Deeplink";

    /**
     * Set in mountExpansion and read in mListener's callback, so the callback relies on
     * mountExpansion having run first.
     */
    private StorageManager storageManager;

    private OnObbStateChangeListener mListener = new OnObbStateChangeListener() {

        @Override
        public void onObbStateChange(String path, int state) {
            super.onObbStateChange(path, state);
            String mountPath = storageManager.getMountedObbPath(path);

            if (state == MOUNTED) {
                mountPath = storageManager.getMountedObbPath(path);
            }
        }
    };

    public void onCreateTH(Bundle savedInstanceState) {

        libLoader.loadLib();
        legend.Start(this);

        // The library calls run before the base onCreate starts the Unity player.
        super.onCreate(savedInstanceState);
        mountExpansion();

        // Initialize deep link handling
        // The launch intent is checked too, so a link that starts the app is delivered, not only
        // links arriving through onNewIntent.
        onDeeplink(getIntent());
    }

    private void mountExpansion() {
        // Any exception, such as a failed package lookup or storage error, is caught and ignored,
        // so startup continues without the expansion.
        try {
            storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);

            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            // The path follows the OBB layout main.<versionCode>.<package>.obb under the shared
            // storage obb directory.
            String path = Environment.getExternalStorageDirectory() + "/Android/obb/" +
                    "com.lannetix.evillands" + "/main." + packageInfo.versionCode + "." + "com.lannetix.evillands" + ".obb";

            File file = new File(path);
            // Nothing happens if the file is already mounted or absent. Example: versionCode 12
            // gives main.12.com.lannetix.evillands.obb.
            if (!storageManager.isObbMounted(file.getAbsolutePath())) {
                if (file.exists())
                    storageManager.mountObb(file.getAbsolutePath(), null, mListener);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        onDeeplink(intent); // Handle deeplinks for already opened app
    }

    protected void onDeeplink(Intent intent) {
        String action = intent.getAction();

        // Only ACTION_VIEW intents that carry a data URI are forwarded, and the full URI string is
        // sent unchanged.
        if (Intent.ACTION_VIEW.equals(action)) {
            final String deeplink = intent.getDataString();

            if (deeplink != null) {
                UnityPlayer.UnitySendMessage(gameObject, deeplinkMethod, deeplink);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 0, the one PermissionManager uses, is handled; other codes do nothing
        // here.
        switch (requestCode)
        {
            case 0:
                // Only the first entry is read, since requestPermission asks for exactly one
                // permission under code 0. An interrupted request gives empty arrays and sends
                // nothing.
                if (grantResults.length == 0)
                    break;
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    //許可がおりたときの処理(一度許可された場合や、ダイアログを介さず許可された場合もこちらが呼ばれる)
                    SendRequestResultToUnity("OnAllow");
                }else{
                    //拒否されたときの処理(許可を求めるダイアログは、再度表示可能)
                    if(shouldShowRequestPermissionRationale(permissions[0]))
                    {
                        SendRequestResultToUnity("OnDeny");
                    }else{
                        //拒否されたときの処理で、このブロックに入ってきた場合、以降許可を求めるダイアログは表示されない。
                        SendRequestResultToUnity("OnDenyAndNeverAskAgain");
                    }
                }
        }
    }

    private void SendRequestResultToUnity(String value)
    {
        // The result string is used as the method name on the CheckPermission object, with an
        // empty argument.
        UnityPlayer.UnitySendMessage("CheckPermission", value, "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate is reached through onCreateTH, so it runs before THAdsManager.a.
        onCreateTH(savedInstanceState);

        THAdsManager.a(this);
    }

    @Override
    public void onStart()
    {
        // The base onStart runs first, then the extra call with the "reward" argument.
        super.onStart();
        THAdsManager.b("reward");
    }

}
