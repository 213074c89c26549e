// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), which no registry here
// serves. Written from the app's calls only.
package com.google.firebase.iid;

/** This installation's id and push token. */
public class InstanceIdResult {

    private final String id;
    private final String token;

    InstanceIdResult(String id, String token) {
        this.id = id;
        this.token = token;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }
}
