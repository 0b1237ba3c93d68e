// Stand-in for the Facebook SDK (sign-in and app events, not rebuilt here): only the members this app calls.
// An event goes to the app's log instead of the network.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    private final String _packageName;

    private AppEventsLogger(Context context) { _packageName = context.getPackageName(); }

    public static AppEventsLogger newLogger(Context context) { return new AppEventsLogger(context); }

    public void logEvent(String eventName) { Log.i("AppEventsLogger", _packageName + " " + eventName); }
}
