// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which no registry
// here serves. Written from the app's calls only: a plain Service whose onMessageReceived a push
// host (or a test) calls; there is no push connection behind it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called with each incoming message; subclasses handle it. */
    public void onMessageReceived(RemoteMessage message) {
    }
}
