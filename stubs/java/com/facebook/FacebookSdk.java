// Stand-in for the Facebook SDK (sign-in and app events, not rebuilt here): only the members this app calls.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static Context _context;

    public static boolean isInitialized() { return _context != null; }

    public static void sdkInitialize(Context context) { _context = context; }
}
