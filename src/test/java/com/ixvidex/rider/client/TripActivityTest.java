package com.ixvidex.rider.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.functions.FirebaseFunctions;
import com.ixvidex.rider.Host;
import com.ixvidex.rider.client.models.PlaceModel;
import com.ixvidex.rider.client.utils.PrefsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Jobs 6, 7 and 8: request a trip, reserve one, destination and price. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TripActivityTest.Streets.class)
public class TripActivityTest {

    /** The geocoding server: every point is on the street the test names. */
    @Implements(Geocoder.class)
    public static class Streets {
        static Address sAddress;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            return sAddress == null ? new ArrayList<Address>() : Collections.singletonList(sAddress);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Map<String, Object>> sent = new ArrayList<>();

    @Before
    public void setUp() {
        Host.reset();
        Host.signIn("Ana", "1122334455", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        street("Mitre", "450");
    }

    private static void street(String thoroughfare, String feature) {
        Address address = new Address(Locale.getDefault());
        address.setThoroughfare(thoroughfare);
        address.setFeatureName(feature);
        Streets.sAddress = address;
    }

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
        FirebaseFunctions.setHandler(callable, data -> {
            sent.add((Map<String, Object>) data);
            return result;
        });
    }

    /** MapsActivity online, with a GPS fix at the given point and the pin on it. */
    private MapsActivity home(double lat, double lng) {
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        Host.idle();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(lat, lng));
        Host.idle();
        return maps;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void requestAccepted() {
        MapsActivity maps = home(-31.5357, -68.5302);
        maps.findViewById(R.id.fabViaje).performClick();
        Host.idle();
        Intent request = shadowOf(maps).getNextStartedActivity();
        assertNotNull(request);
        assertTrue(request.getBooleanExtra("isNew", false));
        assertFalse(request.getBooleanExtra("customLocation", true));

        TripActivity trip = Robolectric.buildActivity(TripActivity.class, request).setup().get();
        Host.idle();
        assertEquals("Mitre", text(trip, R.id.address));
        assertEquals("450", text(trip, R.id.numeration));

        // The server creates the trip before it answers with its id.
        FirebaseFunctions.setHandler("httpOnCallPasajerosViajeV2SetViaje", call -> {
            sent.add((Map<String, Object>) call);
            Map<String, Object> viaje = new HashMap<>();
            viaje.put("estado_id", 1);
            viaje.put("waitMessage", "Buscando su móvil");
            Host.tenant().child("viajes").child("7001").setValue(viaje);
            return Collections.singletonMap("viaje_id", 7001);
        });
        trip.findViewById(R.id.dispatch).performClick();
        Host.idle();
        assertEquals(1, sent.size());
        Map<String, Object> data = sent.get(0);
        assertEquals("Mitre", data.get("domicilioCalleNombre"));
        assertEquals("450", data.get("domicilioNumero"));
        assertEquals(-31.5357, (double) data.get("domicilioLat"), 1e-9);
        assertFalse(data.containsKey("destinationAddress"));
        assertNotNull(data.get("clienteToken"));
        assertTrue(trip.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(trip).getResultCode());
        Intent result = shadowOf(trip).getResultIntent();
        assertEquals("7001", result.getStringExtra("result"));

        shadowOf(maps).receiveResult(request, Activity.RESULT_OK, result);
        Host.idle();
        assertEquals(View.VISIBLE, maps.findViewById(R.id.fabCancelarViaje).getVisibility());
        assertEquals("Buscando su móvil", text(maps, R.id.search));
        assertEquals("7001", new PrefsUtil(maps).getTrip());
    }
}
