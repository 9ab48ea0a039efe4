/*
 * Tests the home map screen under Robolectric, with GeocodingServer answering every Geocoder.
 * setUp resets the host, runs AsyncTask work in place and turns GPS on; each test then signs in,
 * builds MainActivity and idles two seconds of clock so geocoding results and animations finish.
 * The tests cover the drawer header, the address lookup that follows camera moves, and the
 * lifetime of the location request. They also cover the GPS prompt, how the user's active_rides
 * entry in the realtime database drives the bottom sheet and map offset, and where each drawer
 * item leads.
 */
package com.ixvidex.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;


import com.amulyakhare.textdrawable.TextDrawable;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseUser;
import com.ixvidex.rider.client.NotificationsActivity;
import com.ixvidex.rider.client.R;
import com.ixvidex.rider.client.RideHistoryActivity;
import com.ixvidex.rider.client.SignInActivity;
import com.ixvidex.rider.client.SuggestionActivity;
import com.ixvidex.rider.models.RideModel;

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

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocodingServer.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Host.reset();
        // AsyncTask's background work runs in place, its result is posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // GPS is on by default; gpsOffAsksFirst turns it off again before building the activity.
        gps(true);
    }

    static void gps(boolean on) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Sets whether the GPS provider reports as enabled, which decides whether the activity
        // shows its GPS prompt during setup.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Idles the main looper, letting animations (sheet, buttons) run their course. */
    static void settle() {
        // Two seconds of clock lets posted geocoding results and animated sheet and button changes
        // finish before the assertions read them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void home() {
        Host.signIn("Ana", "1122334455", null);
        // Location permission is granted here, so the later check that no dialog is showing holds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        settle();

        View header = ((NavigationView) a.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Ana", ((TextView) header.findViewById(R.id.displayName)).getText().toString());
        // The header photo is a generated TextDrawable rather than a loaded image.
        assertTrue(((ImageView) header.findViewById(R.id.displayPhoto)).getDrawable() instanceof TextDrawable);
        GoogleMap map = Host.map(a);
        assertEquals(null, ShadowDialog.getLatestDialog());

        TextView address = a.findViewById(R.id.displayAddress);
        final View spinner = a.findViewById(R.id.progressAddress);
        GeocodingServer.answer("Mitre", "1250");
        // Moving the camera makes the activity geocode the new center, and the address is shown as
        // street then number, "Mitre 1250".
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-31.5, -68.5), 16f));
        settle();
        assertEquals("Mitre 1250", address.getText().toString());

        GeocodingServer.answer("Laprida", "80");
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-31.54, -68.53), 16f));
        final boolean[] moving = new boolean[1];
        // Posted right after the move, this runnable runs before the geocoding result arrives and
        // records the in-progress look: spinner shown, address gone.
        new Handler(Looper.getMainLooper()).post(() ->
                moving[0] = spinner.getVisibility() == View.VISIBLE && address.getVisibility() == View.GONE);
        settle();
        assertTrue(moving[0]);
        assertEquals("Laprida 80", address.getText().toString());
        assertEquals(View.VISIBLE, address.getVisibility());
        assertEquals(View.GONE, spinner.getVisibility());
        // The geocoder was asked about the camera's target, the point where the last move ended.
        assertEquals(new LatLng(-31.54, -68.53), GeocodingServer.sAsked);

        // The new-ride button hands RideActivity a RideModel extra holding the last geocoded
        // address and the camera target.
        a.findViewById(R.id.newRideButton).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(RideActivity.class.getName(), next.getComponent().getClassName());
        RideModel ride = (RideModel) next.getSerializableExtra("ride");
        assertEquals("Laprida 80", ride.getAddress());
        assertEquals(-31.54, ride.getLat(), 1e-9);
        assertEquals(-68.53, ride.getLng(), 1e-9);

        // The location updates asked for at creation end with the screen.
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        // Exactly one GPS request exists while the screen lives, and destroying the screen must
        // remove it.
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void gpsOffAsksFirst() {
        // GPS is switched off before the activity is built because the check runs during setup.
        gps(false);
        Host.signIn("Ana", "1122334455", null);
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Necesitamos que actives el GPS de tu dispositivo para ofrecerte un mejor servicio.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void activeRideDrivesTheSheet() {
        FirebaseUser ana = Host.signIn("Ana", "1122334455", null);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        ViewGroup sheetView = a.findViewById(R.id.bottom_sheet_main);
        BottomSheetBehavior<?> sheet = BottomSheetBehavior.from(sheetView);
        TextView state = a.findViewById(R.id.text_test);
        FloatingActionButton newRide = a.findViewById(R.id.newRideButton);
        View pickup = a.findViewById(R.id.pickupAddress);
        View mapContainer = (View) a.findViewById(R.id.map).getParent();
        // With no active ride the sheet starts hidden.
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());

        // state_id values 2, 3 and 4 map to texts[id - 2]. Each write replaces the user's
        // active_rides entry, and the screen reacts to the database's echo.
        String[] texts = {"En progreso...", "Solicitando...", "En camino..."};
        for (int id = 2; id <= 4; id++) {
            Map<String, Object> ride = new HashMap<>();
            ride.put("ride_id", 90L + id);
            ride.put("state_id", id);
            Host.tenant().child("active_rides").child(ana.getUid()).setValue(ride);
            settle();
            assertEquals(texts[id - 2], state.getText().toString());
            assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
            assertFalse(sheet.isHideable());
            assertEquals(View.GONE, newRide.getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.myLocationButton).getVisibility());
            assertEquals(View.GONE, pickup.getVisibility());
            // The map follows the sheet up by half its height.
            assertEquals((sheetView.getTop() - ((View) sheetView.getParent()).getHeight()) / 2,
                    mapContainer.getTranslationY(), 0.5f);
            // For example, with a 1000 px parent and the sheet's top at 600, the map moves by (600
            // - 1000) / 2 = -200, so upward.
            assertTrue(mapContainer.getTranslationY() < 0);
        }

        // The state text's parent is the sheet handle, and each click on it toggles between
        // collapsed and expanded.
        View handle = (View) state.getParent();
        handle.performClick();
        settle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        handle.performClick();
        settle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());

        // "Terminar viaje" writes state 6; its echo from the database resets the screen.
        sheetView.getChildAt(1).performClick();
        settle();
        assertEquals("", state.getText().toString());
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
        assertEquals(View.VISIBLE, newRide.getVisibility());
        assertEquals(View.VISIBLE, pickup.getVisibility());
        // Once the ride has ended, the map container's offset goes back to 0.
        assertEquals(0f, mapContainer.getTranslationY(), 0.5f);
    }

    @Test
    public void drawer() {
        Host.signIn("Ana", "1122334455", null);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        Menu menu = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
        // Six entries: the five actions tested below and sign-out.
        assertEquals(6, menu.size());
        int[] items = {R.id.nav_notification, R.id.nav_trips, R.id.nav_sugerencia};
        Class<?>[] screens = {NotificationsActivity.class, RideHistoryActivity.class, SuggestionActivity.class};
        for (int i = 0; i < items.length; i++) {
            // getNextStartedActivity consumes each intent, so every check sees only the screen
            // started by the item just performed.
            menu.performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        menu.performIdentifierAction(R.id.nav_compartir, 0);
        // Sharing wraps an ACTION_SEND intent in a chooser, and the shared text must contain the
        // store URL.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(a.getString(R.string.app_play_store_url)));
        menu.performIdentifierAction(R.id.nav_qualify, 0);
        // Rating opens the store URL itself as the intent's data.
        assertEquals(Uri.parse(a.getString(R.string.app_play_store_url)), shadowOf(a).getNextStartedActivity().getData());

        // Signing out redirects to sign-in and finishes this screen.
        menu.performIdentifierAction(R.id.nav_signout, 0);
        settle();
        assertEquals(SignInActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
