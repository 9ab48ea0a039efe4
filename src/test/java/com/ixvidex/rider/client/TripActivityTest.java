/*
 * Drives the trip flow across MapsActivity, TripActivity and DestinationMapActivity. Host holds
 * the signed-in user, the database and the map, GeocodingServer shadows address lookups, and
 * FirebaseFunctions handlers answer the app's callables. Each test opens MapsActivity at a GPS
 * fix, builds TripActivity from the intent the new-trip button started, and acts on its views. It
 * then checks three things: what the callables received (collected in sent), what was written
 * under the tenant, and which result or screen follows. Host.idle after each action lets listeners
 * and posted work finish, and results are handed back by hand with receiveResult.
 */
package com.ixvidex.rider.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixvidex.rider.GeocodingServer;
import com.ixvidex.rider.Host;
import com.ixvidex.rider.client.models.FemaleDriverModel;
import com.ixvidex.rider.client.models.PlaceModel;
import com.ixvidex.rider.client.utils.PrefsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Request a trip, reserve one, destination and price. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocodingServer.class)
public class TripActivityTest {

    /**
     * The Robolectric application, used for permissions, system services and the connectivity
     * broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every call that reaches a handler installed by this class is appended in order, so
     * sent.get(0) is the first call of the test across all callables. JUnit makes a new instance
     * for each test, so the list starts empty every time.
     */
    private final List<Map<String, Object>> sent = new ArrayList<>();

    @Before
    public void setUp() {
        // reset comes before signIn so the user is signed in on cleared state.
        Host.reset();
        Host.signIn("Ana", "1122334455", null);
        // AsyncTask background work runs at once on the calling thread, so only its main-looper
        // callbacks are left for Host.idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Only fine location is granted, and the GPS provider is enabled, so the app can request
        // fixes from GPS.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Lookups from here on resolve to street Mitre, number 450, which the address assertions
        // below expect unless a test answers again.
        GeocodingServer.answer("Mitre", "450");
    }

    /**
     * Builds a GPS fix with 10 m accuracy, timestamped with the current time.
     */
    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The dispatch server's callable: records what the app sent and answers with the given data. */
    private void answer(String callable, final Object result) {
        // Replaces any handler for that callable. The cast assumes the app sends a map, and the
        // returned object is what the app receives as the call's data.
        FirebaseFunctions.setHandler(callable, data -> {
            sent.add((Map<String, Object>) data);
            return result;
        });
    }

    /** MapsActivity online, with a GPS fix at the given point and the pin on it. */
    private MapsActivity home(double lat, double lng) {
        // The order matters: the activity is set up and idled, then gets the connectivity
        // broadcast, then the fix, then idles again so the location and geocoding work runs before
        // the screen is used.
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        Host.idle();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(lat, lng));
        Host.idle();
        return maps;
    }

    /** The user drags the map so that the pin stands on the given point. */
    private static void movePin(AppCompatActivity activity, double lat, double lng) {
        // The camera moves on Host's map at zoom 16, and idling lets the camera-idle handling and
        // its address lookup finish.
        Host.map(activity).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 16f));
        Host.idle();
    }

    /** The texts a showing dialog displays, one string. */
    private static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails when no dialog was shown or the latest one has already been dismissed.
        assertTrue(dialog != null && dialog.isShowing());
        return Host.texts(dialog.getWindow().getDecorView());
    }

    /** Taps the (last) shown view of the latest dialog that shows the label. */
    private static void tap(String label) {
        View found = null;
        // Labels are matched exactly and case-sensitively. The last matching view in traversal
        // order is kept, so a button after a title with the same text gets the click. No match
        // leaves found null, and the click then throws, failing the test.
        for (View v : Host.shown(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
            if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) found = v;
        }
        found.performClick();
        Host.idle();
    }

    /** TripActivity as MapsActivity's new-trip button opens it for the pin at the fix. */
    private TripActivity newTrip(MapsActivity maps) {
        maps.findViewById(R.id.fabViaje).performClick();
        Host.idle();
        // Robolectric does not start the next activity itself, so TripActivity is built from the
        // intent MapsActivity recorded.
        TripActivity trip = Robolectric.buildActivity(TripActivity.class, shadowOf(maps).getNextStartedActivity()).setup().get();
        Host.idle();
        return trip;
    }

    @Test
    public void requestAccepted() {
        MapsActivity maps = home(-31.5357, -68.5302);
        maps.findViewById(R.id.fabViaje).performClick();
        Host.idle();
        Intent request = shadowOf(maps).getNextStartedActivity();
        assertNotNull(request);
        // The pin sits on the fix, so the request is a new trip without a custom location.
        assertTrue(request.getBooleanExtra("isNew", false));
        assertFalse(request.getBooleanExtra("customLocation", true));

        TripActivity trip = Robolectric.buildActivity(TripActivity.class, request).setup().get();
        Host.idle();
        assertEquals("Mitre", Host.text(trip, R.id.address));
        assertEquals("450", Host.text(trip, R.id.numeration));

        // The server creates the trip before it answers with its id.
        FirebaseFunctions.setHandler("httpOnCallPasajerosViajeV2SetViaje", call -> {
            // The trip node is written before the answer, so MapsActivity finds estado_id 1 and
            // the waitMessage when it reads trip 7001 after the result.
            sent.add((Map<String, Object>) call);
            Map<String, Object> viaje = new HashMap<>();
            viaje.put("estado_id", 1);
            viaje.put("waitMessage", "Buscando su móvil");
            Host.tenant().child("viajes").child("7001").setValue(viaje);
            return Collections.singletonMap("viaje_id", 7001);
        });
        trip.findViewById(R.id.dispatch).performClick();
        Host.idle();
        // Exactly one dispatch call was made.
        assertEquals(1, sent.size());
        Map<String, Object> data = sent.get(0);
        assertEquals("Mitre", data.get("domicilioCalleNombre"));
        assertEquals("450", data.get("domicilioNumero"));
        assertEquals(-31.5357, (double) data.get("domicilioLat"), 1e-9);
        // No destination was chosen, so no destination keys are sent at all.
        assertFalse(data.containsKey("destinationAddress"));
        String[] token = new String[1];
        // The token is read through the same FirebaseInstanceId the app uses; idling lets the
        // success listener fill the array before the comparison.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(id -> token[0] = id.getToken());
        Host.idle();
        assertEquals(token[0], data.get("clienteToken"));
        assertTrue(trip.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(trip).getResultCode());
        Intent result = shadowOf(trip).getResultIntent();
        // The integer viaje_id 7001 comes back as the string "7001" in the result extra.
        assertEquals("7001", result.getStringExtra("result"));

        // receiveResult hands TripActivity's result to MapsActivity, which then shows the cancel
        // button and the wait message and stores the trip id in its prefs.
        shadowOf(maps).receiveResult(request, Activity.RESULT_OK, result);
        Host.idle();
        assertEquals(View.VISIBLE, maps.findViewById(R.id.fabCancelarViaje).getVisibility());
        assertEquals("Buscando su móvil", Host.text(maps, R.id.search));
        assertEquals("7001", new PrefsUtil(maps).getTrip());
    }

    @Test
    public void homeButtonChecksThePin() {
        MapsActivity maps = home(-31.5357, -68.5302);
        movePin(maps, -31.5357, -68.5272); // about 285 m east of the fix
        maps.findViewById(R.id.fabViaje).performClick();
        Host.idle();
        // With the pin away from the fix, the button asks for confirmation instead of starting
        // TripActivity.
        assertTrue(dialogTexts().contains("Confirmar ubicación"));
        assertNull(shadowOf(maps).getNextStartedActivity());
        // Confirming starts the request with customLocation true, and its trip carries the pin's
        // longitude, -68.5272, not the fix's.
        tap("SI, CONTINUAR");
        Intent request = shadowOf(maps).getNextStartedActivity();
        assertTrue(request.getBooleanExtra("isNew", false));
        assertTrue(request.getBooleanExtra("customLocation", false));
        assertEquals(-68.5272, ((PlaceModel) request.getSerializableExtra("trip")).getLng(), 1e-9);

        // At latitude -33.0 the button shows the out-of-area text instead, and still starts
        // nothing.
        movePin(maps, -33.0, -68.5302);
        maps.findViewById(R.id.fabViaje).performClick();
        Host.idle();
        assertTrue(dialogTexts().contains(maps.getString(R.string.fuera_de_area)));
        assertNull(shadowOf(maps).getNextStartedActivity());
    }

    @Test
    public void limitAndFailurePanelsAndAFailedTokenFetch() {
        // A viaje_id of -1 shows the limit panel: contentCall visible, the form hidden and the
        // supero_limite title.
        answer("httpOnCallPasajerosViajeV2SetViaje", Collections.singletonMap("viaje_id", -1));
        MapsActivity maps = home(-31.5357, -68.5302);
        TripActivity trip = newTrip(maps);
        trip.findViewById(R.id.dispatch).performClick();
        Host.idle();
        assertFalse(trip.isFinishing());
        assertEquals(View.VISIBLE, trip.findViewById(R.id.contentCall).getVisibility());
        assertEquals(View.GONE, trip.findViewById(R.id.trip_layout).getVisibility());
        assertEquals(trip.getString(R.string.title_supero_limite), Host.text(trip, R.id.title_error_message));

        // A thrown FirebaseFunctionsException shows the same panel with the no_se_pudo_pedir title
        // and the ocurrio_error message.
        FirebaseFunctions.setHandler("httpOnCallPasajerosViajeV2SetViaje", data -> {
            throw new FirebaseFunctionsException("unavailable", FirebaseFunctionsException.Code.UNAVAILABLE, null);
        });
        // A fresh TripActivity is opened for each case, since the previous one is left showing the
        // panel.
        trip = newTrip(maps);
        trip.findViewById(R.id.dispatch).performClick();
        Host.idle();
        assertFalse(trip.isFinishing());
        assertEquals(View.VISIBLE, trip.findViewById(R.id.contentCall).getVisibility());
        assertEquals(trip.getString(R.string.no_se_pudo_pedir), Host.text(trip, R.id.title_error_message));
        assertEquals(trip.getString(R.string.ocurrio_error), Host.text(trip, R.id.error_message));

        // No token, as with no network: the progress goes, the form stays to try again.
        FirebaseInstanceId.fail(new IOException("SERVICE_NOT_AVAILABLE"));
        trip = newTrip(maps);
        trip.findViewById(R.id.dispatch).performClick();
        Host.idle();
        // The latest dialog here is the progress one, and it has been dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(trip.getString(R.string.por_favor_vuelve_a_intentar), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, trip.findViewById(R.id.trip_layout).getVisibility());
    }

    @Test
    public void placeSavedNewVersusExisting() {
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Places are kept per user under clientes_lugares/uid.
        DatabaseReference places = Host.tenant().child("clientes_lugares").child(uid);
        answer("httpOnCallPasajerosViajeV2SetViaje", Collections.singletonMap("viaje_id", 7002));
        TripActivity trip = newTrip(home(-31.5357, -68.5302));
        ((CheckBox) trip.findViewById(R.id.save_place)).setChecked(true);
        trip.findViewById(R.id.dispatch).performClick();
        Host.idle();
        Map<String, Object> saved = (Map<String, Object>) Host.read(places);
        assertEquals(1, saved.size());
        assertEquals("Mitre", ((Map<String, Object>) saved.values().iterator().next()).get("address"));

        // A saved place, opened from the home card: its count goes down by one.
        PlaceModel home = new PlaceModel("Laprida", "120", "", -31.53, -68.52, -3);
        places.child("casa").setValue(home);
        // isNew false and key "casa" open the screen for the existing place rather than a new one.
        Intent intent = new Intent(app, TripActivity.class).putExtra("isNew", false).putExtra("key", "casa")
                .putExtra("trip", home).putExtra("customLocation", false);
        trip = Robolectric.buildActivity(TripActivity.class, intent).setup().get();
        ((CheckBox) trip.findViewById(R.id.save_place)).setChecked(true);
        trip.findViewById(R.id.dispatch).performClick();
        Host.idle();
        // The count moves by one, -3 to -4. It is read as a Number because the database may hand
        // back a Long.
        assertEquals(-4L, ((Number) Host.read(places.child("casa").child("count"))).longValue());
        // There are still two entries, the first test place and casa, so the existing place was
        // updated and not added again.
        assertEquals(2, ((Map<String, Object>) Host.read(places)).size());
    }

    @Test
    public void reservationConfirmed() {
        MapsActivity maps = home(-31.5357, -68.5302);
        TripActivity trip = newTrip(maps);
        // reservation_button opens a date picker, and accepting it swaps the dispatch button for
        // the reservation button with its text.
        trip.findViewById(R.id.reservation_button).performClick();
        Host.idle();
        tap("OK"); // the date picker's OK: the moment it shows
        assertEquals(View.GONE, trip.findViewById(R.id.dispatch).getVisibility());
        assertEquals(View.VISIBLE, trip.findViewById(R.id.reservation).getVisibility());
        assertFalse(Host.text(trip, R.id.reservation_text).isEmpty());

        Map<String, Object> answer = new HashMap<>();
        // errorCode 0 with an empty message is the answer for a confirmed reservation.
        answer.put("errorCode", 0);
        answer.put("errorMessage", "");
        answer("httpOnCallPasajerosReservasV2SetReserva", answer);
        trip.findViewById(R.id.reservation).performClick();
        Host.idle();
        // No dispatch call happened in this test, so sent.get(0) is the reservation call.
        assertEquals("Mitre", sent.get(0).get("domicilioCalleNombre"));
        assertNotNull(sent.get(0).get("fechaReserva"));
        assertTrue(dialogTexts().contains(trip.getString(R.string.dialog_title_reservation)));
        // OK on the confirmation dialog sets the result to "reservation".
        tap("OK");
        Intent result = shadowOf(trip).getResultIntent();
        assertEquals("reservation", result.getStringExtra("result"));

        // MapsActivity's started intent was not kept here, so a new one is passed. For a
        // reservation, MapsActivity stores no trip id and keeps the cancel button hidden.
        shadowOf(maps).receiveResult(new Intent(maps, TripActivity.class), Activity.RESULT_OK, result);
        Host.idle();
        assertEquals("", new PrefsUtil(maps).getTrip());
        assertEquals(View.GONE, maps.findViewById(R.id.fabCancelarViaje).getVisibility());
    }

    @Test
    public void reservationErrorAnswers() {
        TripActivity trip = newTrip(home(-31.5357, -68.5302));
        // performClick also works on a view that is not shown. Without a chosen moment, the click
        // only toasts error_reservation_message.
        trip.findViewById(R.id.reservation).performClick();
        Host.idle();
        assertEquals(trip.getString(R.string.error_reservation_message), ShadowToast.getTextOfLatestToast());

        trip.findViewById(R.id.reservation_button).performClick();
        Host.idle();
        tap("OK");
        // reservation_delete drops the chosen moment, bringing back the dispatch button and hiding
        // the reservation one; the date is then picked again.
        trip.findViewById(R.id.reservation_delete).performClick();
        assertEquals(View.VISIBLE, trip.findViewById(R.id.dispatch).getVisibility());
        assertEquals(View.GONE, trip.findViewById(R.id.reservation).getVisibility());
        trip.findViewById(R.id.reservation_button).performClick();
        Host.idle();
        tap("OK");

        Map<String, Object> answer = new HashMap<>();
        // A nonzero errorCode shows its errorMessage in a dialog, and the screen stays open after
        // OK.
        answer.put("errorCode", 3);
        answer.put("errorMessage", "Ya tienes una reserva para ese horario");
        answer("httpOnCallPasajerosReservasV2SetReserva", answer);
        trip.findViewById(R.id.reservation).performClick();
        Host.idle();
        assertTrue(dialogTexts().contains("Ya tienes una reserva para ese horario"));
        tap("OK");
        assertFalse(trip.isFinishing());

        // With no handler for the callable, the call does not return an answer, and the app shows
        // the error_reservation_function dialog.
        FirebaseFunctions.setHandler("httpOnCallPasajerosReservasV2SetReserva", null);
        trip.findViewById(R.id.reservation).performClick();
        Host.idle();
        assertTrue(dialogTexts().contains(trip.getString(R.string.error_reservation_function)));
    }

    @Test
    public void destinationPriced() {
        Map<String, Object> price = new HashMap<>();
        // The estimate's ranges are shown as "$min - $max": 320 and 380 give "$320 - $380", and
        // with discount true, 290 and 340 give the discount line "$290 - $340".
        price.put("distance", "4,2 km");
        price.put("duration", "11 min");
        price.put("minPrice", 320);
        price.put("maxPrice", 380);
        price.put("discount", true);
        price.put("minDiscount", 290);
        price.put("maxDiscount", 340);
        answer("httpOnCallPasajerosViajeV2EstimarPrecioViaje", price);
        TripActivity trip = newTrip(home(-31.5357, -68.5302));
        // The destination button starts DestinationMapActivity, which is then built from that
        // started intent.
        trip.findViewById(R.id.destination_button).performClick();
        Intent pick = shadowOf(trip).getNextStartedActivity();
        assertEquals(DestinationMapActivity.class.getName(), pick.getComponent().getClassName());

        DestinationMapActivity map = Robolectric.buildActivity(DestinationMapActivity.class, pick).setup().get();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        GeocodingServer.answer("Rivadavia", "1200");
        // A pin at latitude -33.0 is out of range: a dialog shows and no result is set.
        movePin(map, -33.0, -68.5302);
        map.findViewById(R.id.confirm_destination).performClick();
        Host.idle();
        assertTrue(dialogTexts().contains("Fuera de rango"));
        movePin(map, -31.5400, -68.5200);
        // Confirming sets the result at once, without idling; the destination carries the geocoded
        // street and the pin's coordinates.
        map.findViewById(R.id.confirm_destination).performClick();
        Intent result = shadowOf(map).getResultIntent();
        PlaceModel destination = (PlaceModel) result.getSerializableExtra("destination");
        assertEquals("Rivadavia", destination.getAddress());
        assertEquals(-68.52, destination.getLng(), 1e-9);

        // Returning the destination to TripActivity triggers the estimate call. It is sent.get(0)
        // because no dispatch happened, and it carries the destination's latitude of -31.54.
        shadowOf(trip).receiveResult(pick, Activity.RESULT_OK, result);
        Host.idle();
        assertEquals("Rivadavia", Host.text(trip, R.id.address_destination));
        assertEquals(-31.54, (double) sent.get(0).get("destinationLat"), 1e-9);
        assertEquals(View.VISIBLE, trip.findViewById(R.id.trip_price).getVisibility());
        assertEquals("$320 - $380", Host.text(trip, R.id.price));
        assertEquals("$290 - $340", Host.text(trip, R.id.price_discount));
        assertEquals(View.VISIBLE, trip.findViewById(R.id.discount_price_layout).getVisibility());
        // Both price lines are also stored in prefs, under "price" and "price_discount".
        PrefsUtil prefs = new PrefsUtil(trip);
        assertEquals("$320 - $380", prefs.getString("price"));
        assertEquals("$290 - $340", prefs.getString("price_discount"));

        // Deleting the destination hides the price and destination layouts and blanks both stored
        // prices.
        trip.findViewById(R.id.delete_destination).performClick();
        assertEquals(View.GONE, trip.findViewById(R.id.trip_price).getVisibility());
        assertEquals(View.GONE, trip.findViewById(R.id.destination_layout).getVisibility());
        assertEquals("", prefs.getString("price"));
        assertEquals("", prefs.getString("price_discount"));
    }

    @Test
    public void pinsWithNoAddressUnderThemGiveNoEarlierStreetAndTheDestinationMapLetsGoOfGps() {
        MapsActivity maps = home(-31.5357, -68.5302);
        // With null street and number, lookups return no address.
        GeocodingServer.answer(null, null);
        // After the pin moves, the spinner is hidden, and the new trip's address is empty rather
        // than the earlier Mitre.
        movePin(maps, -31.5358, -68.5302);
        assertEquals(View.GONE, maps.findViewById(R.id.progressBarPin).getVisibility());
        TripActivity trip = newTrip(maps);
        assertEquals("", Host.text(trip, R.id.address));

        LocationManager gps = app.getSystemService(LocationManager.class);
        // The GPS request count is taken before the destination map opens, for comparison after it
        // is destroyed.
        int requests = shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).size();
        trip.findViewById(R.id.destination_button).performClick();
        ActivityController<DestinationMapActivity> screen = Robolectric.buildActivity(DestinationMapActivity.class,
                shadowOf(trip).getNextStartedActivity()).setup();
        DestinationMapActivity map = screen.get();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        GeocodingServer.answer("Rivadavia", "1200");
        // The first move geocodes to Rivadavia and the second finds nothing. The confirmed
        // destination then has an empty address, not the earlier Rivadavia.
        movePin(map, -31.5400, -68.5200);
        GeocodingServer.answer(null, null);
        movePin(map, -31.5450, -68.5150);
        assertEquals(View.GONE, map.findViewById(R.id.progressBarPin).getVisibility());
        map.findViewById(R.id.confirm_destination).performClick();
        assertEquals("", ((PlaceModel) shadowOf(map).getResultIntent().getSerializableExtra("destination")).getAddress());
        screen.pause().stop().destroy();
        // After the destination screen is destroyed, the GPS request count is back to its earlier
        // value, so the screen removed its location requests.
        assertEquals(requests, shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void formFemaleDriverAndCall() {
        FemaleDriverModel female = new FemaleDriverModel();
        female.setEnabled(true);
        female.setTitle("Conductora");
        // The place's number field is "Mitre", which is not digits, and the numeration field shows
        // "0" for it.
        Intent intent = new Intent(app, TripActivity.class)
                .putExtra("trip", new PlaceModel("Mitre", "Mitre", null, -31.5357, -68.5302, 0))
                .putExtra("femaleDriver", female);
        // An enabled femaleDriver extra shows the driverFemale checkbox, enabled and labelled with
        // the model's title.
        TripActivity trip = Robolectric.buildActivity(TripActivity.class, intent).setup().get();
        assertEquals("0", Host.text(trip, R.id.numeration));
        CheckBox box = trip.findViewById(R.id.driverFemale);
        assertTrue(box.getVisibility() == View.VISIBLE && box.isEnabled());
        assertEquals("Conductora", box.getText().toString());
        // Checking the box opens a dialog, and answering "NO, GRACIAS" unchecks it again.
        box.setChecked(true);
        Host.idle();
        tap("NO, GRACIAS");
        assertFalse(box.isChecked());

        ((TextView) trip.findViewById(R.id.address)).setText("");
        trip.findViewById(R.id.dispatch).performClick();
        assertEquals(trip.getString(R.string.street_empty),
                ((com.google.android.material.textfield.TextInputLayout) trip.findViewById(R.id.address_til)).getError());

        // The call button first requests CALL_PHONE.
        trip.findViewById(R.id.call).performClick();
        Host.idle();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(trip).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(trip).getNextStartedActivity(); // the system's permission screen
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // A result of 0 is PERMISSION_GRANTED; with it the app starts ACTION_CALL to the
        // phone_number resource.
        trip.onRequestPermissionsResult(shadowOf(trip).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        Intent call = shadowOf(trip).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(trip.getString(R.string.phone_number), call.getDataString());

        // Without a femaleDriver extra, the checkbox stays GONE.
        TripActivity plain = Robolectric.buildActivity(TripActivity.class, new Intent(app, TripActivity.class)
                .putExtra("trip", new PlaceModel("Mitre", "450", null, -31.5357, -68.5302, 0))).setup().get();
        assertEquals(View.GONE, plain.findViewById(R.id.driverFemale).getVisibility());
    }
}
