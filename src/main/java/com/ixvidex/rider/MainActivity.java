/*
 * Drives a rider's main screen: a styled map whose camera target is the pickup point, a navigation
 * drawer, and a bottom sheet that reflects the signed-in user's active ride. A Realtime Database
 * listener on tenants/<tenant>/active_rides/<uid> feeds updateUI, which switches the sheet and
 * buttons by state_id, while updateStateId writes a state back to that same node. Each time the
 * camera stops, its target is reverse-geocoded through FetchAddressTask, and the new-ride button
 * sends that address and target to RideActivity. onCreate must run its init steps in order, since
 * initProfile reads mUser and mNavigationView, which earlier steps set. The auth listener and the
 * GPS receiver live from onStart to onStop.
 */
package com.ixvidex.rider;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.florent37.viewtooltip.ViewTooltip;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.ixvidex.rider.client.NotificationsActivity;
import com.ixvidex.rider.client.R;
import com.ixvidex.rider.client.RideHistoryActivity;
import com.ixvidex.rider.client.SignInActivity;
import com.ixvidex.rider.client.SuggestionActivity;
import com.ixvidex.rider.client.managers.GPSManager;
import com.ixvidex.rider.client.utils.PrefsUtil;
import com.ixvidex.rider.client.utils.Shareable;
import com.ixvidex.rider.models.ActiveRideModel;
import com.ixvidex.rider.models.RideModel;
import com.ixvidex.rider.ui.MapRipple;
import com.ixvidex.rider.utils.FetchAddressTask;

/**
 * Implements the map, camera, drawer, GPS-status and address-lookup callbacks itself, so each of
 * them is wired up with "this" rather than with separate listener objects.
 */
public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        OnMapReadyCallback,
        GoogleMap.OnMapLoadedCallback,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveStartedListener,
        GPSManager.GpsStatusDetectorCallBack,
        FetchAddressTask.OnTaskCompleted{


    /**
     * Request code passed when RideActivity is launched; onActivityResult does not branch on it
     * and forwards every result to mGPSManager.
     */
    public static final int TRIP_REQUEST_CODE = 37;
    private static final String TAG = "MainActivity";
    private NavigationView mNavigationView;
    private DrawerLayout mDrawer;
    private Toolbar mToolbar;
    private FirebaseFunctions mFunctions;

    //Firebase instances
    private FirebaseAuth mAuth;
    private FirebaseUser mUser;
    /**
     * Root scoped to the tenant named by R.string.tenant; every ride read and write in this class
     * sits below it.
     */
    private DatabaseReference mDatabase;


    private PrefsUtil mPrefs;

    private GoogleMap mGoogleMap;
    private SupportMapFragment mMapFragment;

    private GPSManager mGPSManager;


    /**
     * Camera target at the last idle; null until the first onCameraIdle, and the new-ride button
     * checks for that.
     */
    private LatLng mLastCameraPosition;

    private TextView mDisplayAddress;
    private Marker mOriginMarker2;
    private Marker mDestinationMarker2;


    /**
     * Most recent fix, written both by the periodic location callback and by getLastLocation.
     */
    private Location mLastLocation;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;

    /**
     * One listener instance shared by addActiveRideListener and removeActiveRideListener, because
     * Firebase removes a listener only when given the same object it was added with.
     */
    private ValueEventListener mActiveRide;

    private Marker mOriginMarker;
    private Marker mDestinationMarker;

    /**
     * When true, onCameraIdle still records the camera target but skips the address lookup.
     */
    private boolean isTripInProgress = false;

    private FirebaseAuth.AuthStateListener mAuthListener;

    private FloatingActionButton mMyLocation;
    private FloatingActionButton mNewRide;
    private LinearLayout mBottomSheetMain;
    private BottomSheetBehavior mBottomSheetBehaviorMain;

    private LinearLayout mPickupAddress;
    private ProgressBar mProgressBarAddress;

    private ImageView mUserPhoto;
    private TextView mUserName;




    private TextView mTextTest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        initInstances();
        initFirebaseInstances();
        initFirebaseListeners();

        // initUI only requests the map asynchronously; the camera and load listeners attach later
        // in onMapReady, so no camera callback runs during onCreate.
        initUI();
        initProfile();
        initLocationTracking();
    }

    private void initInstances(){
        mGPSManager = new GPSManager(this);
        mPrefs = new PrefsUtil(this);
    }

    private void initFirebaseInstances(){
        mAuth = FirebaseAuth.getInstance();
        mUser = mAuth.getCurrentUser();

        // Builds with different R.string.tenant values read and write separate subtrees under
        // "tenants".
        mDatabase = FirebaseDatabase.getInstance().getReference()
                .child("tenants").child(getString(R.string.tenant));

        mFunctions = FirebaseFunctions.getInstance();

        mActiveRide = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A missing node, or one holding a bare value, has no children, so only a full
                // ride object reaches updateUI; a deleted ride just logs and leaves the UI in its
                // last state.
                if (dataSnapshot.hasChildren()) {
                    ActiveRideModel activeRide = dataSnapshot.getValue(ActiveRideModel.class);
                    Log.d(TAG, "onDataChange: "+ activeRide.getRide_id()+" "+activeRide.getState_id());
                    updateUI(activeRide);


                } else{
                    Log.d(TAG, "onDataChange: null" );
                }
            }

            // Cancellation, for example when read access is denied, is ignored, so the UI keeps
            // whatever state it last showed.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        // Without a user no ride listener is attached here; the auth listener, once registered in
        // onStart, sends the activity to sign-in.
        if(mUser!=null){ // user signed in
            addActiveRideListener(mUser.getUid());
        }

    }

    /**
     * Maps the ride's state_id to the screen. States 2, 3 and 4 each set their status text, pin
     * the sheet expanded and hide the new-ride, my-location and pickup controls; state 6 undoes
     * all of that and hides the sheet. Any other value changes nothing, so, say, state 5 leaves
     * the previous state's layout on screen.
     */
    private void updateUI(ActiveRideModel activeRide){

        switch(activeRide.getState_id()){

            case 2:
                mTextTest.setText("En progreso...");
                // Non-hideable first: that moves a hidden sheet to collapsed, and the expand that
                // follows wins, also when both wait for a pending layout.
                mBottomSheetBehaviorMain.setHideable(false);
                mBottomSheetBehaviorMain.setState(BottomSheetBehavior.STATE_EXPANDED);
                mNewRide.hide();
                mMyLocation.hide();
                mPickupAddress.setVisibility(View.GONE);
                break;
            case 3:
                mTextTest.setText("Solicitando...");
                mBottomSheetBehaviorMain.setHideable(false);
                mBottomSheetBehaviorMain.setState(BottomSheetBehavior.STATE_EXPANDED);
                mNewRide.hide();
                mMyLocation.hide();
                mPickupAddress.setVisibility(View.GONE);
                break;
            case 4:
                mTextTest.setText("En camino...");
                mBottomSheetBehaviorMain.setHideable(false);
                mBottomSheetBehaviorMain.setState(BottomSheetBehavior.STATE_EXPANDED);
                mNewRide.hide();
                mMyLocation.hide();
                mPickupAddress.setVisibility(View.GONE);
                break;
            // The order is reversed here: the sheet must become hideable before STATE_HIDDEN is
            // requested, because the behavior accepts the hidden state only while hideable.
            case 6:
                mTextTest.setText("");
                mNewRide.show();
                mMyLocation.show();
                mPickupAddress.setVisibility(View.VISIBLE);
                mBottomSheetBehaviorMain.setHideable(true);
                mBottomSheetBehaviorMain.setState(BottomSheetBehavior.STATE_HIDDEN);
                break;

        }
    }


    /**
     * Takes a View so it can serve as a click handler. It writes state 6, and the active-ride
     * listener then sees that value and runs the case-6 reset, so the screen changes through the
     * database rather than directly.
     */
    public void updateStateId(View v){

        updateState(6);

    }

    /**
     * Writes only the state_id child and leaves the rest of the ride node untouched; it
     * dereferences mUser, so it needs a signed-in user.
     */
    private void updateState(int state_id){
        //Update data
        mDatabase.child("active_rides")
                .child(mUser.getUid()).child("state_id").setValue(state_id);
    }

    /**
     * Firebase calls the listener once with the current value right after it is added, then again
     * on each change, so the UI catches up with a ride that already exists at start.
     */
    private void addActiveRideListener(String user_id){

        mDatabase.child("active_rides").child(user_id).addValueEventListener(mActiveRide);
    }

    /**
     * Must target the same path and listener object as addActiveRideListener; otherwise the old
     * listener stays attached.
     */
    private void removeActiveRideListener(String user_id){
        mDatabase.child("active_rides").child(user_id).removeEventListener(mActiveRide);
    }


    private void initFirebaseListeners(){
        // Firebase invokes this on registration as well as on each sign-in or sign-out, so
        // registering it in onStart also checks the current state every time the screen becomes
        // visible.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // The signed-out user's ride listener goes while its uid is still known.
                if (firebaseAuth.getCurrentUser() == null && mUser != null) {
                    removeActiveRideListener(mUser.getUid());
                }
                mUser = firebaseAuth.getCurrentUser();
                // finish removes this screen, so Back from sign-in does not return to a signed-out
                // map.
                if (mUser == null) {
                    // user auth state is changed - user is null
                    // launch login activity
                    startActivity(new Intent(MainActivity.this, SignInActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                }
            }
        };
    }


    private void initUI(){

        //DRAWER
        mDrawer = findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar's home icon; syncState sets that icon to match
        // whether the drawer is currently open or closed.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawer, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawer.addDrawerListener(toggle);
        toggle.syncState();

        mNavigationView = findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);

        //MAP
        mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // getMapAsync calls onMapReady later on the main thread; until then mGoogleMap stays null,
        // which setMapPadding and onCameraIdle check for.
        if (mMapFragment != null) {
            mMapFragment.getMapAsync(this);
        }

        mMyLocation = findViewById(R.id.myLocationButton);
        mNewRide = findViewById(R.id.newRideButton);

        mNewRide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The pickup is the shown address text plus the camera target. Both come from the
                // last onCameraIdle / onTaskCompleted pass, so there is none before the first.
                if (mLastCameraPosition == null) {
                    return;
                }
                // Only the pickup is filled in and the destination is left empty; the address is
                // whatever text the pickup bar holds at the moment of the tap.
                Intent intent = new Intent(MainActivity.this, RideActivity.class)
                        .putExtra("ride",
                                new RideModel(mDisplayAddress.getText().toString(),
                                "",
                                mLastCameraPosition.latitude,
                                mLastCameraPosition.longitude));
                // Started for a result with TRIP_REQUEST_CODE; the result arrives in
                // onActivityResult.
                startActivityForResult(intent,TRIP_REQUEST_CODE);

            }
        });

        mMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true asks getLastLocation to also animate the camera to the fix it finds.
                getLastLocation(true);}
        });

        mBottomSheetMain = findViewById(R.id.bottom_sheet_main);
        mBottomSheetBehaviorMain = BottomSheetBehavior.from(mBottomSheetMain);
        // Starts hidden; the sheet appears only when updateUI sees an active ride state.
        mBottomSheetBehaviorMain.setHideable(true);
        mBottomSheetBehaviorMain.setState(BottomSheetBehavior.STATE_HIDDEN);
        mBottomSheetBehaviorMain.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {


            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // Runs on every frame of a drag, so the map padding follows the sheet continuously
                // instead of jumping once the drag settles.
                setMapPadding(slideOffset,mBottomSheetMain.getHeight(),getResources()
                        .getDimension(R.dimen.bottom_status_bar_height));
            }
        });


        mPickupAddress = findViewById(R.id.pickupAddress);
        mDisplayAddress = findViewById(R.id.displayAddress);
        mProgressBarAddress = findViewById(R.id.progressAddress);

        mTextTest = findViewById(R.id.text_test);
    }

    private void initProfile(){
        View headerLayout = mNavigationView.getHeaderView(0);
        mUserName = headerLayout.findViewById(R.id.displayName);
        mUserPhoto = headerLayout.findViewById(R.id.displayPhoto);

        // A null display name shows as empty text rather than as the string "null".
        mUserName.setText(mUser.getDisplayName() != null ? mUser.getDisplayName() : "");

        // A profile photo is loaded and cropped to a circle; without one, a round letter badge is
        // drawn instead.
        if (mUser.getPhotoUrl() != null) {
            Glide.with(getApplicationContext())
                    .load(mUser.getPhotoUrl())
                    .apply(RequestOptions.circleCropTransform())
                    .into(mUserPhoto);
        } else {
            // The badge shows the first character of the display name in upper case, e.g. "ana"
            // gives "A"; a null or empty name falls back to "O".
            TextDrawable drawable = TextDrawable.builder()
                    .buildRound(mUser.getDisplayName() != null && !mUser.getDisplayName().isEmpty()
                            ? mUser.getDisplayName()
                            .substring(0,1).toUpperCase() : "O", Color.parseColor("#11A788"));

            mUserPhoto.setImageDrawable(drawable);
        }

    }

    /**
     * Shows a tooltip above the pickup bar that hides itself after 10 000 ms, i.e. 10 seconds.
     */
    private void initToolTips(){

        ViewTooltip
                .on(this, mPickupAddress)
                .autoHide(true,10000)
                .color(Color.WHITE)
                .textColor(Color.BLACK)
                .corner(20)
                .position(ViewTooltip.Position.TOP)
                .text("Mueve el mapa para ajustar tu ubicación")
                .show();
    }

    private void initLocationTracking(){
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Each batch of results is reduced to its latest fix, which onNewLocation stores; these
        // updates do not move the camera.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                onNewLocation(locationResult.getLastLocation());
            }
        };
        createLocationRequest();
        // Updates keep running while the activity is stopped but not yet destroyed.
        requestLocationUpdates();

    }

    private void onNewLocation(Location lastLocation) {
        mLastLocation = lastLocation;
    }

    private void createLocationRequest() {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(10000); //updates at 10 seconds interval
        mLocationRequest.setFastestInterval(5000); //fastest updates at 5 seconds
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }


    /**
     * Looper.myLooper() here is the main thread's looper because this runs from onCreate, so
     * callbacks arrive on the UI thread. Without location permission the client throws
     * SecurityException, which is logged and leaves no updates running.
     */
    private void requestLocationUpdates() {
        try {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback, Looper.myLooper());
        } catch (SecurityException e) {
            Log.e(TAG, "Lost location permission. Could not request updates. " + e);
        }
    }

    private void getLastLocation(final boolean centerLocation){

        // Returns quietly when neither fine nor coarse permission is granted, so the my-location
        // button does nothing until a permission exists.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        mFusedLocationClient.getLastLocation()
                .addOnCompleteListener(this, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {

                        // The result is null when the device has no cached fix yet; in that case
                        // nothing is stored and the camera stays put.
                        if (task.isSuccessful() && task.getResult() != null) {
                            mLastLocation = task.getResult();
                            if(centerLocation){
                                centerLocation(task.getResult());
                                Log.d(TAG, "getLastLocation:onComplete");
                            }
                        }
                    }
                });
    }

    /**
     * Keeps the user's zoom only when it lies strictly between 13 and 16; otherwise it snaps to
     * 16. For example, zoom 14.5 stays, while 12 or 18 becomes 16, and exactly 13 also becomes 16.
     */
    private void centerLocation(Location location){
        if(location!=null){
            float zoom = mGoogleMap.getCameraPosition().zoom;
            CameraPosition cameraPosition;
            if (!(zoom <= 13) && !(zoom >= 16)) {
                cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(location.getLatitude(),
                                location.getLongitude()))
                        .zoom(zoom)
                        .build();
            } else {
                cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(location.getLatitude(),
                                location.getLongitude()))
                        .zoom(16.0f)
                        .build();
            }
            // When the animation ends the map fires onCameraIdle, which records the new target and
            // looks up its address.
            mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                    cameraPosition));
        }
    }



    /**
     * Interpolates from half the status-bar height with the sheet down (offset 0) to half the
     * sheet height with it fully up (offset 1). With a 56 px bar and a 400 px sheet, offset 0
     * gives 28, offset 0.5 gives (200 + 28) / 2 = 114, and offset 1 gives 200. The int cast
     * truncates before the integer division by 2, and equal top and bottom padding keep the camera
     * target at the view's vertical middle.
     */
    private void setMapPadding(float slideOffset, int sheetHeight, float statusBarHeight) {
        int padding = (int) (slideOffset * sheetHeight +
                (statusBarHeight - slideOffset * statusBarHeight)) / 2;

        if (mGoogleMap != null) {
            mGoogleMap.setPadding(0, padding, 0, padding);
        }
    }




    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer shut does it leave the activity.
        if (mDrawer != null && mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        }else {
            super.onBackPressed();
        }
    }




    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Returning true marks the item as handled; nothing here closes the drawer, so it stays
        // open.
        switch (item.getItemId()) {

            case R.id.nav_notification:
                startActivity(new Intent(this, NotificationsActivity.class));
                break;
            case R.id.nav_trips:
                startActivity(new Intent(this, RideHistoryActivity.class));
                break;
            case R.id.nav_sugerencia:
                startActivity(new Intent(this, SuggestionActivity.class));
                break;
            case R.id.nav_compartir:
                shareAll();
                break;
            case R.id.nav_qualify:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getResources().getString(R.string.app_play_store_url))));
                break;

            case R.id.nav_signout:
                // Sign-out only clears the Firebase session; the auth listener reacts by detaching
                // the ride listener and opening the sign-in screen.
                signOut();
                break;

        }
        return true;
    }

    public void shareAll() {

        // The text uses the app name from the auth UI library's resources and the store link from
        // R.string.app_play_store_url.
        String message = "¿Probaste la nueva APP de *" +
                getResources().getString(com.firebase.ui.auth.R.string.app_name)  + "*?" +
                "\n\n ¡Descargala y disfrutá de sus beneficios!\n\n_¡Descargala ya!_\n\n" +
                "Android-> "+ getResources().getString(R.string.app_play_store_url);

        // One tenant value gets an extra line appended; every other tenant shares only the Android
        // link.
        if(getString(R.string.tenant).equals("remisoeste")){
            message +="\n\niOS-> https://apps.apple.com/app/id0000000000";
        }
        new Shareable.Builder(this)
                .message(message)
                .url("")
                .build()
                .share();

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Non-null once initFirebaseListeners has run in onCreate; removal in onStop keeps each
        // registration paired with a removal.
        if(mAuthListener!=null){
            mAuth.addAuthStateListener(mAuthListener);
        }


        // Registered here and unregistered in onStop; the pair must stay balanced, because
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        registerReceiver(mGpsSwitchStateReceiver, new
                IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mAuthListener!=null){
            mAuth.removeAuthStateListener(mAuthListener);
        }

        unregisterReceiver(mGpsSwitchStateReceiver);
    }

    private BroadcastReceiver mGpsSwitchStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A broadcast without an action is ignored rather than dereferenced.
            if (intent.getAction() == null) {
                return;
            }
            if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION))
            {
                // Only a change that leaves GPS off triggers checkGpsStatus; switching GPS on does
                // nothing here.
                if (!isGpsEnabled(MainActivity.this)) {
                    mGPSManager.checkGpsStatus();
                }
            }
        }
    };

    /**
     * Checks the GPS provider alone, so network-based location being on still yields false; a
     * missing LocationManager also yields false.
     */
    private boolean isGpsEnabled(Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return (locationManager!= null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }


    @Override
    public void onTaskCompleted(String address) {
        // Receives the result of the lookup started in onCameraIdle and swaps the spinner shown by
        // onCameraMoveStarted back to the address text.
        mDisplayAddress.setText(address);
        mDisplayAddress.setVisibility(View.VISIBLE);
        mProgressBarAddress.setVisibility(View.GONE);
    }

    @Override
    public void onCameraIdle() {
        if (mGoogleMap != null) {
            // Stored before the lookup, so the new-ride button uses this target even while the
            // address is still loading.
            mLastCameraPosition = mGoogleMap.getCameraPosition().target;

            if (!isTripInProgress) {

                // The provider string only labels this synthetic Location, which holds just the
                // camera's coordinates.
                Location centerPointLocation = new Location("camera_position");
                centerPointLocation.setLatitude(mLastCameraPosition.latitude);
                centerPointLocation.setLongitude(mLastCameraPosition.longitude);
                new FetchAddressTask(this, this).execute(centerPointLocation);

            }

            // Projects both markers to screen pixels. Each one that exists is shown only when its
            // x is past 100 px and past the map's middle; otherwise its counterpart is shown
            // instead. On a 1080 px wide map the cut is x > 540. A missing marker is projected
            // from (0, 0), but its branch is skipped.
            Projection projection = mGoogleMap.getProjection();
            try {
                LatLng originLatLng = mOriginMarker != null ? mOriginMarker.getPosition()
                        : new LatLng(0.0d, 0.0d);
                LatLng destinationLatLng = mDestinationMarker != null
                        ? mDestinationMarker.getPosition()
                        : new LatLng(0.0d, 0.0d);
                Point originPoint = projection.toScreenLocation(originLatLng);
                Point destinationPoint = projection.toScreenLocation(destinationLatLng);

                View mapView = mMapFragment.getView();
                float mapWidth = mapView != null ? mapView.getMeasuredWidth() : 0.0f;
                float mapHeight = mapView != null ? mapView.getMeasuredHeight() : 0.0f;
                if (mOriginMarker != null) {
                    if (originPoint.x > 100 && originPoint.x > mapWidth / 2.0f) {
                        mOriginMarker.setVisible(true);
                        mOriginMarker2.setVisible(false);
                    } else {
                        mOriginMarker.setVisible(false);
                        mOriginMarker2.setVisible(true);
                    }
                }
                
                if (mDestinationMarker != null) {
                    if (destinationPoint.x > 100 && destinationPoint.x > mapWidth / 2.0f) {
                        mDestinationMarker.setVisible(true);
                        mDestinationMarker2.setVisible(false);
                    } else {
                        mDestinationMarker.setVisible(false);
                        mDestinationMarker2.setVisible(true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Hides the address and shows the spinner for the duration of the move; onTaskCompleted
        // reverses this.
        mDisplayAddress.setVisibility(View.GONE);
        mProgressBarAddress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMapLoaded() {

        // With GPS off it defers to mGPSManager; otherwise it centers on the last known fix right
        // away.
        if (!mGPSManager.isGpsEnabled(this)) {
            mGPSManager.checkGpsStatus();
        } else {
            getLastLocation(true);
        }

        // The ripple is configured after construction and only then started, so the animation
        // begins with these settings.
        MapRipple mapRipple = new MapRipple(mGoogleMap, new LatLng(-31.53229, -68.53698), this);
        mapRipple.stopRippleMapAnimation();
        mapRipple.withNumberOfRipples(3);
        mapRipple.withDistance(200d);
        mapRipple.withStrokeWidth(0);
        mapRipple.withRippleDuration(3000);
        mapRipple.withFillColor(Color.parseColor("#4236DD"));
        mapRipple.startRippleMapAnimation();



    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Runs once the fragment's map is ready; everything that needs the map is set up from
        // here.
        mGoogleMap = googleMap;

        setDefaultMapSettings();
    }

    private void setDefaultMapSettings() {
        if (mGoogleMap != null) {
            try {
                // setMapStyle returns false when a style fails to parse, while a missing raw
                // resource throws NotFoundException; both cases only log, and the default style
                // stays.
                boolean success = mGoogleMap.setMapStyle(MapStyleOptions
                        .loadRawResourceStyle(this, R.raw.style_map_desaturated));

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

            // These listeners are registered before the permission check, so camera callbacks and
            // onMapLoaded run even without location permission.
            mGoogleMap.setOnMapLoadedCallback(this);
            mGoogleMap.setOnCameraIdleListener(this);
            mGoogleMap.setOnCameraMoveStartedListener(this);

            // setMyLocationEnabled throws SecurityException without a location permission, so it
            // is skipped in that case and the location dot stays off.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mGoogleMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onGpsSettingStatus(boolean isGPSEnable) {

        Log.d(TAG, "onGpsSettingStatus: "+isGPSEnable);
        if (isGPSEnable){
            getLastLocation(true);
        }

    }

    @Override
    public void onGpsAlertCanceledByUser() {
        Log.d(TAG, "onGpsAlertCanceledByUser: ");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mGPSManager.checkOnActivityResult(requestCode, resultCode);
    }

    private void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Public with a View parameter so it can be bound as a click handler; it opens the drawer only
     * when it is closed.
     */
    public void openDrawer(View v){
        if (mDrawer != null && !mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.openDrawer(GravityCompat.START);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Uses the current mUser; if sign-out has already cleared it, the auth listener has
        // already removed the ride listener.
        if(mUser!=null){ // user signed in
            removeActiveRideListener(mUser.getUid());
        }
        // Started in onCreate, so they end here.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);

    }

    /**
     * Toggles between collapsed and expanded: a collapsed sheet expands, and any other state, such
     * as expanded, hidden or mid-drag, collapses.
     */
    public void updateBSBState(View v){

        if(mBottomSheetBehaviorMain.getState() == BottomSheetBehavior.STATE_COLLAPSED){
            mBottomSheetBehaviorMain.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            mBottomSheetBehaviorMain.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }
}
