/*
 * Handles push messages for the rider client and keeps the device token registered in Realtime
 * Database for the signed-in user. onMessageReceived reads the "type" key of the data payload and,
 * depending on its value, updates PrefsUtil state (trip, prices, flags), posts EventBus events for
 * any screen listening, and shows a system notification. All notifications go to one channel, and
 * their ids decide which notifications replace each other. mPrefs is created at the start of each
 * onMessageReceived call, and the helpers that read it depend on that. Messages with no data, no
 * type or an unknown type are ignored.
 */
package com.ixvidex.rider.client.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixvidex.rider.MessagesActivity;
import com.ixvidex.rider.client.MapsActivity;
import com.ixvidex.rider.client.MessageActivity;
import com.ixvidex.rider.client.NotificationsActivity;
import com.ixvidex.rider.client.R;
import com.ixvidex.rider.client.events.ArrivalNotificationEvent;
import com.ixvidex.rider.client.events.DriverNotificationEvent;
import com.ixvidex.rider.client.events.NotificationEvent;
import com.ixvidex.rider.client.events.ReservationEvent;
import com.ixvidex.rider.client.models.GlobalNotificationModel;
import com.ixvidex.rider.client.utils.PrefsUtil;
import com.ixvidex.rider.models.MessageModel;

import org.greenrobot.eventbus.EventBus;

/**
 * Service receives notification messages from server, and perform some action depending on the contents of the message
 */
public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";
    /**
     * Every builder in this class posts to this single channel id, and createNotificationChannel
     * registers it again with whatever name and description the caller passes.
     */
    private static final String CHANNEL_ID = "notifications";
    /**
     * Fallback id for chat notifications whose payload has no rideId.
     */
    public static final int NOTIFICATION_ID = 20;
    /**
     * Each of these ids serves as both the PendingIntent request code and the notify id, so a
     * second notification with the same id replaces the one already shown.
     */
    public static final int MESSAGE_NOTIFICATION_ID = 21;
    public static final int ARRIVAL_NOTIFICATION_ID = 22;
    public static final int CLIENT_NOTIFICATION_ID = 23;
    /**
     * Shared by displayNotification and displayReservationNotification, so a general notice and a
     * reservation notice replace each other.
     */
    public static final int CENTER_NOTIFICATION_ID = 24;


    /**
     * Assigned only at the start of onMessageReceived, so saveNotification and the switch cases
     * must run after that assignment or they would dereference null.
     */
    private PrefsUtil mPrefs;

    /**
     * Firebase calls this when the device's messaging token changes; the new token is logged and
     * then handed to sendRegistrationToServer.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d(TAG, "onNewToken: " + s);
        sendRegistrationToServer(s);
    }

    /**
     * Writes the token under tenants/<tenant>/clientes_moviles/<uid>/token, where MapsActivity
     * keeps it, only while a user is signed in;
     * otherwise the token is dropped.
     */
    private void sendRegistrationToServer(String token) {
                FirebaseAuth auth = FirebaseAuth.getInstance();
                if(auth.getCurrentUser() != null) {
                    FirebaseDatabase database = FirebaseDatabase.getInstance();
                    // No completion listener is attached, so the method returns before the write
                    // finishes and the write's outcome is not observed here.
                    database
                            .getReference()
                            .child("tenants")
                            .child(getString(R.string.tenant))
                            .child("clientes_moviles")
                            .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                            .child("token")
                            .setValue(token);
                }

    }

    /**
     * Only the data payload is read. A message carrying only a notification payload has an empty
     * data map and falls through without any action.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // A fresh PrefsUtil is built for every message, and the private helpers below reuse it
        // through the field.
        mPrefs = new PrefsUtil(this);

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            Log.d(TAG, "From: " + remoteMessage.getFrom());

            String type = remoteMessage.getData().get("type");
            // A payload without a "type" key does nothing, and so does a type that matches no
            // case.
            if (type != null) {
                switch (type) {

                    // The arrival flag is stored in preferences so the state survives when no
                    // screen is listening. The events and the system notification all carry the
                    // same fixed arrival text and the app name.
                    case "llegada":
                        mPrefs.putBoolean("llegada_notif", true);
                        EventBus.getDefault().post(new NotificationEvent(true));
                        EventBus.getDefault().post(new ArrivalNotificationEvent(getResources().getString(R.string.app_name), "¡Su vehículo ha llegado!"));
                        displayArrivalNotification();
                        break;

                    // Saved as the global notification before the event is posted. The event's
                    // first argument is true here, while the simple_notification and
                    // client_notification cases pass false and save nothing.
                    case "notification":
                        saveNotification(remoteMessage);
                        EventBus.getDefault().post(new DriverNotificationEvent(true,
                                remoteMessage.getData().get("message"),
                                remoteMessage.getData().get("title")));
                        displayNotification(remoteMessage);
                        break;

                    // Same event and notification as "notification", but nothing is saved to
                    // preferences.
                    case "simple_notification":
                        EventBus.getDefault().post(new DriverNotificationEvent(
                                false, remoteMessage.getData().get("message"),
                                remoteMessage.getData().get("title")));
                        displayNotification(remoteMessage);
                        break;

                    // Posts the same event as simple_notification. Its notification opens
                    // NotificationsActivity under its own id, so it does not replace general
                    // notices.
                    case "client_notification":
                        EventBus.getDefault().post(new DriverNotificationEvent(
                                false, remoteMessage.getData().get("message"),
                                remoteMessage.getData().get("title")));
                        displayClientNotification(remoteMessage);
                        break;

                    // The sign-out only happens when the payload's "id" matches the signed-in
                    // user.
                    case "signOut":
                        signOut(remoteMessage);
                        break;

                    // Direct chat message, opened in MessageActivity with the sender's name and
                    // uid.
                    case "message":
                        displayMessageNotificationMessage(remoteMessage);
                        break;

                    // While the user has the conversation open (the stored id equals the payload's
                    // conversationId), no notification is shown and the message status is left
                    // unchanged.
                    case "conversation":
                        // Update if we aren't already in the current conversation
                        if (!mPrefs.getCurrenConversationId().equals(remoteMessage.getData().get("conversationId"))){
                            displayMessageNotification(remoteMessage);
                            // Update the message status in Firestore
                            updateMessageStatusFirestore(remoteMessage);
                        }
                        break;

                    case "reservation":
                        // The ride id becomes the current trip, and the reservation flag records
                        // it for screens that start later.
                        String tripKey = remoteMessage.getData().get("ride_id");
                        mPrefs.updateTrip(tripKey);
                        mPrefs.putBoolean("reservation", true);
                        EventBus.getDefault().post(new ReservationEvent(true));
                        displayReservationNotification(remoteMessage);
                        break;

                    // Clears the current trip, both price values and the arrival flag set by
                    // "llegada", then follows the same save, event and notification steps as
                    // "notification".
                    case "timeout":
                        mPrefs.updateTrip("");
                        mPrefs.putString("price", "");
                        mPrefs.putString("price_discount", "");
                        mPrefs.putBoolean("llegada_notif", false);
                        saveNotification(remoteMessage);
                        EventBus.getDefault().post(new DriverNotificationEvent(true,
                                remoteMessage.getData().get("message"),
                                remoteMessage.getData().get("title")));
                        displayNotification(remoteMessage);
                        break;

                }
            }
        }
    }

    /**
     * Tapping opens MapsActivity. With FLAG_UPDATE_CURRENT and the fixed request code, every
     * notice of this kind shares one PendingIntent, and BigTextStyle lets long messages expand.
     */
    private void displayNotification(RemoteMessage remoteMessage) {

        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                CENTER_NOTIFICATION_ID, new Intent(this, MapsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Runs before every notify call. On Android O and later the shared channel must exist
        // before a notification posted to it is shown, and on older versions the call does
        // nothing.
        createNotificationChannel("Notificaciones", "Todas las notificaciones");
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_message_text_white_24dp);
        builder.setContentTitle(remoteMessage.getData().get("title"));
        builder.setContentText(remoteMessage.getData().get("message"));
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setSound(notificationSound);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getData().get("message")));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(CENTER_NOTIFICATION_ID, builder.build());

    }

    /**
     * Identical to displayNotification except for the taxi icon. Because it uses the same id, a
     * reservation notice and a general notice replace each other.
     */
    private void displayReservationNotification(RemoteMessage remoteMessage) {

        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                CENTER_NOTIFICATION_ID, new Intent(this, MapsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        createNotificationChannel("Notificaciones", "Todas las notificaciones");
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_taxi_white_24dp);
        builder.setContentTitle(remoteMessage.getData().get("title"));
        builder.setContentText(remoteMessage.getData().get("message"));
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setSound(notificationSound);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getData().get("message")));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(CENTER_NOTIFICATION_ID, builder.build());

    }

    /**
     * Opens NotificationsActivity. FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance by clearing
     * the activities above it, and FLAG_ONE_SHOT lets the PendingIntent fire only once.
     */
    private void displayClientNotification(RemoteMessage remoteMessage) {

        Intent intent = new Intent(this, NotificationsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, CLIENT_NOTIFICATION_ID, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        createNotificationChannel("Notificaciones", "Todas las notificaciones");
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_message_text_white_24dp);
        builder.setContentTitle(remoteMessage.getData().get("title"));
        builder.setContentText(remoteMessage.getData().get("message"));
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setSound(notificationSound);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getData().get("message")));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(CLIENT_NOTIFICATION_ID, builder.build());
    }

    /**
     * Needs no payload: the title is the app name and the text is fixed, matching the
     * ArrivalNotificationEvent posted just before. Its own id lets it stand beside general
     * notices.
     */
    private void displayArrivalNotification() {

        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                ARRIVAL_NOTIFICATION_ID, new Intent(this, MapsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        createNotificationChannel("Notificaciones", "Todas las notificaciones");
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_taxi_white_24dp);
        builder.setContentTitle(getResources().getString(R.string.app_name));
        builder.setContentText("¡Su vehículo ha llegado!");
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setSound(notificationSound);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText("¡Su vehículo ha llegado!"));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(ARRIVAL_NOTIFICATION_ID, builder.build());

    }

    /**
     * The extras pass the sender's name and uid, with the type fixed as "chofer". The notification
     * title is the "name" field and the text is the "body" field.
     */
    private void displayMessageNotificationMessage(RemoteMessage remoteMessage) {

        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("name", remoteMessage.getData().get("name"));
        intent.putExtra("id", remoteMessage.getData().get("uid"));
        intent.putExtra("type", "chofer");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, MESSAGE_NOTIFICATION_ID, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        // The description here differs from the general notices, so this call relabels the shared
        // channel.
        createNotificationChannel("Notificaciones", "Todas las notificaciones de chat");
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_message_text_white_24dp);
        builder.setContentTitle(remoteMessage.getData().get("name"));
        builder.setContentText(remoteMessage.getData().get("body"));
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setSound(notificationSound);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getData().get("body")));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(MESSAGE_NOTIFICATION_ID, builder.build());
    }

    /**
     * Registering an id that already exists is allowed and updates only its name and description.
     * Whichever caller ran last decides the label shown in system settings: after a "conversation"
     * message the channel is named "Chat", and the next general notice renames it
     * "Notificaciones".
     */
    private void createNotificationChannel(String name, String description) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * The topic name combines the uid and the tenant string. Unsubscribing must happen before
     * signOut, because signOut clears the current user whose uid builds that name.
     */
    private void signOut(RemoteMessage remoteMessage) {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            if (FirebaseAuth.getInstance().getCurrentUser().getUid().equals(remoteMessage.getData().get("id"))) {
                // Unsubscribe from topic
                FirebaseMessaging.getInstance().unsubscribeFromTopic(FirebaseAuth.getInstance().getCurrentUser().getUid() + "_" + getString(R.string.tenant));
                FirebaseAuth.getInstance().signOut();
            }
        }

    }

    /**
     * Wraps the payload's message and title with a true flag and passes them to PrefsUtil, so the
     * notice can be read later from preferences.
     */
    private void saveNotification(RemoteMessage remoteMessage) {
        mPrefs.updateGlobalNotification(new GlobalNotificationModel(true, remoteMessage.getData().get("message"), remoteMessage.getData().get("title")));
    }

    /**
     * Builds a conversation notification that opens MessagesActivity with the conversation, ride,
     * display name and sender as extras, and then posts the message on the EventBus.
     */
    private void displayMessageNotification(RemoteMessage remoteMessage) {
        String rideId = remoteMessage.getData().get("rideId");
        Intent intent = new Intent(this, MessagesActivity.class);
        intent.putExtra("conversationId", remoteMessage.getData().get("conversationId"));
        intent.putExtra("rideId", remoteMessage.getData().get("rideId"));
        intent.putExtra("displayName", remoteMessage.getData().get("displayName"));
        intent.putExtra("userId", remoteMessage.getData().get("senderId"));

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = null;
        // The ride id's hashCode serves as both request code and notification id, giving one
        // notification per ride: new messages in the same ride replace the previous one, and
        // different rides stack. For example, rideId "a" gives id 97. Without a rideId, id 20 is
        // used.
        if (rideId != null)
            pendingIntent = PendingIntent.getActivity(this, rideId.hashCode(), intent, PendingIntent.FLAG_ONE_SHOT);
        else
            pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        createNotificationChannel("Chat", "Todas las notificaciones de chat");
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_message_text_white_24dp);
        builder.setContentTitle(remoteMessage.getData().get("displayName"));
        builder.setContentText(remoteMessage.getData().get("displayMessage"));
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setSound(notificationSound);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getData().get("displayMessage")));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // Must use the same id as the PendingIntent choice above so that each ride keeps a single
        // notification.
        if (rideId != null) {
            notificationManager.notify(rideId.hashCode(), builder.build());
            Log.d(TAG, "displayMessageNotification() notificationId: " + rideId.hashCode());
        } else {
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }

        // Post the message on the EventBus
        MessageModel messageModel = new MessageModel();
        // The model is filled from the same payload fields the notification shows, so an open chat
        // screen can add the message without reloading.
        messageModel.setSenderName(remoteMessage.getData().get("displayName"));
        messageModel.setText(remoteMessage.getData().get("displayMessage"));
        messageModel.setConversationId(remoteMessage.getData().get("conversationId"));
        messageModel.setSender(remoteMessage.getData().get("senderId"));
        EventBus.getDefault().post(messageModel);
    }



    /**
     * Updates the "status" field of
     * tenants/<tenant>/conversations/<conversationId>/messages/<messageId> in Firestore. The path
     * needs both ids, and Firestore rejects a null or empty document path, so a payload missing
     * either one returns early. update() fails on a document that does not exist, and no listener
     * observes the result.
     */
    private void updateMessageStatusFirestore(RemoteMessage remoteMessage) {
        String conversationId = remoteMessage.getData().get("conversationId");
        String messageId = remoteMessage.getData().get("messageId");
        if (conversationId == null || messageId == null || conversationId.isEmpty() || messageId.isEmpty()){
            return;
        }
        FirebaseFirestore.getInstance()
                .collection("tenants").document(getString(R.string.tenant))
                .collection("conversations")
                .document(conversationId)
                .collection("messages")
                .document(messageId)
                .update("status", 2);
    }
}
