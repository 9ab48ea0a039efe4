/*
 * Follows one ride live on a map. The ride id arrives as the "vid" extra, and a value listener on
 * viajes/<ride id>, attached in onStart and detached in onStop, drives everything else. When the
 * ride has a non-zero movil_id, the activity reads moviles/<vehicle id> once to fill the driver
 * card, then listens to that vehicle's estado child for position and bearing. Each position update
 * animates a car marker and recenters the camera. A ride node with no children brings up a dialog
 * that cannot be cancelled and closes the activity. onCreate has to run initInstances, initUI and
 * initListeners in that order before onStart uses mDatabase and mRideListener.
 */
package com.ixvidex.rider.client;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ixvidex.rider.client.models.Car;
import com.ixvidex.rider.client.models.EstadoModel;
import com.ixvidex.rider.client.models.Trip;
import com.ixvidex.rider.client.utils.PrefsUtil;

public class RealTimeMapActivity extends AppCompatActivity implements OnMapReadyCallback {

    private static final String TAG = "RealTimeMapActivity";

    /**
     * Maps a fraction in [0, 1] to a point between a and b, where 0 gives a and 1 gives b.
     */
    private interface LatLngInterpolator {
        LatLng interpolate(float fraction, LatLng a, LatLng b);

        class LinearFixed implements LatLngInterpolator {
            @Override
            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                // Latitude moves linearly. Longitude takes the short way across the antimeridian:
                // with a at 179 and b at -179, lngDelta is -358, which becomes +2, so fraction 0.5
                // gives 180 instead of 0.
                double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                double lngDelta = b.longitude - a.longitude;
                // Take the shortest path across the 180th meridian.
                if (Math.abs(lngDelta) > 180) {
                    lngDelta -= Math.signum(lngDelta) * 360;
                }
                double lng = lngDelta * fraction + a.longitude;
                return new LatLng(lat, lng);
            }
        }
    }

    private DatabaseReference mDatabase;

    /*Vistas de la interfaz*/
    private TextView mDriverName;
    private TextView mVehicleLicense;
    private TextView mVehicleModel;
    private TextView mVehicleDomain;
    /**
     * Driver card, made visible once the vehicle read succeeds. Its height is also used as the
     * map's bottom padding.
     */
    private CardView mVehicleProfileLayout = null;

    private PrefsUtil mPrefs;
    private String mRideId;
    /**
     * Vehicle currently followed. Ride updates use it to detach the old estado listener, and
     * onStop uses it to detach the current one.
     */
    private String mVehicleId;
    private Car mVehicle;
    /**
     * Created on the first position received, and only moved after that.
     */
    private Marker mVehicleMarker;
    private GoogleMap mGoogleMap;
    /**
     * Each listener is created once and reused, so every removeEventListener call matches the
     * instance that was added.
     */
    private ValueEventListener mRideListener, mVehicleListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_time_map);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initInstances();
        initUI();
        initListeners();

    }

    /**
     * Función que instancía todos los objetos.
     */
    private void initInstances() {
        /*Utilidades*/
        mPrefs = new PrefsUtil(this);
        // A null or empty ride id makes onStart show an error toast instead of listening.
        mRideId = getIntent().getStringExtra("vid");
        mDatabase = FirebaseDatabase.getInstance().getReference().child("tenants").child(getString(R.string.tenant));
    }

    /**
     * Función que instancía todas las vistas
     */
    private void initUI() {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        /*Mapa*/
        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (supportMapFragment != null) supportMapFragment.getMapAsync(this);

        /*Vehiculo*/
        mVehicleProfileLayout = findViewById(R.id.driverProfile);
        mDriverName = findViewById(R.id.driver_name);
        mVehicleLicense = findViewById(R.id.taxi_number);
        mVehicleModel = findViewById(R.id.car_model);
        mVehicleDomain = findViewById(R.id.car_patent);

    }

    /**
     * Función que inicializa los listeners
     */
    private void initListeners() {

        // A ride node with no children triggers the end-of-ride dialog. A ride whose movil_id is
        // 0, or one that maps to null, leaves the screen unchanged.
        mRideListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!snapshot.hasChildren()) {
                    showDialog();
                } else {
                    Trip trip = snapshot.getValue(Trip.class);
                    if (trip != null && trip.getMovil_id() != 0) {
                        // A ride given to another vehicle stops following the one it had.
                        if (mVehicleId != null) mDatabase.child("moviles").child(mVehicleId).child("estado").removeEventListener(mVehicleListener);
                        // The numeric id becomes the path key, so 42 turns into "42".
                        mVehicleId = String.valueOf(trip.getMovil_id());
                        updateUI(trip);
                        getDriver(mVehicleId);
                    }

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "onCancelled: mTripListener - " + databaseError.toString());
            }
        };

        mVehicleListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.hasChildren()) {

                    // If the mapping yields null, the location falls back to latitude 0, longitude
                    // 0 and bearing 0.
                    EstadoModel stateVehicle = snapshot.getValue(EstadoModel.class);

                    Location location = new Location("vehicle");
                    location.setLatitude(stateVehicle != null ? stateVehicle.getLat() : 0);
                    location.setLongitude(stateVehicle != null ? stateVehicle.getLng() : 0);
                    location.setBearing(stateVehicle != null ? stateVehicle.getB() : 0);

                    updateLocationTaxi(location);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "onCancelled: mCarListener - " + databaseError.toString());
            }
        };
    }

    /**
     * Función que actualiza la interfaz del usuario
     *
     * @param trip viaje al que se suscribe sus novedades
     */
    private void updateUI(Trip trip) {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.app_name));
            // Shows the client name, or an empty subtitle when it is null.
            getSupportActionBar().setSubtitle(String.format("%s", (trip.getClienteNombre() != null) ? trip.getClienteNombre() : ""));
        }
    }

    /**
     * Función que muestra un diálogo
     */
    private void showDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(RealTimeMapActivity.this);

        builder.setTitle("Viaje finalizado");
        // Back cannot dismiss the dialog; only ACEPTAR closes it, and that also finishes the
        // activity.
        builder.setCancelable(false);
        builder.setMessage(Html.fromHtml("El viaje <b>#" + mRideId + "</b> fue finalizado. \n\n" +
                "¡Muchas gracias por utilizar el seguimiento en tiempo real de " + getString(R.string.app_name) + "!"))
                .setPositiveButton("ACEPTAR", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        /*Finalizar proceso*/
                        finish();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Función que consulta el vehículo
     *
     * @param vehicleId id del vehículo
     */
    private void getDriver(String vehicleId) {
        // A single read with no lasting listener. It fills the card, using fixed fallback texts
        // when the mapping returns null, and shows an error toast when the vehicle node is empty.
        // The estado listener is attached using the field mVehicleId, which holds the latest
        // assigned vehicle when the read returns.
        mDatabase.child("moviles").child(vehicleId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChildren()) {

                    //Car
                    mVehicle = dataSnapshot.getValue(Car.class);

                    //Taxista
                    mDriverName.setText((mVehicle != null) ? mVehicle.getChoferNombre() : "Conductor");

                    //Taxi
                    mVehicleLicense.setText((mVehicle != null) ? mVehicle.getLicencia() : "Licencia");
                    mVehicleDomain.setText((mVehicle != null) ? mVehicle.getPatente() : "Dominio");
                    mVehicleModel.setText((mVehicle != null) ? mVehicle.getMarcaModelo() : "Modelo");

                    mVehicleProfileLayout.setVisibility(View.VISIBLE);

                    // Only while shown, and once: a read that ends after onStop attaches nothing,
                    // and a repeated ride update replaces the listener instead of adding another.
                    if (mVehicleListener != null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                        mDatabase.child("moviles").child(mVehicleId).child("estado").removeEventListener(mVehicleListener);
                        mDatabase.child("moviles").child(mVehicleId).child("estado").addValueEventListener(mVehicleListener);
                    }

                } else {
                    Toast.makeText(RealTimeMapActivity.this, getString(R.string.ocurri_un_error), Toast.LENGTH_LONG).show();
                }
            }

            // A failed read is ignored, so the card stays as it was.
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });

    }

    /**
     * Función que actualiza la ubicación del móvil
     *
     * @param location ubicación del móvil
     */
    private void updateLocationTaxi(Location location) {

        // A position that comes before the map is ready is skipped; the next one places the car.
        if (mGoogleMap == null) return;

        // The first position only places the marker. Each later one animates the marker and moves
        // the camera to zoom 16 on the new point.
        LatLng iconLatLng = new LatLng(location.getLatitude(), location.getLongitude());

        if (mVehicleMarker == null) {
            // The icon resource must be a bitmap drawable, or this cast throws.
            BitmapDrawable bitmapDraw = (BitmapDrawable) getResources().getDrawable(R.drawable.icon_car);
            Bitmap b = bitmapDraw.getBitmap();

            mVehicleMarker = mGoogleMap.addMarker(new MarkerOptions()
                    .position(iconLatLng)
                    .draggable(true)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(b)));
        } else {
            animateMarker(location, mVehicleMarker);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(iconLatLng);
            // A bounds built from one point has that point as its center, so the camera targets
            // the new vehicle position.
            LatLngBounds bounds = builder.build();

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(bounds.getCenter()).zoom(16).build();

            mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            // Bottom padding equal to the card's height shifts the map's usable area above the
            // card.
            mGoogleMap.setPadding(0, 0, 0, mVehicleProfileLayout.getHeight());
        }
    }

    /**
     * Starts from the marker's current position and rotation, so an update that arrives
     * mid-animation begins from wherever the marker is at that moment.
     */
    public void animateMarker(final Location destination, final Marker marker) {
        if (marker != null) {
            final LatLng startPosition = marker.getPosition();
            final LatLng endPosition = new LatLng(destination.getLatitude(), destination.getLongitude());
            final float startRotation = marker.getRotation();

            Log.d(TAG, "Seconds animation: " + mPrefs.getSeconds());

            final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.LinearFixed();

            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            // The duration is the stored seconds value times 850 ms, so 5 seconds gives a 4250 ms
            // animation.
            valueAnimator.setDuration(mPrefs.getSeconds() * 850L /*Magic number*/);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        float v = animation.getAnimatedFraction();
                        LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, endPosition);
                        marker.setPosition(newPosition);
                        marker.setRotation(computeRotation(v, startRotation, destination.getBearing()));
                    } catch (Exception ex) {
                        // Animation errors are ignored.
                    }
                }
            });

            valueAnimator.start();
        }
    }

    /**
     * Turns by the shorter way from start to end and returns an angle in [0, 360) when both inputs
     * are in that range. For example, start 350 and end 10 give a span of 20, so fraction 0.5
     * returns 0. Start 10 and end 350 give a span of -20, so fraction 0.5 also returns 0.
     */
    private static float computeRotation(float fraction, float start, float end) {
        float normalizeEnd = end - start; // rotate start to 0
        float normalizedEndAbs = (normalizeEnd + 360) % 360;

        float direction = (normalizedEndAbs > 180) ? -1 : 1; // -1 = anticlockwise, 1 = clockwise
        float rotation;
        if (direction > 0) {
            rotation = normalizedEndAbs;
        } else {
            rotation = normalizedEndAbs - 360;
        }

        float result = fraction * rotation + start;
        return (result + 360) % 360;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Until this runs mGoogleMap is null, and updateLocationTaxi drops every position it
        // receives.
        mGoogleMap = googleMap;
        setDefaultMapSettings();
    }

    /**
     * Function that sets the default map settings
     */
    private void setDefaultMapSettings() {
        if (mGoogleMap != null) {

            try {
                // A missing or unparsable style is only logged, and the map keeps its default
                // look.
                boolean success = mGoogleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.style_map_desaturated));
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
            mGoogleMap.setMyLocationEnabled(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Firebase delivers the ride's current value as soon as the listener is attached. The ride
        // listener then runs getDriver again, which brings back the estado listener that onStop
        // removed.
        if (mRideId != null && !mRideId.isEmpty() && mRideListener != null) {
            mDatabase.child("viajes").child(mRideId).addValueEventListener(mRideListener);
        } else {
            Toast.makeText(this, getString(R.string.ocurri_un_error), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Detaches the vehicle listener only inside the ride check, the same condition under which
        // onStart attached the ride listener.
        if (mRideId != null && !mRideId.isEmpty() && mRideListener != null) {
            mDatabase.child("viajes").child(mRideId).removeEventListener(mRideListener);

            if (mVehicleId != null && !mVehicleId.isEmpty() && mVehicleListener != null) {
                mDatabase.child("moviles").child(mVehicleId).child("estado").removeEventListener(mVehicleListener);
            }

        }

    }
}
