// Stand-in for the native mod library loader, which can't be had here: it loads nothing and logs
// the call.
package com.loadLib;

import android.util.Log;

public class libLoader {
    public static void loadLib() {
        Log.i("libLoader", "libLoader.loadLib()");
    }
}
