/*
 * Drives MapsActivity under Robolectric through a rider's trips by writing trip, car and rating
 * records under the tenant's database node, then checking views, texts, camera position, toasts,
 * dialogs and started activities. Each test signs a rider in and may store a trip id in PrefsUtil
 * before start builds the activity. request then asks for a further trip through the trip button,
 * and handler answers the cancel and finish functions while logging each call's trip id in calls.
 * Tests call Host.idle after each write or click before asserting. tearDown destroys the activity
 * and clears the handlers and remote config, so no test sees another's setup.
 */
package com.ixvidex.rider.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ixvidex.rider.Host;
import com.ixvidex.rider.MessagesActivity;
import com.ixvidex.rider.client.events.ArrivalNotificationEvent;
import com.ixvidex.rider.client.events.DriverNotificationEvent;
import com.ixvidex.rider.client.events.NotificationEvent;
import com.ixvidex.rider.client.events.ReservationEvent;
import com.ixvidex.rider.client.models.GlobalNotificationModel;
import com.ixvidex.rider.client.utils.PrefsUtil;
import com.ixvidex.rider.models.MessageModel;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTripTest {

    /**
     * Names of the callable functions that cancel and finish a trip; handler registers answers
     * under these names and tearDown clears both.
     */
    private static final String CANCEL = "httpOnCallPasajerosViajeV2CancelarViaje";
    private static final String FINISH = "httpOnCallPasajerosViajeV2FinalizarViaje";

    private Application app;
    private PrefsUtil prefs;
    private MapsActivity activity;
    private ActivityController<MapsActivity> controller;
    /**
     * Trip ids sent to the function handlers in call order, failed attempts included. Both
     * handlers share it, and handler counts failures from its size, so tests clear it before
     * registering a handler again.
     */
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void setUp() {
        // Reset comes first so the sign-in and every record the test writes start from an empty
        // state.
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = new PrefsUtil(app);
        Host.signIn("Ana", "1122334455", null);
    }

    @After
    public void tearDown() {
        // Destroying the activity stops its listeners from reacting to writes made by the next
        // test; controller stays null in tests that never call start.
        if (controller != null) controller.pause().stop().destroy();
        FirebaseFunctions.setHandler(CANCEL, null);
        FirebaseFunctions.setHandler(FINISH, null);
        // An empty config replaces the tenant config that one test publishes, so later tests see
        // block_driver and the other values unset again.
        FirebaseRemoteConfig.publish(Collections.<String, String>emptyMap());
    }

    /**
     * Writes the whole trip record, replacing any earlier value at that id, and returns its
     * reference so tests can change the trip later.
     */
    private DatabaseReference trip(String id, Object... kv) {
        DatabaseReference ref = Host.tenant().child("viajes").child(id);
        ref.setValue(map(kv));
        return ref;
    }

    private void start(String trip) {
        // A null trip builds the activity with whatever trip id PrefsUtil already holds, as the
        // event bus tests do.
        if (trip != null) prefs.updateTrip(trip);
        controller = Robolectric.buildActivity(MapsActivity.class, new Intent(app, MapsActivity.class)).setup();
        activity = controller.get();
        // Sends a connectivity change right after setup so the activity acts on the network state
        // it finds, before the test asserts.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
    }

    /**
     * Writes the new trip before clicking, so it already exists when the activity's result
     * handling opens it.
     */
    private DatabaseReference request(String id, int state) {
        DatabaseReference ref = trip(id, "estado_id", state);
        click(R.id.fabViaje);
        // The trip button starts another activity; its intent is taken here and answered with
        // RESULT_OK and the new id under "result", as if that screen had chosen the trip.
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, new Intent().putExtra("result", id));
        Host.idle();
        return ref;
    }

    /**
     * The first `failures` calls throw UNAVAILABLE and later ones return answer. Example: with
     * calls empty and failures 2, calls 1 and 2 fail and call 3 succeeds; with 99 every call in a
     * test fails.
     */
    private void handler(String name, int failures, Object answer) {
        FirebaseFunctions.setHandler(name, data -> {
            // The request data is read as a map and only its viaje_id value is kept.
            calls.add(((Map<?, ?>) data).get("viaje_id"));
            if (calls.size() <= failures) {
                throw new FirebaseFunctionsException("UNAVAILABLE", FirebaseFunctionsException.Code.UNAVAILABLE, null);
            }
            return answer;
        });
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Reads the arguments as key, value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and a
        // repeated key keeps the last value.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private View banner(String title) {
        View titleView = Host.find(activity.getWindow().getDecorView(), title);
        assertNotNull(title, titleView);
        // The banner's root is two levels above its title view; tests click that root or search
        // inside it for the body text.
        return (View) titleView.getParent().getParent();
    }

    @Test
    public void followsTheStoredTripThroughItsStates() {
        // movil_id 0 with state 1 gives a trip that no car has taken yet, so the search ripple and
        // the cancel button show.
        DatabaseReference trip = trip("t1", "estado_id", 1, "movil_id", 0, "domicilioLat", -31.53, "domicilioLon", -68.53);
        start("t1");
        assertTrue(shown(R.id.mapRipple));
        assertTrue(shown(R.id.fabCancelarViaje));
        assertEquals(app.getString(R.string.buscando), Host.text(activity, R.id.search));
        trip.child("waitMessage").setValue("Aguarde un momento");
        Host.idle();
        assertEquals("Aguarde un momento", Host.text(activity, R.id.search));

        Host.tenant().child("moviles").child("7").setValue(map("choferNombre", "Luis", "licencia", "L-12",
                "patente", "AB123CD", "marcaModelo", "Fiat Cronos", "choferUid", "d7"));
        Host.tenant().child("drivers_stars").child("d7").child("stars").setValue(4.25);
        // The car record and its driver's stars are written before the trip names car 7, so they
        // are already there when the trip update leads the activity to them.
        trip.updateChildren(map("estado_id", 4, "movil_id", 7));
        Host.idle();
        assertTrue(shown(R.id.driverProfile));
        assertEquals("Luis", Host.text(activity, R.id.driver_name));
        assertEquals("L-12", Host.text(activity, R.id.taxi_number));
        assertEquals("AB123CD", Host.text(activity, R.id.car_patent));
        assertEquals("Fiat Cronos", Host.text(activity, R.id.car_model));
        // The expected text uses the same format as the activity call, so it follows the default
        // locale's decimal separator.
        assertEquals(String.format("%.1f", 4.25), Host.text(activity, R.id.driver_stars));

        DatabaseReference car = Host.tenant().child("moviles").child("7").child("estado");
        car.setValue(map("lat", -31.50, "lng", -68.53, "b", 90));
        Host.idle();
        // Two car updates come before the assertions: one at -31.50 and one at -31.52 with bearing
        // 180.
        car.setValue(map("lat", -31.52, "lng", -68.53, "b", 180));   // 1.1 km from the pickup point
        Host.idle();
        assertEquals("Llega en 3 min aprox.", Host.text(activity, R.id.time_arrival));
        // The camera frames the car and the pickup point, closer as the car nears.
        CameraPosition camera = Host.map(activity).getCameraPosition();
        // The midpoint of the car at -31.52 and the pickup at -31.53 is (-31.52 + -31.53) / 2 =
        // -31.525, and longitude stays -68.53 since both points share it.
        assertEquals(14f, camera.zoom, 0f);
        assertEquals(-31.525, camera.target.latitude, 1e-6);
        assertEquals(-68.53, camera.target.longitude, 1e-6);
        // 0.001 degrees of latitude from the pickup, about 111 m, which is nearer than the 1.1 km
        // before; the zoom rises from 14 to 16.
        car.setValue(map("lat", -31.531, "lng", -68.53, "b", 180));
        Host.idle();
        assertEquals("Está a pocos metros", Host.text(activity, R.id.time_arrival));
        assertEquals(16f, Host.map(activity).getCameraPosition().zoom, 0f);

        trip.child("estado_id").setValue(2);
        Host.idle();
        assertTrue(shown(R.id.tripInProgress));
        assertTrue(shown(R.id.fabFinalizarViaje));

        // Removing the record of a trip in progress brings up the rating view.
        trip.removeValue();
        Host.idle();
        assertTrue(shown(R.id.rank));
    }

    @Test
    public void newTripSkipAndRatingStatesAndSkippingTheRating() {
        Map<String, String> config = new HashMap<>();
        // The config is keyed by the tenant name, the same one that appears in the share link
        // domain checked later; block_driver false is what hides the block option at one star
        // below.
        config.put("samplefleet", "{\"rider\":{\"expiration_date_version\":4102444800000,\"min_version\":1,"
                + "\"days_to_update\":7,\"block_driver\":false,\"service_area\":\"~{o~D~mj`L~n}@~n}@\"}}");
        FirebaseRemoteConfig.publish(config);
        DatabaseReference trip = trip("t2", "estado_id", 3, "domicilioLat", -31.53, "domicilioLon", -68.53);
        start("t2");
        assertTrue(shown(R.id.mapRipple));
        // State 6 returns the screen to the trip button but keeps the stored trip id, unlike state
        // 13 below, which clears it.
        trip.child("estado_id").setValue(6);
        Host.idle();
        assertTrue(shown(R.id.fabViaje));
        assertFalse(shown(R.id.mapRipple));
        assertEquals("t2", prefs.getTrip());

        trip = request("t2b", 3);
        trip.child("estado_id").setValue(13);
        Host.idle();
        assertEquals("", prefs.getTrip());
        assertTrue(shown(R.id.fabViaje));

        trip = request("t2c", 3);
        // The price is put in PrefsUtil just before state 11, and the rating view shows it.
        prefs.putString("price", "$ 500");
        trip.child("estado_id").setValue(11);
        Host.idle();
        assertTrue(shown(R.id.rank));
        assertEquals("$ 500", Host.text(activity, R.id.price));
        ((RatingBar) activity.findViewById(R.id.ratingBar)).setRating(1);
        assertFalse(shown(R.id.lockDriver));   // the tenant's block_driver setting is off
        click(R.id.omitir);
        // Skipping writes no rating, while the price is cleared and the trip button returns.
        assertNull(Host.read(Host.tenant().child("viajes_calificados").child("t2c")));
        assertEquals("", prefs.getString("price"));
        assertFalse(shown(R.id.rank));
        assertTrue(shown(R.id.fabViaje));
    }

    @Test
    public void cancelAsksCallsTheServerAndClearsTheTripAndOfflineOnlyToasts() {
        trip("t3", "estado_id", 1);
        handler(CANCEL, 0, true);
        start("t3");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, cancel only shows the offline toast and opens no confirmation
        // dialog; the saved NetworkInfo restores the connection next.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        click(R.id.fabCancelarViaje);
        assertEquals("Sin conexión a internet", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(cm).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        click(R.id.fabCancelarViaje);
        Host.confirm();
        // One call with the stored trip id, then the trip is cleared and the search ripple hidden.
        assertEquals(Collections.singletonList("t3"), calls);
        assertEquals("", prefs.getTrip());
        assertTrue(shown(R.id.fabViaje));
        assertFalse(shown(R.id.mapRipple));
    }

    @Test
    public void finishShowsTheRatingAndRatingWritesTheStarsCommentAndBlockChoice() {
        // No config is published here, so unlike the state 11 test the block option appears at one
        // star.
        trip("t4", "estado_id", 2);
        handler(FINISH, 0, true);
        prefs.putString("price", "$ 800");
        start("t4");
        click(R.id.fabFinalizarViaje);
        Host.confirm();
        assertEquals(Collections.singletonList("t4"), calls);
        assertTrue(shown(R.id.rank));
        assertEquals("$ 800", Host.text(activity, R.id.price));

        View calificar = activity.findViewById(R.id.calificar);
        // The rate button stays disabled until a rating is set; three stars enable it but keep the
        // block option hidden.
        assertFalse(calificar.isEnabled());
        RatingBar rating = activity.findViewById(R.id.ratingBar);
        rating.setRating(3);
        assertTrue(calificar.isEnabled());
        assertFalse(shown(R.id.lockDriver));
        rating.setRating(1);
        assertTrue(shown(R.id.lockDriver));
        click(R.id.lockDriver);
        ((TextView) activity.findViewById(R.id.feedback)).setText("Muy mal");
        click(R.id.calificar);
        // stars is expected as 1L because the value read back is a Long and Integer 1 would not
        // equal it; the comment and the clicked block choice are written with it.
        assertEquals(map("stars", 1L, "comment", "Muy mal", "blockDriver", true),
                Host.read(Host.tenant().child("viajes_calificados").child("t4")));
        assertEquals("", prefs.getTrip());
        assertEquals("", prefs.getString("price"));
        assertFalse(shown(R.id.rank));
        assertTrue(shown(R.id.fabViaje));
    }

    /**
     * Clicks share, confirms the dialog and returns the text inside the chooser's wrapped intent.
     */
    private String share() {
        click(R.id.share_trip);
        Host.confirm();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareTripSharesAShortLinkOnTheTenantsDomainForEachTrip() {
        trip("t5", "estado_id", 2);
        start("t5");
        String message = String.format(app.getString(R.string.message_share_link), app.getString(R.string.app_name));
        String first = share();
        // The text is the share message, a newline and a short link on the tenant's domain; only
        // the prefix is fixed.
        assertTrue(first, first.startsWith(message + "\nhttps://samplefleet.page.link/"));
        // The first activity is destroyed before a second trip starts, so each link comes from a
        // separate screen and trip.
        controller.pause().stop().destroy();
        trip("t5b", "estado_id", 2);
        start("t5b");
        String second = share();
        assertTrue(second, second.startsWith(message + "\nhttps://samplefleet.page.link/"));
        // Two trips never share a link.
        assertNotEquals(first, second);
    }

    @Test
    public void sendMessageOpensTheTripConversationWithTheDriver() {
        Host.tenant().child("moviles").child("8").setValue(map("choferNombre", "Marta", "choferUid", "d8"));
        DatabaseReference trip = trip("t6", "estado_id", 4, "movil_id", 8);
        start("t6");
        assertFalse(shown(R.id.driver_stars));   // no drivers_stars/d8
        click(R.id.send_message);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The conversation and ride ids are both the trip id, while the name and user id come from
        // car 8's record.
        assertEquals(MessagesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("t6", intent.getStringExtra("conversationId"));
        assertEquals("t6", intent.getStringExtra("rideId"));
        assertEquals("Marta", intent.getStringExtra("displayName"));
        assertEquals("d8", intent.getStringExtra("userId"));

        // Each trip update reads the car again; now its record is missing.
        Host.tenant().child("moviles").child("8").removeValue();
        trip.child("waitMessage").setValue("En camino");
        Host.idle();
        // With no car record the driver name falls back to this label, and sending a message then
        // shows a toast and starts nothing.
        assertEquals("Chofer", Host.text(activity, R.id.driver_name));
        click(R.id.send_message);
        assertEquals(app.getString(R.string.message_no_sent), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** A car takes the trip (state 4) to the pickup point at -31.53, -68.53. */
    private void taken(DatabaseReference trip, int car) {
        // Only the driver name is written, so the car exists without stars.
        Host.tenant().child("moviles").child(String.valueOf(car)).child("choferNombre").setValue("Luis");
        trip.updateChildren(map("estado_id", 4, "movil_id", car, "domicilioLat", -31.53, "domicilioLon", -68.53));
        Host.idle();
    }

    /** Whether the camera frames the car and the pickup point after the car moves twice, to lat. */
    private boolean followed(int car, double lat) {
        DatabaseReference state = Host.tenant().child("moviles").child(String.valueOf(car)).child("estado");
        state.setValue(map("lat", lat - 0.01, "lng", -68.53, "b", 0));
        Host.idle();
        state.setValue(map("lat", lat, "lng", -68.53, "b", 0));
        Host.idle();
        // The target latitude must be the midpoint of the car and the pickup: (lat + -31.53) / 2.
        // For lat -31.40 that is -31.465.
        return Math.abs(Host.map(activity).getCameraPosition().target.latitude - (lat - 31.53) / 2) < 1e-9;
    }

    @Test
    public void theNextTripsCarIsFollowedAfterAFinishAState13AndARatingOfState11() {
        handler(FINISH, 0, true);
        DatabaseReference trip = trip("c1", "estado_id", 1);
        start("c1");
        taken(trip, 7);
        assertTrue(followed(7, -31.40));
        click(R.id.fabFinalizarViaje);
        Host.confirm();
        // Finishing leads to the rating view, and skipping it frees the trip button for the next
        // request.
        click(R.id.omitir);

        trip = request("c2", 1);
        taken(trip, 8);
        assertTrue(followed(8, -31.41));
        trip.child("estado_id").setValue(13);
        Host.idle();

        trip = request("c3", 1);
        taken(trip, 9);
        assertTrue(followed(9, -31.42));
        trip.child("estado_id").setValue(11);
        Host.idle();
        ((RatingBar) activity.findViewById(R.id.ratingBar)).setRating(5);
        click(R.id.calificar);

        taken(request("c4", 1), 10);
        assertTrue(followed(10, -31.43));
    }

    @Test
    public void aRecreatedScreenLeavesTheOldOneNoListeners() {
        DatabaseReference trip = trip("c5", "estado_id", 1);
        start("c5");
        taken(trip, 7);
        MapsActivity old = activity;
        // recreate destroys the old screen and builds a new one on the same stored trip.
        activity = controller.recreate().get();
        Host.idle();
        trip.child("waitMessage").setValue("En camino");
        Host.idle();
        assertTrue(followed(7, -31.40));
        assertEquals("En camino", Host.text(activity, R.id.search));
        // The old screen keeps its earlier texts, so the update reached only the new one.
        assertNotEquals("En camino", Host.text(old, R.id.search));
        assertNotEquals(Host.text(activity, R.id.time_arrival), Host.text(old, R.id.time_arrival));
    }

    @Test
    public void inAppAlertsFromTheEventBus() {
        start(null);
        assertFalse(shown(R.id.taxi_arrived));
        // Posted from the main thread, the event is handled in time for the assertion with no idle
        // call.
        EventBus.getDefault().post(new NotificationEvent(true));
        assertTrue(shown(R.id.taxi_arrived));
        assertNotNull(activity.findViewById(R.id.taxi_arrived).getAnimation());

        // The global notification is stored first, so confirming its dialog can clear the flag
        // asserted below.
        prefs.updateGlobalNotification(new GlobalNotificationModel(true, "Corte de calles", "Aviso"));
        EventBus.getDefault().post(new DriverNotificationEvent(true, "Corte de calles", "Aviso"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Corte de calles", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        Host.confirm();
        assertFalse(prefs.getGlobalNotification().isNotification());

        // A notification with false shows a banner instead of a dialog, and clicking it opens the
        // notifications screen.
        EventBus.getDefault().post(new DriverNotificationEvent(false, "Hay promo", "Promo"));
        banner("Promo").performClick();
        assertEquals(NotificationsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The arrival banner's title and body are found in its root view.
        EventBus.getDefault().post(new ArrivalNotificationEvent("Su móvil", "¡Su vehículo ha llegado!"));
        assertNotNull(Host.find(banner("Su móvil"), "¡Su vehículo ha llegado!"));

        MessageModel message = new MessageModel();
        message.setSenderName("Luis");
        message.setText("Estoy en la puerta");
        message.setConversationId("t7");
        message.setSender("d7");
        EventBus.getDefault().post(message);
        // The message banner uses the sender's name as title and opens the chat for its
        // conversation and sender.
        banner("Luis").performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("t7", chat.getStringExtra("conversationId"));
        assertEquals("d7", chat.getStringExtra("userId"));

        trip("r1", "estado_id", 1);
        prefs.updateTrip("r1");
        prefs.putBoolean("reservation", true);
        // The trip and the reservation flag are stored before the event; the event makes the
        // screen show the search ripple for trip r1 and clears the flag.
        EventBus.getDefault().post(new ReservationEvent(true));
        Host.idle();
        assertTrue(shown(R.id.mapRipple));
        assertFalse(prefs.getBoolean("reservation"));
    }

    @Test
    public void aStoredArrivalShowsTheBannerOnStart() {
        // The arrival flag stored before start shows the arrived banner, not the arrival one.
        prefs.putBoolean("llegada_notif", true);
        start(null);
        assertTrue(shown(R.id.taxi_arrived));
        assertFalse(shown(R.id.taxi_arrival));
    }

    @Test
    public void aFailedCallIsRetriedThreeTimesAndASuccessRestoresTheRetries() {
        trip("t8", "estado_id", 1);
        handler(CANCEL, 99, true);
        start("t8");
        click(R.id.fabCancelarViaje);
        Host.confirm();
        // One attempt plus three retries, all failing: the error toast shows and the trip stays
        // stored.
        assertEquals(4, calls.size());
        assertEquals(app.getString(R.string.error_profile_update), ShadowToast.getTextOfLatestToast());
        assertEquals("t8", prefs.getTrip());

        calls.clear();
        // calls was cleared, so attempts 1 and 2 fail and attempt 3 succeeds, giving 3 calls and a
        // cleared trip.
        handler(CANCEL, 2, true);
        click(R.id.fabCancelarViaje);
        Host.confirm();
        assertEquals(3, calls.size());
        assertEquals("", prefs.getTrip());

        // A new trip from the trip screen; the earlier success left the full retries for its finish.
        request("t9", 2);
        calls.clear();
        handler(FINISH, 99, true);
        click(R.id.fabFinalizarViaje);
        Host.confirm();
        assertEquals(4, calls.size());
        assertEquals(app.getString(R.string.error_profile_update), ShadowToast.getTextOfLatestToast());
        // After four failed finish calls the finish button stays, so the trip is still shown as in
        // progress.
        assertTrue(shown(R.id.fabFinalizarViaje));
    }

    @Test
    public void anEndedTripsRemovalLeavesTheNextTripWaiting() {
        // Trip k1 reaches state 6 and k2 is requested; removing k1's record afterwards must not
        // open the rating view over the new trip.
        DatabaseReference closed = trip("k1", "estado_id", 1);
        start("k1");
        closed.child("estado_id").setValue(6);
        Host.idle();
        DatabaseReference skipped = request("k2", 1);
        closed.removeValue();
        Host.idle();
        assertTrue(shown(R.id.mapRipple));
        assertFalse(shown(R.id.rank));

        // The same check after state 13: the removal of k2 leaves k3 searching.
        skipped.child("estado_id").setValue(13);
        Host.idle();
        request("k3", 1);
        skipped.removeValue();
        Host.idle();
        assertTrue(shown(R.id.mapRipple));
        assertFalse(shown(R.id.rank));
    }
}
