// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), which no registry here
// serves. Written from the app's calls only: the token is made once per process from a random
// UUID and kept in memory, so every call gives the same token; nothing is sent anywhere.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final InstanceIdResult result;

    private FirebaseInstanceId() {
        String id = UUID.randomUUID().toString().replace("-", "");
        result = new InstanceIdResult(id, id + ":" + UUID.randomUUID().toString().replace("-", ""));
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** An already completed task holding this installation's id and token. */
    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(result);
    }
}
