// Stand-in for the ad manager, an ad service that is not rebuilt here: it shows no ad and logs
// each call.
package net.thdl;

import android.app.Activity;
import android.util.Log;

public class THAdsManager {
    public static void a(Activity activity) {
        Log.i("THAdsManager", "THAdsManager.a(" + activity.getClass().getName() + ")");
    }

    public static void b(String placement) {
        Log.i("THAdsManager", "THAdsManager.b(" + placement + ")");
    }
}
