/*
 * Shows one ride's history: a marker at the pickup point and a timeline of its stages. onCreate
 * requests the map, then takes the ride from the intent or starts a one-time database read for it.
 * Either path ends in showRide, which builds the timeline rows and calls showPickup. The map and
 * the ride can arrive in either order, so onMapReady and showRide both call showPickup, which
 * draws only when both fields are set. A failed or empty read shows an error toast and leaves the
 * screen empty.
 */
package com.ixvidex.rider.client;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ixvidex.rider.client.models.HistoryModel;
import com.ixvidex.rider.client.timeline.TimelineRow;
import com.ixvidex.rider.client.timeline.TimelineViewAdapter;
import com.ixvidex.rider.client.ui.BottomSheetListView;

import java.util.ArrayList;
import java.util.Date;

/**
 * One ride: the pickup marker on the map and, in the bottom sheet, a timeline of the times the
 * ride has. The ride comes in the "ride" extra, or, when only "viaje_id" is given, is read once
 * from tenants/<tenant>/clientes_historial/<uid>/<viaje_id>.
 */
public class RideDetailsActivity extends BaseActivity implements OnMapReadyCallback {

    private static final String TAG = RideDetailsActivity.class.getSimpleName();

    private GoogleMap mGoogleMap;
    private HistoryModel mRide;
    /**
     * List in the bottom sheet that shows the timeline rows; it stays empty until showRide sets
     * its adapter.
     */
    private BottomSheetListView mTimeline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mTimeline = findViewById(R.id.timeline);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        // A ride in the "ride" extra takes precedence and skips the database; with neither extra,
        // nothing is shown.
        mRide = (HistoryModel) getIntent().getSerializableExtra("ride");
        String rideId = getIntent().getStringExtra("viaje_id");

        if (mRide != null) {
            showRide();
        } else if (rideId != null) {
            loadRide(rideId);
        }
    }

    private void loadRide(String rideId) {
        // A single read, not a live listener, so later changes to the ride in the database are not
        // shown.
        FirebaseDatabase.getInstance().getReference()
                .child("tenants")
                .child(getString(R.string.tenant))
                .child("clientes_historial")
                .child(getUid())
                .child(rideId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // getValue returns null when the node does not exist, as for an unknown
                        // id, and that case is reported as an error.
                        mRide = dataSnapshot.getValue(HistoryModel.class);
                        if (mRide != null) {
                            showRide();
                        } else {
                            Toast.makeText(RideDetailsActivity.this, getString(R.string.ocurri_un_error), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Log.w(TAG, "loadRide:onCancelled " + databaseError.getMessage());
                        Toast.makeText(RideDetailsActivity.this, getString(R.string.ocurri_un_error), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * One row for each time the ride has: created, accepted (with driver and car), occupied and
     * finished.
     */
    private void showRide() {
        // Rows keep a fixed order (created, accepted, occupied, finished), and a stage with no
        // time is left out; for example, a ride with only the created and accepted times gets two
        // rows.
        ArrayList<TimelineRow> rows = new ArrayList<>();

        if (mRide.getFechaHoraCreado() != null) {
            rows.add(newRow(mRide.getFechaHoraCreado(), getString(R.string.timeline_created),
                    mRide.getDomicilioCalleNombre()));
        }
        if (mRide.getFechaHoraAceptado() != null) {
            // The format string receives three values: driver name, car model and plate.
            rows.add(newRow(mRide.getFechaHoraAceptado(), getString(R.string.timeline_accepted),
                    String.format(getString(R.string.timeline_driver_car), mRide.getChoferNombre(),
                            mRide.getMovilModelo(), mRide.getMovilPatente())));
        }
        if (mRide.getFechaHoraOcupado() != null) {
            rows.add(newRow(mRide.getFechaHoraOcupado(), getString(R.string.timeline_occupied), null));
        }
        if (mRide.getFechaHoraFinalizado() != null) {
            rows.add(newRow(mRide.getFechaHoraFinalizado(), getString(R.string.timeline_finished), null));
        }

        mTimeline.setAdapter(new TimelineViewAdapter(this, R.layout.item_timeline_row, rows));

        // The map may not be ready yet; showPickup then does nothing, and onMapReady draws the
        // marker later.
        showPickup();
    }

    /**
     * The adapter takes the time in seconds.
     */
    private TimelineRow newRow(Date date, String title, String description) {
        // getTime() gives milliseconds and integer division truncates, so 90,999 ms becomes 90 s.
        TimelineRow row = new TimelineRow(date.getTime() / 1000L, title, description);
        row.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
        row.setBellowLineColor(ContextCompat.getColor(this, R.color.colorAccent));
        return row;
    }

    /**
     * Runs once both the map and the ride are there, whichever comes last.
     */
    private void showPickup() {
        // Whichever of the two calls comes second finds both fields set and draws; the first
        // returns without effect. After a failed read mRide stays null and no marker is drawn.
        if (mGoogleMap != null && mRide != null) {
            LatLng pickup = new LatLng(mRide.getDomicilioLat(), mRide.getDomicilioLng());
            mGoogleMap.addMarker(new MarkerOptions().position(pickup).title(mRide.getDomicilioCalleNombre()));
            // Zoom 15 centres on the pickup, and moveCamera jumps there without animation.
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pickup, 15.0f));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // Hides the map toolbar, the buttons Google Maps shows after a marker is tapped.
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        showPickup();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
