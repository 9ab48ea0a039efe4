/*
 * Tests the ride request screen by starting it with a RideModel extra, the same way the main
 * screen's new-ride button starts it. The screen must not dispatch a ride until a destination is
 * chosen. It then calls the dispatchNewRide function with the origin, the coordinates, the
 * instance-id token and the user's identity, and on success finishes and returns the function's
 * answer. A reply of -1, a failed token fetch or a function exception must leave the screen open
 * with its progress dialog gone. The helpers open, click, destination and pick each drive one
 * step: start and idle, tap a view, or feed back the result that LocationActivity would return.
 * GeocodingServer is installed as a shadow so each test can script the address that reverse
 * geocoding returns.
 */
package com.ixvidex.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.ixvidex.rider.client.R;
import com.ixvidex.rider.models.RideModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocodingServer.class)
public class RideActivityTest {

    @Before
    public void setUp() {
        Host.reset();
        // AsyncTask background work runs inline on the calling thread, so one idle is enough to
        // deliver its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** As MainActivity's new-ride button starts it. */
    private static RideActivity open(String address) {
        // The origin carries the given address, an empty comment and the coordinates -31.5 and
        // -68.5, which newRide later expects in the payload as lat, lng and location_comments "".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RideActivity.class)
                .putExtra("ride", new RideModel(address, "", -31.5, -68.5));
        RideActivity a = Robolectric.buildActivity(RideActivity.class, intent).setup().get();
        Host.idle();
        return a;
    }

    private static void click(Activity a, int text) {
        // Clicks the view under the decor view that shows the given string resource's text, which
        // runs the same listener as a tap.
        Host.find(a.getWindow().getDecorView(), a.getString(text)).performClick();
    }

    /** The destination as LocationActivity hands it back. */
    private static void destination(RideActivity a) {
        a.findViewById(R.id.destination).performClick();
        // Takes the intent that the destination tap started and answers it with RESULT_OK, type
        // "destination" and a location, so RideActivity takes it as the chosen destination without
        // running LocationActivity.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("type", "destination").putExtra("location", new RideModel("Laprida 80", "", -31.54, -68.53)));
    }

    @Test
    public void newRide() {
        FirebaseUser ana = Host.signIn("Ana", "1122334455", null);
        final Object[] sent = new Object[1];
        // The handler records the payload it receives and answers 42; at the end the test expects
        // the activity to return that answer as the string "42".
        FirebaseFunctions.setHandler("dispatchNewRide", data -> {
            sent[0] = data;
            return 42;
        });
        RideActivity a = open("Mitre 1250");
        assertEquals("Mitre 1250", ((TextView) a.findViewById(R.id.origin)).getText().toString());

        // The date button must raise a showing BottomSheetDialog, which is dismissed here so that
        // later dialog checks only see dialogs the send step opens.
        click(a, R.string.select_date);
        Host.idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof BottomSheetDialog && picker.isShowing());
        picker.dismiss();

        // No ride is asked for before a destination is chosen.
        click(a, R.string.send_ride);
        Host.idle();
        // The handler never ran, so the slot is still null.
        assertEquals(null, sent[0]);
        destination(a);
        click(a, R.string.send_ride);
        Host.idle();
        // Fetches the instance-id token again only to compare it with the userToken that was sent,
        // so both fetches must yield the same token.
        Task<InstanceIdResult> token = FirebaseInstanceId.getInstance().getInstanceId();
        Host.idle();
        Map<?, ?> data = (Map<?, ?>) sent[0];
        assertEquals("samplefleet-api-key", data.get("apiKey"));
        assertEquals("Mitre 1250", data.get("location_street_name"));
        assertEquals("", data.get("location_comments"));
        assertEquals(6, data.get("dispatch_channel_type_id"));
        assertEquals(-31.5, data.get("lat"));
        assertEquals(-68.5, data.get("lng"));
        assertEquals(token.getResult().getToken(), data.get("userToken"));
        assertEquals("Ana", data.get("userName"));
        assertEquals(ana.getUid(), data.get("userUid"));

        // A successful dispatch finishes the screen with RESULT_OK and a "result" extra that holds
        // the function's answer as text.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("42", shadowOf(a).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void minusOneAndFailureStay() {
        Host.signIn("Ana", "1122334455", null);
        // A reply of -1 counts as a failed dispatch: the screen stays open and the progress dialog
        // is closed.
        FirebaseFunctions.setHandler("dispatchNewRide", data -> -1);
        RideActivity a = open("Mitre 1250");
        destination(a);
        click(a, R.string.send_ride);
        Host.idle();
        assertFalse(a.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // With no token (offline) nothing is sent and the progress dialog goes.
        FirebaseInstanceId.fail(new IOException("SERVICE_NOT_AVAILABLE"));
        click(a, R.string.send_ride);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Host.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        FirebaseInstanceId.fail(null);

        // A function exception takes the same path as -1: the dialog closes and the screen does
        // not finish.
        FirebaseFunctions.setHandler("dispatchNewRide", data -> {
            throw new FirebaseFunctionsException("sin servicio", FirebaseFunctionsException.Code.UNAVAILABLE, null);
        });
        click(a, R.string.send_ride);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Host.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());
    }

    @Test
    public void originAndDestinationByType() throws Exception {
        Host.signIn("Ana", "1122334455", null);
        // With no address in the extra, the origin field shows the select-origin prompt instead.
        RideActivity a = open(null);
        TextView origin = a.findViewById(R.id.origin);
        TextView destination = a.findViewById(R.id.destination);
        assertEquals(a.getString(R.string.seleccionar_origen), origin.getText().toString());

        // The geocoding answer scripted inside pick, street plus "1250", is what the field then
        // shows, for example "Mitre 1250".
        pick(a, origin, "Mitre", new LatLng(-31.53, -68.52));
        assertEquals("Mitre 1250", origin.getText().toString());
        assertEquals(a.getString(R.string.seleccionar_destino), destination.getText().toString());

        pick(a, destination, "Laprida", new LatLng(-31.54, -68.53));
        assertEquals("Laprida 1250", destination.getText().toString());
        // Picking a destination must leave the origin untouched.
        assertEquals("Mitre 1250", origin.getText().toString());
    }

    /** Taps the field, moves LocationActivity's map to the point and confirms its pin. */
    private static void pick(RideActivity a, View field, String street, LatLng point) throws Exception {
        field.performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // Each field opens LocationActivity for a result, which is then built from that same
        // intent so it knows which field asked.
        assertEquals(LocationActivity.class.getName(), started.intent.getComponent().getClassName());
        LocationActivity l = Robolectric.buildActivity(LocationActivity.class, started.intent).setup().get();
        MainActivityTest.settle();
        // Scripts the reverse-geocoding answer before the camera moves, since the move is what
        // triggers the lookup.
        GeocodingServer.answer(street, "1250");
        Host.map(l).moveCamera(CameraUpdateFactory.newLatLngZoom(point, 16f));
        MainActivityTest.settle();
        // Confirming finishes LocationActivity with a "location" extra whose coordinates must
        // equal the camera target, here the point the camera was moved to.
        l.findViewById(R.id.confirm_location).performClick();
        assertTrue(l.isFinishing());
        Intent result = shadowOf(l).getResultIntent();
        RideModel location = (RideModel) result.getSerializableExtra("location");
        assertEquals(point, new LatLng(location.getLat(), location.getLng()));
        // Hands LocationActivity's own result code and intent back to RideActivity as if the
        // system returned them.
        shadowOf(a).receiveResult(started.intent, shadowOf(l).getResultCode(), result);
        Host.idle();
    }
}
