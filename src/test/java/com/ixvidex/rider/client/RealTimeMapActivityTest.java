/*
 * Checks the live map of a ride: tests write a car under moviles and a ride under viajes, start
 * RealTimeMapActivity with the ride id in the "vid" extra, and read the action bar, the driver
 * card and the map camera. The ride's movil_id picks whose estado the camera follows, and changing
 * that id moves the following to the new car. start() keeps the screen's map in mMap so later
 * estado writes can be checked against the camera target. A ride with nothing stored and a missing
 * id each get their own outcome.
 */
package com.ixvidex.rider.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DatabaseReference;
import com.ixvidex.rider.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RealTimeMapActivityTest {

    /**
     * Set by start() or by the third test, so it is only usable after the activity has been set
     * up.
     */
    private GoogleMap mMap;

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void followsTheRidesCarAndItsDriver() {
        Map<String, Object> car = new HashMap<>();
        car.put("choferNombre", "Juan Pérez");
        car.put("licencia", "Lic. 77");
        car.put("patente", "AB123CD");
        car.put("marcaModelo", "Fiat Cronos");
        // state() nests position and bearing under estado, the node later rewritten alone to move
        // the car.
        car.put("estado", state(-34.60, -58.38, 90));
        Host.tenant().child("moviles").child("7").setValue(car);
        Map<String, Object> ride = new HashMap<>();
        ride.put("movil_id", 7L);
        ride.put("clienteNombre", "Ana");
        Host.tenant().child("viajes").child("v1").setValue(ride);
        Host.idle();

        RealTimeMapActivity activity = start("v1");

        // The subtitle carries the ride's clienteNombre, while the driver card shows the car's own
        // fields.
        assertEquals("Ana", String.valueOf(activity.getSupportActionBar().getSubtitle()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.driverProfile).getVisibility());
        assertEquals("Juan Pérez", Host.text(activity, R.id.driver_name));
        assertEquals("Lic. 77", Host.text(activity, R.id.taxi_number));
        assertEquals("Fiat Cronos", Host.text(activity, R.id.car_model));
        assertEquals("AB123CD", Host.text(activity, R.id.car_patent));

        // Only estado of car 7 changes; the camera target must follow its new lat and lng.
        Host.tenant().child("moviles").child("7").child("estado").setValue(state(-34.61, -58.39, 180));
        Host.idle();
        assertEquals(new LatLng(-34.61, -58.39), mMap.getCameraPosition().target);
    }

    @Test
    public void aFinishedRideShowsItsDialogAndAMissingIdAnError() {
        // The test stores nothing under viajes/v2, and the screen answers with a dialog whose
        // accept button finishes it.
        RealTimeMapActivity finished = start("v2");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Button accept = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("ACEPTAR", accept.getText().toString());
        accept.performClick();
        Host.idle();
        assertTrue(finished.isFinishing());

        // Clears the dialog recorded by the first start, so assertNull checks only the start
        // without an id.
        ShadowDialog.reset();
        // Without the "vid" extra the screen shows an error toast, opens no dialog and stays open.
        RealTimeMapActivity missing = start(null);
        assertEquals(missing.getString(R.string.ocurri_un_error), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(missing.isFinishing());
    }

    @Test
    public void followsOnlyTheRidesCurrentCarAndOnlyWhileShown() {
        DatabaseReference cars = Host.tenant().child("moviles");
        cars.child("7").setValue(Collections.singletonMap("estado", state(-34.60, -58.38, 0)));
        cars.child("8").setValue(Collections.singletonMap("estado", state(-34.70, -58.48, 0)));
        DatabaseReference ride = Host.tenant().child("viajes").child("v3");
        ride.setValue(Collections.singletonMap("movil_id", 7L));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RealTimeMapActivity.class).putExtra("vid", "v3");
        ActivityController<RealTimeMapActivity> screen = Robolectric.buildActivity(RealTimeMapActivity.class, intent).setup();
        Host.idle();
        mMap = Host.map(screen.get());

        // The ride goes to car 8: car 7 moves the camera no more.
        ride.child("movil_id").setValue(8L);
        Host.idle();
        cars.child("8").child("estado").setValue(state(-34.71, -58.49, 0));
        Host.idle();
        // Car 7 moves last; the camera staying on car 8's position shows car 7 is no longer
        // followed.
        cars.child("7").child("estado").setValue(state(-34.61, -58.39, 0));
        Host.idle();
        assertEquals(new LatLng(-34.71, -58.49), mMap.getCameraPosition().target);

        // The car read of a ride update ends after the screen stopped: the car is followed again
        // only once the screen starts again.
        ride.child("clienteNombre").setValue("Ana");
        // Runs just one queued main-looper task, leaving later work pending until Host.idle() runs
        // after the stop.
        shadowOf(Looper.getMainLooper()).runOneTask();
        screen.pause().stop();
        Host.idle();
        cars.child("8").child("estado").setValue(state(-34.72, -58.50, 0));
        Host.idle();
        // Car 8 moved while the screen was stopped, so the camera keeps its earlier target until
        // the screen starts again.
        assertEquals(new LatLng(-34.71, -58.49), mMap.getCameraPosition().target);
        screen.start();
        Host.idle();
        assertEquals(new LatLng(-34.72, -58.50), mMap.getCameraPosition().target);
    }

    private RealTimeMapActivity start(String vid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RealTimeMapActivity.class);
        // A null vid leaves the extra out entirely rather than putting a null value.
        if (vid != null) intent.putExtra("vid", vid);
        RealTimeMapActivity activity = Robolectric.buildActivity(RealTimeMapActivity.class, intent).setup().get();
        Host.idle();
        mMap = Host.map(activity);
        return activity;
    }

    /**
     * Builds an estado node with keys lat and lng and the bearing under key b.
     */
    private static Map<String, Object> state(double lat, double lng, double bearing) {
        Map<String, Object> state = new HashMap<>();
        state.put("lat", lat);
        state.put("lng", lng);
        state.put("b", bearing);
        return state;
    }
}
