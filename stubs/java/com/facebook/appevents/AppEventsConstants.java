// Stand-in for the Facebook SDK (sign-in and app events, not rebuilt here): only the members this app calls.
package com.facebook.appevents;

public class AppEventsConstants {
    public static final String EVENT_NAME_COMPLETED_REGISTRATION = "fb_mobile_complete_registration";
}
