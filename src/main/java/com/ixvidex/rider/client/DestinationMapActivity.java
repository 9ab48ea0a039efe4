/*
 * Lets the user choose a destination by panning a map. Each time the camera settles, its center is
 * reverse geocoded on a background task and the street and number are shown as text. Device
 * location from the fused provider centers the map at start, on the center button and after an
 * out-of-area warning. Confirming checks the camera center against an area read from preferences.
 * If the check passes, the activity finishes with RESULT_OK and a PlaceModel extra named
 * "destination"; if not, a dialog sends the map back to the device location. A connectivity
 * receiver, active between onStart and onStop, sets the flag that the geocode result uses to
 * choose between the address and a no-connection message.
 */
package com.ixvidex.rider.client;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.ixvidex.rider.client.models.PlaceModel;
import com.ixvidex.rider.client.utils.ConnectivityStatus;
import com.ixvidex.rider.client.utils.PrefsUtil;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class DestinationMapActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener, View.OnClickListener {

    private static final String TAG = "DestinationMapActivity";

    public static final int DESTINATION_REQUEST_CODE = 56;
    /**
     * The point that is geocoded and returned on confirm. It starts from the "lat" and "lng"
     * preferences, then follows the device location in centerMap and the camera target in
     * onCameraIdle.
     */
    private LatLng mLastCameraPosition;

    private TextView mFloatingInfo;
    private LinearLayout mPinPickup;
    private ProgressBar mProgressBarPin;
    /**
     * Street and number from the last geocode; both are emptied when the lookup fails or finds
     * nothing.
     */
    private String mCurrentAddress = "";
    private String mCurrentNumeration = "";

    private GoogleMap mGoogleMap;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    private Location mLastLocation;
    private LocationRequest mLocationRequest;

    private PrefsUtil mPrefs;
    /**
     * Starts false and changes only in receiverConnectivity, so geocode results show the
     * no-connection text until a broadcast reports a connection.
     */
    private boolean isConnectedToInternet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_destination_map);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //Init instances and UI
        initInstances();
        // The first geocode comes from onMapReady's delayed task or from a camera-idle event. Both
        // run on the main thread after onCreate returns, so the default position set at the end of
        // this method is in place by then.
        initUI();
        // Starts a last-location fetch and high-accuracy updates that keep mLastLocation current
        // for centerMap.
        initLocationTracking();

        // Centro por defecto
        mLastCameraPosition = new LatLng(Double.valueOf(mPrefs.getString("lat", "-31.535741")), Double.valueOf(mPrefs.getString("lng", "-68.530262")));

    }

    private void initUI() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
        mFloatingInfo = findViewById(R.id.street);
        mPinPickup = findViewById(R.id.pinPickup);
        mProgressBarPin = findViewById(R.id.progressBarPin);
        findViewById(R.id.confirm_destination).setOnClickListener(this);
        findViewById(R.id.center_map).setOnClickListener(this);
    }

    private void initInstances() {
        mPrefs = new PrefsUtil(DestinationMapActivity.this);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    private void initLocationTracking() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // The callback only stores the newest fix; the map moves only when centerMap runs.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                onNewLocation(locationResult.getLastLocation());
            }
        };

        // The request and the callback must exist before requestLocationUpdates, which passes both
        // to the client.
        createLocationRequest();
        // false stores the result without moving the camera.
        getLastLocation(false);
        requestLocationUpdates();
    }

    public void onNewLocation(Location location) {
        mLastLocation = location;
    }

    private void createLocationRequest() {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    // Recuperar ultima ubicación
    private void getLastLocation(final boolean center) {
        // The result arrives later on the main thread, and the listener is tied to this activity's
        // lifecycle. Centering therefore happens only once a non-null fix arrives; a failure or an
        // empty result is only logged.
        mFusedLocationClient.getLastLocation()
                .addOnCompleteListener(this, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(Task<Location> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            mLastLocation = task.getResult();
                            if (center)
                                centerMap();
                        } else {
                            Log.w(TAG, "getLastLocation:exception", task.getException());
                        }
                    }
                });
    }

    public void requestLocationUpdates() {
        Log.i(TAG, "Requesting location updates");

        try {
            // This runs from onCreate, so Looper.myLooper() is the main looper and the callback
            // runs on the UI thread. A missing location permission lands in the catch, which
            // leaves mLastLocation to the last-known fetch.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback, Looper.myLooper());
        } catch (SecurityException e) {
            Log.e(TAG, "Lost location permission. Could not request updates. " + e);
        }
    }

    // Centrar el mapa en la ubicación actual
    private void centerMap() {
        // Si tenemos la posición actual
        if (mLastLocation != null) {
            // Zoom 16 is used each time the map is centered on the device.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()))
                    .zoom(16)
                    .build();
            // The position is still recorded and geocoded when the map is not ready yet.
            if (mGoogleMap != null)
                mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            // The position is set here, without waiting for onCameraIdle, so the geocode below
            // uses the new point at once. The animation then ends in onCameraIdle, which geocodes
            // a second time.
            mLastCameraPosition = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            new GeocodeAsyncTask().execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm_destination:
                // Uses the camera center from the last idle event or centering. The address fields
                // hold whatever the last finished geocode left there, possibly empty strings.
                if (isValidLatLng(mLastCameraPosition.latitude, mLastCameraPosition.longitude)) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("destination", new PlaceModel(mCurrentAddress, mCurrentNumeration, "", mLastCameraPosition.latitude, mLastCameraPosition.longitude, 0));
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                } else {
                    dialogRegion();
                }
                break;
            case R.id.center_map:
                // The direct centerMap call uses the stored fix; getLastLocation(true) centers
                // again once a fresh fix arrives.
                getLastLocation(true);
                centerMap();
                break;
        }
    }

    private void dialogRegion() {
        // The dialog is not cancelable, so OK is the only way out, and it moves the map back to
        // the device location.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Fuera de rango");
        builder.setCancelable(false);
        builder.setMessage("No contamos con móviles en esta ubicación");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getLastLocation(true);
                centerMap();
            }
        });
        builder.show();
    }

    // Cuando la cámara está inmóvil actualizo la dirección
    @Override
    public void onCameraIdle() {
        if (mGoogleMap != null) {
            // Fires after gestures and after the animations started by centerMap alike.
            mLastCameraPosition = mGoogleMap.getCameraPosition().target;
            new GeocodeAsyncTask().execute();
        }
    }

    // Cuando el usuario mueve la cámara, saco el texto y ponemos el spinner
    @Override
    public void onCameraMoveStarted(int reason) {
        // Only user gestures hide the text here; programmatic moves such as centerMap leave it
        // shown until GeocodeAsyncTask starts.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            mFloatingInfo.setVisibility(View.GONE);
            mProgressBarPin.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        setDefaultMapSettings();

        // Le damos un tiempo para que recupere la última ubicación
        new android.os.Handler().postDelayed(
                new Runnable() {
                    // The 750 ms delay gives the last-location fetch started in onCreate time to
                    // finish. If it has not finished, centerMap does nothing and
                    // getLastLocation(true) centers the map later.
                    public void run() {
                        getLastLocation(true);
                        centerMap();
                    }
                },
                750);
    }

    private void setDefaultMapSettings() {
        if (mGoogleMap != null) {
            try {
                boolean success = mGoogleMap.setMapStyle(
                        MapStyleOptions.loadRawResourceStyle(
                                this, R.raw.style_map_desaturated));
                // A style that fails to parse, or a missing raw resource, is only logged and
                // leaves the default style.
                if (!success) {
                    Log.e(TAG, "Style parsing failed.");
                }
            } catch (Resources.NotFoundException e) {
                Log.e(TAG, "Can't find style. Error: ", e);
            }
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mGoogleMap.getUiSettings().setCompassEnabled(false);
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
            mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
            mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
            // These two listeners drive the geocoding flow: gestures show the spinner, and idle
            // triggers the lookup.
            mGoogleMap.setOnCameraIdleListener(this);
            mGoogleMap.setOnCameraMoveStartedListener(this);
            // Needs location permission to have been granted, otherwise it throws
            // SecurityException.
            mGoogleMap.setMyLocationEnabled(true);
        }
    }

    // Geocoding para mostrar la dirección del lugar donde se encuentra el centro del mapa
    private class GeocodeAsyncTask extends AsyncTask<Void, Void, Address> {

        /**
         * Set on failure and used only in the log line.
         */
        String errorMessage = "";

        @Override
        protected void onPreExecute() {
            // Oculto el campo de texto y pongo el spinner de carga
            mFloatingInfo.setVisibility(View.GONE);
            mProgressBarPin.setVisibility(View.VISIBLE);
        }

        @Override
        protected Address doInBackground(Void... none) {
            // mLastCameraPosition is read when the task runs, not when execute is called. execute
            // runs tasks one at a time, so results are applied in the order the tasks were
            // started.
            Geocoder geocoder = new Geocoder(DestinationMapActivity.this, Locale.getDefault());
            List<Address> addresses = null;

            // The round trip through a string gives back the same double.
            double lati = Double.parseDouble(String.valueOf(mLastCameraPosition.latitude));
            double longi = Double.parseDouble(String.valueOf(mLastCameraPosition.longitude));

            try {
                addresses = geocoder.getFromLocation(
                        lati,
                        longi,
                        // 1 porque quiero una sola dirección
                        1);
            } catch (IOException ioException) {
                // Catch network or other I/O problems.
                errorMessage = "Servicio no disponible";
                // Clearing the fields means a confirm after a failed lookup carries no earlier
                // address.
                mCurrentNumeration = "";
                mCurrentAddress = "";
                Log.d(TAG, errorMessage + " - " + ioException.getMessage());
            } catch (IllegalArgumentException illegalArgumentException) {
                // Catch invalid latitude or longitude values.
                errorMessage = "Latitud o Longitud no válida";
                mCurrentNumeration = "";
                mCurrentAddress = "";
                Log.d(TAG, errorMessage + " - " + illegalArgumentException.toString());
            }

            // Handle case where no address was found.
            if (addresses == null || addresses.size() <= 0) {
                return null;
            } else {
                return addresses.get(0);
            }
        }

        @Override
        protected void onPostExecute(Address address) {
            // When offline, the no-connection text replaces any result, and the fields keep what
            // doInBackground left.
            if (!isConnectedToInternet) {
                mFloatingInfo.setVisibility(View.VISIBLE);
                mProgressBarPin.setVisibility(View.GONE);
                mFloatingInfo.setText(R.string.sin_conexion);
            } else {
                if (address != null) {
                    mFloatingInfo.setVisibility(View.VISIBLE);
                    mProgressBarPin.setVisibility(View.GONE);

                    mCurrentAddress = address.getThoroughfare();
                    mCurrentNumeration = address.getFeatureName();
                    // Example: street "Main" with feature "Main" shows "Main", while "Main" with
                    // "120" shows "Main 120".
                    if (mCurrentAddress != null && mCurrentNumeration != null) {
                        if (mCurrentAddress.equals(mCurrentNumeration))
                            mFloatingInfo.setText(mCurrentAddress);
                        else
                            mFloatingInfo.setText(String.format("%s %s", mCurrentAddress, mCurrentNumeration));
                    } else {
                        // When either part is missing, the spinner stays and the text is hidden,
                        // but the fields keep these values, so a confirm still returns them.
                        mFloatingInfo.setVisibility(View.GONE);
                        mProgressBarPin.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No address here: the spinner goes and the fields are cleared, so a confirm
                    // returns no earlier address with these coordinates.
                    mProgressBarPin.setVisibility(View.GONE);
                    mCurrentAddress = "";
                    mCurrentNumeration = "";
                }
            }
        }
    }

    /**
     * Registering the Receiver for connectivity changes
     */
    private void registerInternetCheckReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Both actions lead to the same connectivity check in receiverConnectivity.
        registerReceiver(receiverConnectivity, intentFilter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop keeps each registration paired with
        // one removal.
        registerInternetCheckReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiverConnectivity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The updates were requested in onCreate.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    private BroadcastReceiver receiverConnectivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The check relies on ConnectivityStatus alone; the intent's contents are not read.
            if (!ConnectivityStatus.isConnected(getApplicationContext())) {
                isConnectedToInternet = false;
                Log.d(TAG, "Sin internet");
            } else {
                isConnectedToInternet = true;
                Log.d(TAG, "Con internet");
            }
        }
    };

    public boolean isValidLatLng(double lat, double lng) {
        // The bounds come from preferences, and the defaults span almost the whole globe. Every
        // outer comparison is strict, so a point on an edge fails. A point also fails if it lies
        // inside the fixed excluded rectangle, edges included. Example with the default bounds:
        // lat -31.57, lng -68.42 is inside the outer area, but none of the four hole tests holds,
        // so the result is false. -31.57 is neither above -31.5651 nor below -31.5776, and -68.42
        // is neither above -68.4163 nor below -68.4309.
        LatLng swBound = new LatLng(Double.valueOf(mPrefs.getString("map_area_bottom_left_lat", "-89")), Double.valueOf(mPrefs.getString("map_area_bottom_left_lng", "-179")));
        LatLng neBound = new LatLng(Double.valueOf(mPrefs.getString("map_area_top_right_lat", "89")), Double.valueOf(mPrefs.getString("map_area_top_right_lng", "179")));
        LatLng POI = new LatLng(lat, lng);
        Log.d(TAG, "isValidLatLng: compare " + POI.toString());
        Log.d(TAG, "isValidLatLng: bottom " + swBound.toString());
        Log.d(TAG, "isValidLatLng: top " + neBound.toString());

        // Zona excluida dentro del área válida
        LatLng swBoundHole = new LatLng(-31.5776, -68.4309);
        LatLng neBoundHole = new LatLng(-31.5651, -68.4163);

        return (lat < neBound.latitude &&
                lat > swBound.latitude &&
                lng < neBound.longitude &&
                lng > swBound.longitude) &&
                (lat > neBoundHole.latitude || lng > neBoundHole.longitude ||
                        lat < swBoundHole.latitude || lng < swBoundHole.longitude
                );
    }

    public boolean isValidLatLngSanJuan(double lat, double lng) {

        // Accepts a fixed box from -33 to -30 latitude and from -70 to -67 longitude, edges
        // included; for example, (-31.5, -68.5) passes and (-29.9, -68.5) fails.
        if (lat > -30 || lat < -33 || lng > -67 || lng < -70)
            return false;

        return true;
    }

}
