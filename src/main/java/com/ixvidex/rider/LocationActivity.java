/*
 * Lets the user pick a point by panning a map under a fixed centre pin, and returns that point
 * with its address. onCreate sets a starting centre from preferences and asks for the map.
 * onMapReady styles the map, registers the camera listeners and moves the camera there. Each
 * camera move hides the address and shows a spinner. Each idle stores the camera target in
 * mLastCameraPosition and starts a FetchAddressTask, whose result arrives in onTaskCompleted and
 * is stored in mAddress and shown. confirm packs those two fields into the result.
 */
package com.ixvidex.rider;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.ixvidex.rider.client.R;
import com.ixvidex.rider.client.utils.PrefsUtil;
import com.ixvidex.rider.models.RideModel;
import com.ixvidex.rider.utils.FetchAddressTask;

/**
 * RideActivity's picker: the pin stays at the centre of the map and the address of the camera
 * target is shown. Confirming returns RESULT_OK with "location" (a RideModel of that address and
 * point) and the "type" extra this screen was started with.
 */
public class LocationActivity extends BaseActivity implements OnMapReadyCallback,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveStartedListener,
        FetchAddressTask.OnTaskCompleted {

    private static final String TAG = LocationActivity.class.getSimpleName();

    private GoogleMap mGoogleMap;
    /**
     * The point that confirm returns; it holds the preference-based start until the first
     * onCameraIdle replaces it with the camera target.
     */
    private LatLng mLastCameraPosition;
    /**
     * Address from the latest completed lookup; still null if confirm runs before any lookup has
     * completed.
     */
    private String mAddress;

    private TextView mDisplayAddress;
    private ProgressBar mProgressBarAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Default centre until the camera reports its target.
        PrefsUtil prefs = new PrefsUtil(this);
        // Both values are stored as strings and parsed here; a stored value that is not a number
        // makes Double.valueOf throw NumberFormatException.
        mLastCameraPosition = new LatLng(Double.valueOf(prefs.getString("lat", "-31.535741")),
                Double.valueOf(prefs.getString("lng", "-68.530262")));

        mDisplayAddress = findViewById(R.id.displayAddress);
        mProgressBarAddress = findViewById(R.id.progressAddress);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        findViewById(R.id.confirm_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
    }

    private void confirm() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("location", new RideModel(mAddress, "",
                mLastCameraPosition.latitude, mLastCameraPosition.longitude));
        // The "type" extra is passed back unchanged, and is null if the caller sent none.
        returnIntent.putExtra("type", getIntent().getStringExtra("type"));
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        try {
            // setMapStyle returns false when the style JSON does not parse, and
            // loadRawResourceStyle throws NotFoundException when the resource is missing; in both
            // cases the map keeps its default style and setup continues.
            if (!mGoogleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.style_map_desaturated))) {
                Log.e(TAG, "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "Can't find style. Error: ", e);
        }
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        // The listeners are registered before the moveCamera below, so the idle event that ends
        // that move reaches onCameraIdle and starts the first address lookup.
        mGoogleMap.setOnCameraIdleListener(this);
        mGoogleMap.setOnCameraMoveStartedListener(this);
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLastCameraPosition, 16.0f));
    }

    @Override
    public void onCameraIdle() {
        mLastCameraPosition = mGoogleMap.getCameraPosition().target;

        Location centerPointLocation = new Location("camera_position");
        centerPointLocation.setLatitude(mLastCameraPosition.latitude);
        centerPointLocation.setLongitude(mLastCameraPosition.longitude);
        // Each idle starts a new lookup; the address text comes back only when onTaskCompleted
        // runs.
        new FetchAddressTask(this, this).execute(centerPointLocation);
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Runs for any move reason (gesture, animation or API call), so the old address stays
        // hidden until the next lookup completes.
        mDisplayAddress.setVisibility(View.GONE);
        mProgressBarAddress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTaskCompleted(String address) {
        mAddress = address;
        mDisplayAddress.setText(address);
        mDisplayAddress.setVisibility(View.VISIBLE);
        mProgressBarAddress.setVisibility(View.GONE);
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
