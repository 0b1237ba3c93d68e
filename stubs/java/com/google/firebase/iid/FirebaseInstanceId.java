// Stand-in for Firebase Instance ID (a messaging service, not rebuilt here): only the members this app calls.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId _instance = new FirebaseInstanceId();
    private String _token;

    public static FirebaseInstanceId getInstance() { return _instance; }

    /** A token made on first use and kept. */
    public synchronized String getToken() {
        if (_token == null) {
            _token = UUID.randomUUID().toString();
        }
        return _token;
    }
}
