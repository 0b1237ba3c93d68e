// Stand-in for the Facebook SDK (sign-in and app events, not rebuilt here): only the members this app calls.
package com.facebook;

public class Profile {
    private static Profile _current;
    private final String _id;

    public Profile(String id) { _id = id; }

    public static Profile getCurrentProfile() { return _current; }

    /** Tells every tracker when the profile changes. */
    public static void setCurrentProfile(Profile profile) {
        Profile old = _current;
        _current = profile;
        if (old != profile) {
            ProfileTracker.notifyAll(old, profile);
        }
    }

    public String getId() { return _id; }
}
