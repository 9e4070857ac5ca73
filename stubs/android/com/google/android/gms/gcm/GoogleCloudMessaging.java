/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (play-services-gcm).
 * The real class registers with Google's push service through Google Play services on a
 * device; these machines lack it, and that service is shut down. This one makes a
 * registration id itself and reads the message type from the intent. Only what the app calls.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    /** The type of an ordinary push message. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging sInstance;

    private String mRegistrationId;

    private GoogleCloudMessaging() {
    }

    /** The one instance of the process. */
    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    /**
     * Returns this app's registration id, made on the first call (a random UUID) and the same
     * afterwards, standing in for the one the push service would hand out.
     *
     * @throws IOException never here; the real service throws it on a network failure
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        if (mRegistrationId == null) {
            mRegistrationId = "gcm-" + UUID.randomUUID();
        }
        return mRegistrationId;
    }

    /** The intent's "message_type" extra, or {@link #MESSAGE_TYPE_MESSAGE} when it has none. */
    public String getMessageType(Intent intent) {
        String tipo = intent.getStringExtra("message_type");
        return tipo != null ? tipo : MESSAGE_TYPE_MESSAGE;
    }
}
