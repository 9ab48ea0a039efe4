/*
 * Tests the home map screen under Robolectric, with GeocodingServer shadowing reverse geocoding.
 * setUp gives every test the same start: a signed-in user, granted location permissions, GPS
 * switched on, empty remote config, an empty promo document, inline AsyncTask work and a sticky
 * connectivity broadcast. start() builds the screen and idles, and the other helpers inject a GPS
 * fix (fix), publish remote settings (publish), force a RecyclerView to create its rows (layOut)
 * or count visible text (count). The tests cover the drawer header and the street label, following
 * GPS fixes, the weak-GPS and GPS-off prompts, offline geocoding, saved places, stored remote
 * settings and the version-expiry branches, the service-area and input checks, notices and
 * disabled accounts, promos, and drawer navigation.
 */
package com.ixvidex.rider.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ixvidex.rider.ConversationsActivity;
import com.ixvidex.rider.GeocodingServer;
import com.ixvidex.rider.Host;
import com.ixvidex.rider.PaymentMethodActivity;
import com.ixvidex.rider.client.models.FemaleDriverModel;
import com.ixvidex.rider.client.models.GlobalNotificationModel;
import com.ixvidex.rider.client.models.PlaceModel;
import com.ixvidex.rider.client.utils.PrefsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocodingServer.class)
public class MapsActivityTest {

    /**
     * Exact texts the screen must show; count compares whole texts, so any wording change breaks
     * the assertions that use them.
     */
    private static final String WEAK_GPS = "Señal de GPS débil, por favor mueva el mapa hasta ubicar su posición.";
    private static final String GPS_OFF = "Necesitamos que actives el GPS de tu dispositivo para ofrecerte un mejor servicio.";
    /**
     * One day in milliseconds, 86,400,000; the L suffix keeps this and every expression built from
     * it in long, like the currentTimeMillis values it is added to.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Both are set again in setUp for each test.
     */
    private Application app;
    private FirebaseUser user;

    @Before
    public void setUp() {
        Host.reset();
        // Clears the scripted street and number; tests that need an address set their own before
        // start().
        GeocodingServer.answer(null, null);
        app = RuntimeEnvironment.getApplication();
        user = Host.signIn("Ana", "1122334455", "ana@example.com");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Empty remote config leaves the screen on its defaults, which versionBranches relies on.
        FirebaseRemoteConfig.publish(new HashMap<String, String>());
        // An empty promo document means no promo dialog opens at start, so versionBranches can
        // expect no dialog at all.
        FirebaseFirestore.getInstance().collection("tenants").document("samplefleet")
                .collection("promos").document("mobile").set(new HashMap<String, Object>());
        // The geocoding task's background part runs at once, so idling the main looper finishes it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The system keeps the connectivity broadcast sticky: a receiver gets it as it registers.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
    }

    @Test
    public void homeShowsProfileStreetOfTheCameraAndFollowsTheFix() {
        GeocodingServer.answer("Avenida Libertador", "1200");
        // The street label shows the scripted answer for the camera's first position, joined as
        // street plus number.
        MapsActivity activity = start();

        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Ana", ((TextView) header.findViewById(R.id.name)).getText().toString());
        // This account has no photo, so the header shows a TextDrawable; the drawer test gives a
        // photo URI and expects a BitmapDrawable instead.
        assertTrue(((ImageView) header.findViewById(R.id.image)).getDrawable() instanceof TextDrawable);
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("MapsActivity")) {
            // "tyle" matches both "Style" and "style", so no log line from this screen may mention
            // a map style in either case.
            assertFalse(log.msg, log.msg.contains("tyle"));
        }
        TextView street = activity.findViewById(R.id.street);
        assertEquals(View.VISIBLE, street.getVisibility());
        assertEquals("Avenida Libertador 1200", street.getText().toString());

        // A fix with 10 m accuracy moves the camera to it.
        fix(-31.54, -68.53, 10);
        GoogleMap map = Host.map(activity);
        assertEquals(-31.54, map.getCameraPosition().target.latitude, 1e-9);
        // After the camera is moved away, the location button must bring it back to the last fix,
        // -68.53.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-31.50, -68.50), 16));
        Host.idle();
        activity.findViewById(R.id.fabUbicacion).performClick();
        Host.idle();
        assertEquals(-68.53, map.getCameraPosition().target.longitude, 1e-9);

        // Two fixes with 350 m and 400 m accuracy must leave exactly one visible weak-GPS message,
        // not one per fix.
        fix(-31.55, -68.53, 350);
        fix(-31.56, -68.53, 400);
        assertEquals(1, count(activity.getWindow().getDecorView(), WEAK_GPS));

        // No active network plus a fresh connectivity broadcast puts the screen offline, so the
        // next camera move shows the no-connection text instead of an address.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-31.52, -68.52), 16));
        Host.idle();
        assertEquals(app.getString(R.string.sin_conexion), street.getText().toString());
    }

    @Test
    public void gpsOffAsksToSwitchItOnAndComingBackWithoutItShowsTheSnackbar() {
        // GPS is switched off before start, so the screen opens its prompt at once.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MapsActivity activity = start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // Returning from settings with GPS still off must show the GPS-off message once.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Host.idle();
        assertEquals(1, count(activity.getWindow().getDecorView(), GPS_OFF));
    }

    @Test
    public void savedPlacesOpenATripAndDeleteAfterAsking() {
        DatabaseReference places = Host.tenant().child("clientes_lugares").child(user.getUid());
        // Two places under the user's uid; "trabajo", written second with -3 as its last argument
        // against 0, is listed first.
        places.child("casa").setValue(new PlaceModel("Mitre", "100", "", -31.53, -68.52, 0));
        places.child("trabajo").setValue(new PlaceModel("Rivadavia", "50", "Portón", -31.54, -68.53, -3));
        Host.idle();
        MapsActivity activity = start();
        activity.findViewById(R.id.my_places).performClick();
        Host.idle();
        TextView saved = activity.findViewById(R.id.places_saved);
        assertEquals("2 lugares guardados", saved.getText().toString());
        // A RecyclerView creates its rows only once it is measured and laid out, which Robolectric
        // does not do here by itself.
        RecyclerView list = layOut(activity.findViewById(R.id.recyclerView));
        assertEquals("Rivadavia 50", ((TextView) list.getChildAt(0).findViewById(R.id.address)).getText().toString());

        // Tapping a row reopens that place as an existing trip: request code TRIP_REQUEST_CODE,
        // isNew false, its key, the place, customLocation false and a femaleDriver extra.
        list.getChildAt(0).performClick();
        ShadowActivity.IntentForResult trip = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TripActivity.class.getName(), trip.intent.getComponent().getClassName());
        assertEquals(MapsActivity.TRIP_REQUEST_CODE, trip.requestCode);
        assertFalse(trip.intent.getBooleanExtra("isNew", true));
        assertEquals("trabajo", trip.intent.getStringExtra("key"));
        assertEquals("Rivadavia", ((PlaceModel) trip.intent.getSerializableExtra("trip")).getAddress());
        assertFalse(trip.intent.getBooleanExtra("customLocation", true));
        assertTrue(trip.intent.hasExtra("femaleDriver"));

        // A removal the server refuses keeps the place and says so.
        FirebaseDatabase.denyWrites("tenants/samplefleet/clientes_lugares");
        try {
            list.getChildAt(1).findViewById(R.id.delete).performClick();
            Host.confirm();
            assertEquals(app.getString(R.string.error_profile_update), ShadowToast.getTextOfLatestToast());
        } finally {
            FirebaseDatabase.denyWrites();
        }
        // Lays the list out again before tapping, then deletes the second row ("casa"); the label
        // switches to the singular form for a count of 1.
        layOut(list).getChildAt(1).findViewById(R.id.delete).performClick();
        Host.confirm();
        assertEquals("1 lugar guardado", saved.getText().toString());
        assertEquals(1, layOut(list).getChildCount());
        assertEquals("Rivadavia 50", ((TextView) list.getChildAt(0).findViewById(R.id.address)).getText().toString());
    }

    @Test
    public void remoteSettingsAreStoredAndAnExpiredVersionShowsTheUpdateScreen() {
        // Expiry one day ago, a minimum version of 9999, 5 days to update and no driver block.
        long expiry = System.currentTimeMillis() - DAY;
        publish(expiry, 9999, 5, false);
        MapsActivity activity = start();
        PrefsUtil prefs = new PrefsUtil(app);
        assertEquals(expiry, prefs.getTimestampUpdate());
        // The 8 seconds come from the driver_app entry's location_report_seg_fastest, not from the
        // tenant's rider settings.
        assertEquals(8, prefs.getSeconds());
        assertEquals(9999, prefs.getVersionMin());
        assertEquals(5, prefs.getDaysToUpdate());
        assertFalse(prefs.getLockDriver());
        assertEquals(-31.38, Double.parseDouble(prefs.getString("map_area_top_right_lat")), 1e-9);
        assertEquals(-68.7, Double.parseDouble(prefs.getString("map_area_bottom_left_lng")), 1e-9);
        // An expired version hides the map and shows the update screen, whose second child opens
        // the store link.
        assertEquals(View.GONE, activity.findViewById(R.id.content_map).getVisibility());
        ViewGroup deprecated = activity.findViewById(R.id.content_version);
        assertEquals(View.VISIBLE, deprecated.getVisibility());

        deprecated.getChildAt(1).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app.getString(R.string.app_play_store_url), store.getDataString());
        // No app can open the store link.
        shadowOf(app).checkActivities(true);
        deprecated.getChildAt(1).performClick();
        assertEquals(app.getString(R.string.error_google_play), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionBranches() {
        // Fine: the defaults (min_version is this versionCode, expiry in 2100).
        MapsActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_map).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        // Near expiry: 2.5 days left are 2 whole days, fewer than 7.
        long expiry = System.currentTimeMillis() + 5 * DAY / 2;
        publish(expiry, 9999, 7, true);
        // A new screen is started so that it reads the newly published settings.
        activity = start();
        assertEquals(2, activity.getCountOfDays());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_map).getVisibility());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String date = new SimpleDateFormat("dd/MM/yyyy").format(expiry);
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains(date));
        // Confirming the warning opens the store link.
        Host.confirm();
        assertEquals(app.getString(R.string.app_play_store_url), shadowOf(activity).getNextStartedActivity().getDataString());

        // Expired: no days left.
        new PrefsUtil(app).updateTimestampUpdate(System.currentTimeMillis() - 1000);
        assertEquals(0, activity.getCountOfDays());
    }

    @Test
    public void serviceAreaEmojiFilterAndCoordinates() {
        MapsActivity activity = start();
        PrefsUtil prefs = new PrefsUtil(app);
        // Reads the stored top bound instead of restating it, so the edge checks follow whatever
        // area is published.
        double top = Double.parseDouble(prefs.getString("map_area_top_right_lat"));
        assertTrue(activity.isValidLatLng(-31.535741, -68.530262));
        assertFalse(activity.isValidLatLng(-32.0, -68.5));
        // The top bound itself is rejected while 0.001 below it is accepted; likewise -31.5651
        // falls outside at -68.42 while -31.5650 falls inside.
        assertFalse(activity.isValidLatLng(top, -68.5));
        assertTrue(activity.isValidLatLng(top - 0.001, -68.5));
        assertFalse(activity.isValidLatLng(-31.57, -68.42));
        assertFalse(activity.isValidLatLng(-31.5651, -68.42));
        assertTrue(activity.isValidLatLng(-31.5650, -68.42));

        assertEquals("", MapsActivity.EMOJI_FILTER.filter("bien \uD83D\uDE00", 0, 7, null, 0, 0).toString());
        assertNull(MapsActivity.EMOJI_FILTER.filter("bien", 0, 4, null, 0, 0));

        // The latitude and longitude ranges include their ends, ±90 and ±180, and reject anything
        // just past them.
        assertTrue(MapsActivity.coordinatesValid(90, 180));
        assertTrue(MapsActivity.coordinatesValid(-90, -180));
        assertFalse(MapsActivity.coordinatesValid(90.0001, 0));
        assertFalse(MapsActivity.coordinatesValid(0, -180.0001));
    }

    @Test
    public void globalNotificationThenDisabledAccountSignsOut() {
        // Both a pending global notice and a disabled-account flag exist before start, so the test
        // also fixes their order: notice first.
        new PrefsUtil(app).updateGlobalNotification(new GlobalNotificationModel(true, "Servicio en mantenimiento", "Aviso"));
        Host.tenant().child("clientes_moviles").child(user.getUid()).child("accountDisabled").setValue(true);
        Host.idle();
        MapsActivity activity = start();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(notice.getWindow().getDecorView()).contains("Servicio en mantenimiento"));
        Host.confirm();
        // Confirming the notice marks it as shown, so it is not shown again.
        assertFalse(new PrefsUtil(app).getGlobalNotification().isNotification());

        // The disabled-account dialog must be a different, showing dialog; confirming it signs
        // out, opens sign-in and finishes the screen.
        AlertDialog disabled = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(disabled != notice && disabled.isShowing());
        assertTrue(Host.texts(disabled.getWindow().getDecorView()).contains(app.getString(R.string.user_disable_title)));
        Host.confirm();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void promoWithAnImageShowsItsDialogAndItsFemaleDriverGoesWithTripRequests() {
        Map<String, Object> female = new HashMap<>();
        female.put("enabled", true);
        female.put("title", "Conductora");
        female.put("message", "Pedí una conductora");
        Map<String, Object> promo = new HashMap<>();
        // An android.resource URI to a bundled drawable lets the promo image load without network.
        promo.put("image", "android.resource://com.ixvidex.rider.client/" + R.drawable.icon_car);
        promo.put("femaleDriver", female);
        FirebaseFirestore.getInstance().collection("tenants").document("samplefleet")
                .collection("promos").document("mobile").set(promo);
        Host.idle();
        fix(-31.54, -68.53, 10);
        MapsActivity activity = start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.discount_image) != null);
        Host.confirm();

        // The trip button passes the promo's femaleDriver settings to TripActivity as a
        // serializable extra.
        activity.findViewById(R.id.fabViaje).performClick();
        Intent trip = shadowOf(activity).getNextStartedActivity();
        assertEquals(TripActivity.class.getName(), trip.getComponent().getClassName());
        FemaleDriverModel sent = (FemaleDriverModel) trip.getSerializableExtra("femaleDriver");
        assertTrue(sent.isEnabled());
        assertEquals("Conductora", sent.getTitle());
    }

    @Test
    public void drawerShowsThePhotoAndOpensScreensShareSheetAndStore() throws InterruptedException {
        FirebaseAuth.getInstance().signInWithProfile("Beto", "1122334455", null,
                "android.resource://com.ixvidex.rider.client/" + R.drawable.icon_car);
        MapsActivity activity = start();
        ImageView photo = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.image);
        // The drawer photo loads asynchronously, so the test sleeps and idles in turns, at most
        // 100 times 50 ms, 5 seconds in all, until a drawable appears.
        for (int i = 0; i < 100 && photo.getDrawable() == null; i++) {
            Thread.sleep(50);
            Host.idle();
        }
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        int[] items = {R.id.nav_trips, R.id.nav_notification, R.id.nav_chats, R.id.nav_payment_method, R.id.nav_sugerencia};
        Class<?>[] screens = {RideHistoryActivity.class, NotificationsActivity.class, ConversationsActivity.class,
                PaymentMethodActivity.class, SuggestionActivity.class};
        // Each menu item must start its screen, in the same order as the two arrays.
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        nav.getMenu().performIdentifierAction(R.id.nav_compartir, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share sheet wraps the text intent as EXTRA_INTENT; its text must end with the store
        // link and carry no iOS link.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("¿Probaste la nueva APP de *Rider*?"));
        assertTrue(text.endsWith("Android-> " + app.getString(R.string.app_play_store_url)));
        assertFalse(text.contains("iOS"));
        nav.getMenu().performIdentifierAction(R.id.nav_qualify, 0);
        assertEquals(app.getString(R.string.app_play_store_url), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private MapsActivity start() {
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class, new Intent(app, MapsActivity.class)).setup().get();
        Host.idle();
        return activity;
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A GPS fix a second after the last one, so the request's fastest interval lets it through. */
    private void fix(double lat, double lng, float accuracy) {
        // Advancing the main looper one second moves the clock, so the new fix is not dropped as
        // coming too soon after the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // Time and elapsed realtime are set to now so the fix counts as fresh.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        Host.idle();
    }

    private void publish(long expiry, long minVersion, int days, boolean blockDriver) {
        Map<String, String> values = new HashMap<>();
        // Two config keys: driver_app holds the fastest report interval, and the tenant key holds
        // the rider's version, update and area settings as JSON, built by concatenating the
        // arguments into the JSON text.
        values.put("driver_app", "{\"location_report_seg_fastest\":8}");
        values.put("samplefleet", "{\"rider\":{\"expiration_date_version\":" + expiry + ",\"min_version\":" + minVersion
                + ",\"days_to_update\":" + days + ",\"block_driver\":" + blockDriver
                + ",\"service_area\":\"~{o~D~mj`L~n}@~n}@\"}}");
        FirebaseRemoteConfig.publish(values);
    }

    private static RecyclerView layOut(RecyclerView list) {
        Host.idle();
        // Exact 1080 by 1200 specs give the list a fixed size, so it creates every row the tests
        // reach.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1200);
        return list;
    }

    /** How many shown text views under view say text. */
    private static int count(View view, String text) {
        int n = 0;
        // Returns at once for a view that is not visible, so nothing inside a hidden or gone
        // subtree is counted.
        if (view.getVisibility() != View.VISIBLE) return 0;
        // contentEquals compares by characters, so styled text with the same characters also
        // counts.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) n++;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) n += count(((ViewGroup) view).getChildAt(i), text);
        }
        return n;
    }
}
