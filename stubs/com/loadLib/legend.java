// Stand-in for the native mod library's starter, which can't be had here: it starts nothing and
// logs the call.
package com.loadLib;

import android.content.Context;
import android.util.Log;

public class legend {
    public static void Start(Context context) {
        Log.i("legend", "legend.Start(" + context.getClass().getName() + ")");
    }
}
