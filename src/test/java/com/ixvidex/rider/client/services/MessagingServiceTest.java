/*
 * Robolectric tests that feed MessagingService data-only FCM messages, keyed by "type", and check
 * what each one leaves behind: stored prefs, EventBus events, posted notifications and their tap
 * intents, Firestore message status, and sign-in and topic state. setUp resets Host and registers
 * the test instance on the default EventBus, so onEvent records every posted event into mEvents.
 * receive builds a message from key/value pairs, hands it to the service and calls Host.idle();
 * only after that do the tests read results back through tapIntent, status and lastEvent. tearDown
 * unregisters the instance so a later test's bus does not still deliver to it.
 */
package com.ixvidex.rider.client.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.ixvidex.rider.Host;
import com.ixvidex.rider.MessagesActivity;
import com.ixvidex.rider.client.MapsActivity;
import com.ixvidex.rider.client.MessageActivity;
import com.ixvidex.rider.client.NotificationsActivity;
import com.ixvidex.rider.client.events.ArrivalNotificationEvent;
import com.ixvidex.rider.client.events.DriverNotificationEvent;
import com.ixvidex.rider.client.events.NotificationEvent;
import com.ixvidex.rider.client.events.ReservationEvent;
import com.ixvidex.rider.client.models.GlobalNotificationModel;
import com.ixvidex.rider.client.utils.PrefsUtil;
import com.ixvidex.rider.models.MessageModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    /**
     * Events in the order they were posted; lastEvent scans from the end, so a later event of the
     * same type shadows earlier ones.
     */
    private final List<Object> mEvents = new ArrayList<>();
    private MessagingService mService;
    private PrefsUtil mPrefs;
    private NotificationManager mManager;

    @Before
    public void setUp() {
        Host.reset();
        // Registration happens before any receive, so events posted while a test sends its first
        // message are not missed.
        EventBus.getDefault().register(this);
        mService = Robolectric.buildService(MessagingService.class).create().get();
        mPrefs = new PrefsUtil(RuntimeEnvironment.getApplication());
        mManager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        // EventBus.getDefault() is a process-wide singleton, so without this each finished test
        // instance would keep collecting events.
        EventBus.getDefault().unregister(this);
    }

    /**
     * With greenrobot's default event inheritance, an Object parameter matches every posted event
     * type, so all of them reach mEvents.
     */
    @Subscribe
    public void onEvent(Object event) {
        mEvents.add(event);
    }

    /**
     * Arguments alternate key, value: receive("type", "llegada") gives {type=llegada}. An odd
     * count throws ArrayIndexOutOfBoundsException at i + 1, and a repeated key keeps its last
     * value.
     */
    private void receive(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        mService.onMessageReceived(new RemoteMessage.Builder("rider@fcm.googleapis.com").setFrom("/topics/samplefleet").setData(data).build());
        Host.idle();
    }

    /** The notification posted under id, on a channel that exists (else Android drops it), and its tap intent. */
    private Intent tapIntent(int id) {
        Notification notification = shadowOf(mManager).getNotification(id);
        assertNotNull("notification " + id, notification);
        assertNotNull(mManager.getNotificationChannel(notification.getChannelId()));
        // The saved intent is the Intent wrapped by the notification's PendingIntent, so tests can
        // check which activity a tap opens and with which extras.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private Object status(DocumentReference message) {
        // get() only starts the read; getResult on the task is read after Host.idle().
        Task<DocumentSnapshot> read = message.get();
        Host.idle();
        // Firestore returns whole numbers as Long, so tests compare against 1L and 2L although the
        // status was written as an int.
        return read.getResult().getData().get("status");
    }

    private <T> T lastEvent(Class<T> type) {
        for (int i = mEvents.size() - 1; i >= 0; i--) {
            if (type.isInstance(mEvents.get(i))) {
                return type.cast(mEvents.get(i));
            }
        }
        // Listing all collected events in the message shows which events did arrive when the
        // expected type did not.
        throw new AssertionError("no " + type.getSimpleName() + " in " + mEvents);
    }

    @Test
    public void llegadaStoresTheFlagPostsBothEventsAndNotifies() {
        // The arrival message needs no other keys: it sets llegada_notif, posts both events and
        // shows a notification under ARRIVAL_NOTIFICATION_ID that opens MapsActivity.
        receive("type", "llegada");

        assertTrue(mPrefs.getBoolean("llegada_notif"));
        assertTrue(lastEvent(NotificationEvent.class).isNotification());
        assertEquals("¡Su vehículo ha llegado!", lastEvent(ArrivalNotificationEvent.class).getMessage());
        assertEquals(MapsActivity.class.getName(), tapIntent(MessagingService.ARRIVAL_NOTIFICATION_ID).getComponent().getClassName());
    }

    @Test
    public void notificationAndTimeoutStoreTheGlobalNotice() {
        receive("type", "notification", "title", "Aviso", "message", "Hay lluvia");

        GlobalNotificationModel stored = mPrefs.getGlobalNotification();
        assertTrue(stored.isNotification());
        assertEquals("Aviso", stored.getTitle());
        assertEquals("Hay lluvia", stored.getMessage());
        DriverNotificationEvent event = lastEvent(DriverNotificationEvent.class);
        assertTrue(event.isGlobal());
        assertEquals("Hay lluvia", event.getMessage());
        assertEquals(MapsActivity.class.getName(), tapIntent(MessagingService.CENTER_NOTIFICATION_ID).getComponent().getClassName());

        // Each field that a timeout should reset is first set to a non-empty or true value, so the
        // assertions below can only pass if the message cleared it.
        mPrefs.updateTrip("trip-timeout");
        mPrefs.putString("price", "$ 100");
        mPrefs.putString("price_discount", "$ 90");
        mPrefs.putBoolean("llegada_notif", true);
        receive("type", "timeout", "title", "Sin móviles", "message", "Intente de nuevo");

        assertEquals("", mPrefs.getTrip());
        assertEquals("", mPrefs.getString("price"));
        assertEquals("", mPrefs.getString("price_discount"));
        assertFalse(mPrefs.getBoolean("llegada_notif"));
        assertEquals("Sin móviles", mPrefs.getGlobalNotification().getTitle());
        assertEquals("Sin móviles", lastEvent(DriverNotificationEvent.class).getTitle());
        assertTrue(lastEvent(DriverNotificationEvent.class).isGlobal());
        // Both notices use CENTER_NOTIFICATION_ID, so the timeout replaces the earlier
        // notification, and its text is the new message.
        assertEquals("Intente de nuevo", shadowOf(mManager).getNotification(MessagingService.CENTER_NOTIFICATION_ID)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void simpleAndClientNotificationsAreNotGlobal() {
        // A simple notice is posted under CENTER_NOTIFICATION_ID and a client notice under
        // CLIENT_NOTIFICATION_ID, which opens NotificationsActivity; neither marks itself global
        // nor fills the stored global notice.
        receive("type", "simple_notification", "title", "Hola", "message", "Simple");

        assertFalse(lastEvent(DriverNotificationEvent.class).isGlobal());
        assertEquals("Simple", lastEvent(DriverNotificationEvent.class).getMessage());
        assertFalse(mPrefs.getGlobalNotification().isNotification());
        assertEquals(MapsActivity.class.getName(), tapIntent(MessagingService.CENTER_NOTIFICATION_ID).getComponent().getClassName());

        receive("type", "client_notification", "title", "Hola", "message", "Cliente");

        assertFalse(lastEvent(DriverNotificationEvent.class).isGlobal());
        assertEquals("Cliente", lastEvent(DriverNotificationEvent.class).getMessage());
        assertFalse(mPrefs.getGlobalNotification().isNotification());
        assertEquals(NotificationsActivity.class.getName(), tapIntent(MessagingService.CLIENT_NOTIFICATION_ID).getComponent().getClassName());
    }

    @Test
    public void signOutOnlyForTheSignedInUser() {
        String uid = Host.signIn("Ana", "+5491100000000", "ana@example.com").getUid();

        // An id that differs from the signed-in uid must leave the user signed in.
        receive("type", "signOut", "id", "another-" + uid);
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        // The topic check follows creating MapsActivity, which the test relies on to subscribe uid
        // + "_samplefleet".
        Robolectric.buildActivity(MapsActivity.class).create();
        String topic = uid + "_samplefleet";
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains(topic));
        // A matching id signs the user out and must also drop the topic subscription.
        receive("type", "signOut", "id", uid);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains(topic));
    }

    @Test
    public void aNewTokenReplacesTheOneStoredForTheSignedInUser() {
        String uid = Host.signIn("Ana", "+5491100000000", "ana@example.com").getUid();
        // The token lives under the tenant at clientes_moviles/<uid>/token; seeding it with
        // "old-token" shows that onNewToken overwrites an existing value.
        DatabaseReference token = Host.tenant().child("clientes_moviles").child(uid).child("token");
        token.setValue("old-token");

        mService.onNewToken("new-token");
        assertEquals("new-token", Host.read(token));
    }

    @Test
    public void messageOpensTheDriverChat() {
        // The tap intent carries the sender's name, the sender's uid as "id" and the fixed type
        // "chofer".
        receive("type", "message", "name", "Carlos", "uid", "driver-7", "body", "Estoy afuera");

        Intent intent = tapIntent(MessagingService.MESSAGE_NOTIFICATION_ID);
        assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Carlos", intent.getStringExtra("name"));
        assertEquals("driver-7", intent.getStringExtra("id"));
        assertEquals("chofer", intent.getStringExtra("type"));
    }

    @Test
    public void conversationNotifiesUnlessOpenAndMarksTheMessageReceived() {
        // nanoTime gives each run a fresh conversation, so the document written below is the only
        // message under it.
        String conversationId = "conv-" + System.nanoTime();
        DocumentReference message = FirebaseFirestore.getInstance().collection("tenants").document("samplefleet")
                .collection("conversations").document(conversationId).collection("messages").document("m1");
        Map<String, Object> stored = new HashMap<>();
        stored.put("text", "Llego en 5");
        stored.put("status", 1);
        // The message starts at status 1, so a change to 2 below can only come from the service.
        message.set(stored);
        Host.idle();
        String rideId = "ride-" + conversationId;
        // The same payload is sent twice, once with the conversation open and once with it closed.
        String[] payload = {"type", "conversation", "conversationId", conversationId, "messageId", "m1",
                "rideId", rideId, "displayName", "Carlos", "displayMessage", "Llego en 5", "senderId", "driver-7"};

        // With this conversation marked open, the service must post no notification under
        // rideId.hashCode() and no event, and must leave the status at 1.
        mPrefs.setCurrentConversationId(conversationId);
        receive(payload);
        assertNull(shadowOf(mManager).getNotification(rideId.hashCode()));
        assertTrue(mEvents.isEmpty());
        assertEquals(1L, status(message));

        // Once no conversation is open, the notification id is rideId.hashCode(), a MessageModel
        // is posted and the message status becomes 2.
        mPrefs.setCurrentConversationId("");
        receive(payload);
        Intent intent = tapIntent(rideId.hashCode());
        assertEquals(MessagesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(conversationId, intent.getStringExtra("conversationId"));
        assertEquals(rideId, intent.getStringExtra("rideId"));
        assertEquals("Carlos", intent.getStringExtra("displayName"));
        assertEquals("driver-7", intent.getStringExtra("userId"));
        MessageModel model = lastEvent(MessageModel.class);
        assertEquals("Llego en 5", model.getText());
        assertEquals(conversationId, model.getConversationId());
        assertEquals(2L, status(message));

        // Without rideId or messageId, the notification falls back to the fixed NOTIFICATION_ID.
        receive("type", "conversation", "conversationId", conversationId, "displayName", "Carlos", "displayMessage", "Hola");
        assertEquals(MessagesActivity.class.getName(), tapIntent(MessagingService.NOTIFICATION_ID).getComponent().getClassName());
    }

    @Test
    public void reservationStoresTheTripAndNotifies() {
        // The reservation's ride_id becomes the stored trip; the notification's title comes from
        // the title key.
        receive("type", "reservation", "ride_id", "res-42", "title", "Reserva", "message", "Su móvil está en camino");

        assertEquals("res-42", mPrefs.getTrip());
        assertTrue(mPrefs.getBoolean("reservation"));
        assertTrue(lastEvent(ReservationEvent.class).isReservation());
        Intent intent = tapIntent(MessagingService.CENTER_NOTIFICATION_ID);
        assertEquals(MapsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Reserva", shadowOf(mManager).getNotification(MessagingService.CENTER_NOTIFICATION_ID)
                .extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
