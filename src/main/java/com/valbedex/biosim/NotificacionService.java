/*
 * Turns each Firebase Cloud Messaging message into a local notification that opens LoginActivity
 * and passes the message text as "msgnoti". A data payload takes precedence: if it has any
 * entries, handleData runs and any notification part of the same message is ignored. Otherwise, a
 * notification payload goes to handleNotification. Both handlers fill a NotificationVO, display it
 * through NotificationUtils and play a sound. A refreshed token is only logged.
 */
package com.valbedex.biosim;

import android.content.Intent;
import android.util.Log;

import com.obvenix.NotificationUtils;
import com.obvenix.NotificationVO;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class NotificacionService extends FirebaseMessagingService {

    private static final String TAG = "CBX_debug";
    private static final String MESSAGE = "message";
    private static final String TITLE = "title";
    private static final String DATA = "data";
    private static final String IMAGE = "image";
    private static final String ACTION = "action";
    private static final String ACTION_DESTINATION = "action_destination";
    private static final String EMPTY = "";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase
     *                      Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG,"From: " + remoteMessage.getFrom());

// Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG,"Message data payload: " + remoteMessage.getData());
            // Returning here means a message carrying both payloads is shown using only its data
            // fields.
            handleData(remoteMessage.getData());
            return;
        }
// Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG,"Message Notification Body: " + remoteMessage.getNotification().getBody());
            handleNotification(remoteMessage.getNotification());
        }

    }

    private void handleNotification(RemoteMessage.Notification remoteNotification) {

        // Only title and body are used; either may be null and is passed on as is.
        String message = remoteNotification.getBody();
        String title = remoteNotification.getTitle();
        NotificationVO notificationVO = new NotificationVO();
        notificationVO.setTitle(title);
        notificationVO.setMessage(message);

        // Tapping the notification opens LoginActivity with the body text as "msgnoti".
        Intent resultIntent = new Intent(getApplicationContext(), LoginActivity.class);
        resultIntent.putExtra("msgnoti", message);
        Log.d(TAG,"Tenemos notificacion "+message);

        NotificationUtils notificationUtils = new NotificationUtils(getApplicationContext());
        notificationUtils.displayNotification(notificationVO, resultIntent);
        notificationUtils.playNotificationSound();

    }

    private void handleData(Map<String, String> data) {
        // Missing keys give null values, which go into the NotificationVO unchanged; only
        // "message" is also put on the intent.
        String title = data.get(TITLE);
        String message = data.get(MESSAGE);
        String iconUrl = data.get(IMAGE);
        String action = data.get(ACTION);
        String destination = data.get(ACTION_DESTINATION);

        NotificationVO notificationVO = new NotificationVO();
        notificationVO.setTitle(title);
        notificationVO.setMessage(message);
        notificationVO.setIconUrl(iconUrl);
        notificationVO.setAction(action);
        notificationVO.setActionDestination(destination);

        Intent resultIntent = new Intent(getApplicationContext(), LoginActivity.class);
        resultIntent.putExtra("msgnoti", message);
        Log.d(TAG,"Tenemos notificacion "+message);

        NotificationUtils notificationUtils = new NotificationUtils(getApplicationContext());
        notificationUtils.displayNotification(notificationVO, resultIntent);
        notificationUtils.playNotificationSound();

    }


    @Override
    public void onNewToken(String token) {
        // The new token is neither stored nor sent anywhere; only the event is logged.
        Log.d(TAG, "Refreshed token");
    }
}
