/*
 * Runs the rider's main map screen, which shows the user's position under a pickup pin and lets
 * the rider request a ride from that pin or from a saved place. It then follows the ride through a
 * persistent Realtime Database listener on viajes/{tripId}, whose estado_id value updateView turns
 * into one of several panel layouts. The trip id is kept in PrefsUtil, and the listener-removal
 * helpers read it from there, so the id must be cleared only after the listener is detached. Once
 * a car is assigned, a second listener on moviles/{carId}/estado moves a car marker and refreshes
 * the arrival estimate. onStart and onStop pair up location updates, EventBus, two broadcast
 * receivers, the places adapter and the auth listener, while cancelling and finishing a ride go
 * through callable functions that share one retry counter.
 */
package com.ixvidex.rider.client;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.github.florent37.viewtooltip.ViewTooltip;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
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
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.ui.IconGenerator;
import com.tapadoo.alerter.Alerter;
import com.ixvidex.rider.ConversationsActivity;
import com.ixvidex.rider.MessagesActivity;
import com.ixvidex.rider.PaymentMethodActivity;
import com.ixvidex.rider.client.events.ArrivalNotificationEvent;
import com.ixvidex.rider.client.events.DriverNotificationEvent;
import com.ixvidex.rider.client.events.NotificationEvent;
import com.ixvidex.rider.client.events.ReservationEvent;
import com.ixvidex.rider.client.managers.GPSManager;
import com.ixvidex.rider.client.models.Car;
import com.ixvidex.rider.client.models.DriverNotificationModel;
import com.ixvidex.rider.client.models.EstadoModel;
import com.ixvidex.rider.client.models.GlobalNotificationModel;
import com.ixvidex.rider.client.models.PlaceModel;
import com.ixvidex.rider.client.models.PromoModel;
import com.ixvidex.rider.client.models.StarsModel;
import com.ixvidex.rider.client.models.Trip;
import com.ixvidex.rider.client.utils.ConnectivityStatus;
import com.ixvidex.rider.client.utils.ConstantsUtil;
import com.ixvidex.rider.client.utils.PrefsUtil;
import com.ixvidex.rider.client.utils.Shareable;
import com.ixvidex.rider.client.viewholders.PlacesViewHolder;
import com.ixvidex.rider.models.MessageModel;
import com.ixvidex.rider.ui.RippleMaps;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the listener for drawer item clicks, map readiness, GPS status results,
 * camera idle and camera-move-start events and button clicks, so all of these callbacks read and
 * write the same fields declared below.
 */
public class MapsActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener,
        OnMapReadyCallback, GPSManager.GpsStatusDetectorCallBack, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener,
        View.OnClickListener{

    private static final String TAG = "MapsActivity";
    /**
     * Request code for TripActivity. onActivityResult matches on it to pick up the id of a newly
     * created trip, both for the pin flow and for saved places.
     */
    public static final int TRIP_REQUEST_CODE = 37;
    private PrefsUtil mPrefs;
    private DatabaseReference mDatabase;
    private FirebaseUser mUser;
    private FirebaseAnalytics mFirebaseAnalytics;
    private GoogleMap mGoogleMap;
    private Toolbar toolbar;
    private FusedLocationProviderClient mFusedLocationClient;
    private NavigationView mNavigationView;
    private Button mCalificar, mOmitirCalificar;
    private TextView  mNameDriver, mStarsDriver, mLicenseDriver, mNameDriverProgress, mStarsDriverProgress, mLicenseDriverProgress,
            mTimeArrival, mModelCar, mModelCarProgress, mPrice, mPriceDiscount, mPoins, mSearch, mPatentCar ,mPatentCarProgress, mPlacesSaved, mFloatingInfo;
    private ImageView mChevron, mSearchCar, mStarsDriverIcon, mStarsDriverIconProgress;
    private LinearLayout mPinPickup, mTaxiArrival, mTaxiArrived, mPriceLayout, mDiscountLayout, mPointsLayout, mContainerDeprecated;
    private RippleMaps mRipple;
    private FloatingActionButton mNewTrip, mMyLocation, mCancelTrip, mFinalizeTrip;
    private CardView mContainerCarProfile, mContainerQualify, mContainerTripInProgress, mContainerPlaces;
    private RatingBar mRatingBar;
    private CheckBox mLockDriver;
    private EditText mFeedback;
    private RelativeLayout mContainerMap, mPlacesContainer;
    /**
     * isConnectedToInternet stays false until receiverConnectivity reports a connection, and every
     * trip action checks it first. isTripInProgress is set by the view methods and, while true,
     * stops camera moves and centerMap from reverse-geocoding.
     */
    private boolean isConnectedToInternet = false, isTripInProgress;
    /**
     * Driver and car record loaded by getChofer once the trip names a car. It stays null before
     * that, and the send_message click checks for that.
     */
    private Car mCurrentCar;
    private ProgressBar mProgressBar, mProgressBarPin;
    private Location mLastLocation;
    private LocationRequest mLocationRequest;
    /**
     * mLastCameraPosition is the pickup point the rider is choosing: the camera target after each
     * idle, or the user's position after centerMap, seeded from prefs in onCreate.
     * mCurrentTripLocation is the pickup coordinate read from the trip record, and it anchors both
     * the passenger marker and the camera bounds while a car approaches.
     */
    private LatLng mLastCameraPosition, mCurrentTripLocation;
    private FirebaseRemoteConfig  mFirebaseRemoteConfig;
    private FirebaseFirestore mFirestore;
    private FirebaseAuth mAuth;
    private PromoModel mPromoMobile;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private FirebaseFunctions mFunctions;
    private GPSManager mGpsStatusDetector;
    private LocationCallback mLocationCallback;
    private FirebaseRecyclerAdapter mAdapter;
    /**
     * Zoom used while following the car. formatNumber recomputes it from the car-to-pickup
     * distance before each camera move in updateLocationTaxi.
     */
    private int mZoom = 16;
    /**
     * Street and house number from the last reverse geocode. They become the address of the
     * PlaceModel sent to TripActivity, and are reset to empty on geocoder errors or an empty
     * result.
     */
    private String mCurrentAddress,  mCurrentNumeration = "", mCarId;
    /**
     * Counts failed callable attempts for both tripCancel and tripFinalizar. It goes from 0 to 3
     * across retries and is reset on success or after the last failure.
     */
    private int countRetryCall = 0;
    /**
     * True while mCarListener is not attached. The car-profile and in-progress views attach the
     * listener only when this is true and then flip it, so one listener is attached per car id.
     * removeCarListener and the cancelled-trip branch set it back.
     */
    private boolean addListener = true;
    /**
     * Becomes true once a trip request starts or the tip chain completes. Each tooltip step in
     * viewTips checks it, so setting it stops any remaining tips.
     */
    private boolean isViewTips = false;
    /**
     * Formats the update deadline (epoch milliseconds) as day/month/year for the update dialog.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * isGPSDebil is true while the weak-accuracy snackbar is showing, so each location fix doesn't
     * stack another one. isGPSDebilManual is set when the rider acknowledges it, and after that
     * the warning no longer appears in this activity instance.
     */
    private boolean isGPSDebil = false;
    private boolean isGPSDebilManual = false;
    /**
     * Set when the rider closes the promo dialog, after which checkPromo makes no further reads.
     */
    private boolean isPromo = false;
    /**
     * Markers are created lazily and set to null whenever the map is cleared, so the next car or
     * pickup update adds a fresh marker instead of moving one that is no longer on the map.
     */
    private Marker mMarkerCar, mMarkerUser;
    /**
     * False on the first onStart, because onCreate already ran a GPS check. Later onStarts run the
     * check again when GPS is off.
     */
    private boolean isCheckGPS = false;
    /**
     * Created once in onCreate and reused, so the remove calls can pass the same instance that was
     * added under viajes/{id} and moviles/{carId}/estado.
     */
    private ValueEventListener mTripListener, mCarListener;

    /**
     * Builds the screen in a fixed order: initInstances supplies mUser, mPrefs and mDatabase,
     * which initUI, startProfile, startPlaces and updateToken all need. The two listeners are
     * created before any path that attaches them runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        toolbar = findViewById(R.id.map_toolbar);
        setSupportActionBar(toolbar);
        initInstances();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            public void onDrawerOpened(View drawerView) {
                // Only opening the drawer is logged. Closing keeps the toggle's default behaviour.
                analyticsLogEvent("click_abrir_menu_navegacion_button", "Click en botón de abrir menu de navegación");
            }
        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        initUI();
        startProfile();
        startPlaces();
        initRemoteConfig();
        // Registers this device's messaging token under the signed-in user's id. This expects a
        // current user here, because getUid is called on mUser directly.
        updateToken(mUser.getUid());
        mTripListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A snapshot with children is a live trip record. An empty one means the record
                // was removed, which the else branch handles.
                if (snapshot.hasChildren()) {
                    Trip trip = snapshot.getValue(Trip.class);
                    // In state 5, any car-position listener is detached and the markers are cleared
                    // from the map. The next assigned car then gets a fresh marker and listener.
                    if (trip.getEstado_id() == ConstantsUtil.CANCELADO && mCarId != null) {
                        mDatabase.child("moviles").child(mCarId).child("estado").removeEventListener(mCarListener);
                        addListener = true;
                        if (mGoogleMap != null) mGoogleMap.clear();
                        mMarkerCar = null;
                        mMarkerUser = null;
                    }
                    // The server can put its own text in the search banner through waitMessage. A
                    // null or empty value falls back to the default searching string.
                    mSearch.setText(trip.getWaitMessage() != null && !trip.getWaitMessage().isEmpty() ? trip.getWaitMessage() : getResources().getString(R.string.buscando));
                    // A movil_id of 0 means no car is assigned yet. Otherwise the driver card is
                    // refreshed and mCarId and the pickup point are set before updateView, because
                    // the car-profile and in-progress views use mCarId to attach the car listener
                    // and use mCurrentTripLocation for the passenger marker.
                    if (trip.getMovil_id() != 0) {
                        getChofer(String.valueOf(trip.getMovil_id()));
                        mCarId = String.valueOf(trip.getMovil_id());
                        mCurrentTripLocation = new LatLng(trip.getDomicilioLat(), trip.getDomicilioLon());
                        Log.d(TAG, "Movil: " + trip.getMovil_id());
                    }
                    updateView(trip.getEstado_id());
                    Log.d(TAG, "Estado viaje: " + trip.getEstado_id() );
                } else {
                    // The record is gone but a trip id is still stored, so the rider is taken to
                    // the rating view. With no stored id nothing changes.
                    if (!mPrefs.getTrip().isEmpty()) {
                        updateView(ConstantsUtil.CALIFICANDO);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "onCancelled: mTripListener - " + databaseError.toString());
            }
        };

        mCarListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Each car position update hides the floating address label, which belongs to pin
                // selection and not to following a car.
                mFloatingInfo.setVisibility(View.GONE);
                if (snapshot.hasChildren()) {
                    EstadoModel estadoModel = snapshot.getValue(EstadoModel.class);
                    Location locationCar = new Location("vehicle");
                    // A snapshot that can't be mapped to EstadoModel falls back to latitude 0,
                    // longitude 0 and bearing 0, and updateLocationTaxi still receives it.
                    locationCar.setLatitude(estadoModel != null ? estadoModel.getLat() : 0.0);
                    locationCar.setLongitude(estadoModel != null ? estadoModel.getLng() : 0.0);
                    locationCar.setBearing(estadoModel != null ? estadoModel.getB() : 0.0f);
                    updateLocationTaxi(locationCar);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "onCancelled: mCarListener - " + databaseError.toString());
            }
        };

        // Resumes following a trip that was stored by an earlier session or before the activity
        // was recreated.
        if (!mPrefs.getTrip().isEmpty()) {
            setOnTripListener(mPrefs.getTrip());
        }

        // Starts the pickup point from the last stored lat/lng, written by onNewLocation and
        // onActivityResult, with fixed fallback strings when nothing was saved yet. Double.valueOf
        // throws if a stored value isn't numeric.
        mLastCameraPosition = new LatLng(Double.valueOf(mPrefs.getString("lat", "-31.535741")), Double.valueOf(mPrefs.getString("lng", "-68.530262")));

        // The GPS check reports back through onGpsSettingStatus, which starts the global notice,
        // account and promo chain.
        mGpsStatusDetector = new GPSManager(this);
        mGpsStatusDetector.checkGpsStatus();
    }

    /**
     * Creates the shared service handles, subscribes the device to its messaging topics and
     * prepares the auth listener. It only prepares the listener; onStart attaches it.
     */
    private void initInstances(){
        mPrefs = new PrefsUtil(this);
        mUser = FirebaseAuth.getInstance().getCurrentUser();
        // Every database path in this activity is under tenants/{tenant}, taken from the tenant
        // string resource.
        mDatabase = FirebaseDatabase.getInstance().getReference().child("tenants").child(getString(R.string.tenant));
        mFirestore = FirebaseFirestore.getInstance();
        mFunctions = FirebaseFunctions.getInstance();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Topics are per-tenant client and rider groups, a general tenant topic and a shared
        // topic, plus a per-user topic when someone is signed in.
        FirebaseMessaging.getInstance().subscribeToTopic("cliente_" + getString(R.string.tenant));
        FirebaseMessaging.getInstance().subscribeToTopic("riders_" + getString(R.string.tenant));
        if(mUser != null){
            FirebaseMessaging.getInstance().subscribeToTopic(mUser.getUid() + "_" + getString(R.string.tenant));
        }
        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.tenant));
        FirebaseMessaging.getInstance().subscribeToTopic("ixvidex");
        mAuth = FirebaseAuth.getInstance();
        // While attached (onStart to onStop), losing the current user, for example after signOut,
        // opens SignInActivity and finishes this screen.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                mUser = firebaseAuth.getCurrentUser();
                if (mUser == null) {
                    startActivity(new Intent(MapsActivity.this, SignInActivity.class));
                    finish();
                }
            }
        };
    }

    /**
     * Binds every view and click handler. The map arrives later through onMapReady, so mGoogleMap
     * stays null until then and each map call in this class checks it.
     */
    private void initUI() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
        mNavigationView = findViewById(R.id.nav_view);
        mFloatingInfo = findViewById(R.id.street);
        mNameDriver = findViewById(R.id.driver_name);
        mStarsDriver = findViewById(R.id.driver_stars);
        mStarsDriverIcon = findViewById(R.id.driver_stars_icon);
        mStarsDriverProgress = findViewById(R.id.driver_stars_progress);
        mStarsDriverIconProgress = findViewById(R.id.driver_stars_icon_progress);
        mNameDriverProgress = findViewById(R.id.driver_name_progress);
        mLicenseDriver = findViewById(R.id.taxi_number);
        mLicenseDriverProgress = findViewById(R.id.taxi_number_progress);
        mModelCar = findViewById(R.id.car_model);
        mModelCarProgress = findViewById(R.id.car_model_progress);
        mPatentCar = findViewById(R.id.car_patent);
        mPatentCarProgress = findViewById(R.id.car_patent_progress);
        mTimeArrival = findViewById(R.id.time_arrival);
        mRipple = findViewById(R.id.mapRipple);
        mPinPickup = findViewById(R.id.pinPickup);
        mContainerCarProfile = findViewById(R.id.driverProfile);
        mContainerQualify = findViewById(R.id.rank);
        mContainerTripInProgress = findViewById(R.id.tripInProgress);
        mContainerPlaces = findViewById(R.id.containerPlaces);
        LinearLayout myPlaces = findViewById(R.id.my_places);
        mPlacesContainer = findViewById(R.id.places_container);
        mProgressBar = findViewById(R.id.progressBar);
        mProgressBarPin = findViewById(R.id.progressBarPin);
        mPrice = findViewById(R.id.price);
        mPriceDiscount = findViewById(R.id.price_discount);
        mPriceLayout = findViewById(R.id.price_layout);
        mFeedback = findViewById(R.id.feedback);
        // Blocks emoji and other supplementary characters from the rating feedback text.
        mFeedback.setFilters(new InputFilter[] { EMOJI_FILTER });
        mDiscountLayout = findViewById(R.id.discount_price_layout);
        mRatingBar = findViewById(R.id.ratingBar);
        mLockDriver = findViewById(R.id.lockDriver);
        mNewTrip = findViewById(R.id.fabViaje);
        mMyLocation = findViewById(R.id.fabUbicacion);
        mCancelTrip = findViewById(R.id.fabCancelarViaje);
        mFinalizeTrip = findViewById(R.id.fabFinalizarViaje);
        mNavigationView.setNavigationItemSelectedListener(this);
        mNewTrip.setOnClickListener(this);
        mMyLocation.setOnClickListener(this);
        mCancelTrip.setOnClickListener(this);
        mFinalizeTrip.setOnClickListener(this);
        myPlaces.setOnClickListener(this);
        mChevron = findViewById(R.id.chevron);
        mPlacesSaved = findViewById(R.id.places_saved);
        mSearch = findViewById(R.id.search);
        mCalificar = findViewById(R.id.calificar);
        mCalificar.setOnClickListener(this);
        mOmitirCalificar = findViewById(R.id.omitir);
        mOmitirCalificar.setOnClickListener(this);
        // The drawer header's profile row goes through onClick like the other buttons, but onClick
        // has no case for its id, so a tap there does nothing.
        LinearLayout headerView = mNavigationView.getHeaderView(0).findViewById(R.id.user_profile);
        headerView.setOnClickListener(this);
        mTaxiArrival = findViewById(R.id.taxi_arrival);
        mTaxiArrived = findViewById(R.id.taxi_arrived);
        mContainerDeprecated = findViewById(R.id.content_version);
        mContainerMap = findViewById(R.id.content_map);
        findViewById(R.id.send_message).setOnClickListener(this);
        findViewById(R.id.share_trip).setOnClickListener(this);

        // The submit button is enabled only for a rating above 0. The block-driver checkbox
        // appears only when remote config allows blocking and the rating is under 2, for example
        // 1.5 stars. Otherwise it is hidden and unchecked, so a hidden box can never send a block.
        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                mCalificar.setEnabled(rating > 0);
                if(mPrefs.getLockDriver()){
                    if(rating < 2){
                        mLockDriver.setVisibility(View.VISIBLE);
                    }else {
                        mLockDriver.setVisibility(View.GONE);
                        mLockDriver.setChecked(false);
                    }
                }else {
                    mLockDriver.setVisibility(View.GONE);
                    mLockDriver.setChecked(false);
                }
            }
        });

        mSearchCar = findViewById(R.id.car);
    }

    /**
     * Fills the drawer header and the waiting-screen avatar from the signed-in user. It does
     * nothing without a user.
     */
    private void startProfile(){
        if(mUser != null) {
            View headerView = mNavigationView.getHeaderView(0);
            TextView name = headerView.findViewById(R.id.name);
            ImageView image = headerView.findViewById(R.id.image);
            name.setText(mUser.getDisplayName() != null ? mUser.getDisplayName() : "");
            mPointsLayout = headerView.findViewById(R.id.points_layout);
            mPoins = headerView.findViewById(R.id.points);
            if (mUser.getPhotoUrl() != null) {
                Glide.with(getApplicationContext())
                        .load(mUser.getPhotoUrl())
                        .apply(RequestOptions.circleCropTransform())
                        .into(image);
                Glide.with(getApplicationContext())
                        .load(mUser.getPhotoUrl())
                        .apply(RequestOptions.circleCropTransform())
                        .into(mSearchCar);
            } else {
                // Without a photo, a round letter avatar is drawn from the first letter of the
                // display name, upper-cased (for example "maria" gives "M"). A missing or empty
                // name gives "*".
                TextDrawable drawable = TextDrawable.builder()
                        .buildRound(mUser.getDisplayName() != null && !mUser.getDisplayName().isEmpty()
                                ? mUser.getDisplayName().substring(0, 1).toUpperCase() : "*", Color.parseColor("#11A788"));
                image.setImageDrawable(drawable);
                mSearchCar.setImageDrawable(drawable);
            }
        }
    }

    /**
     * Attaches a persistent listener on the user's points. The points row is shown only while the
     * value exists, and the text follows each change, for example 120 becomes "120 puntos".
     */
    private void userPoints() {
        mDatabase.child("clientes_moviles").child(mUser.getUid()).child("points").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()){
                    Long points = snapshot.getValue(Long.class);
                    mPoins.setText(String.format("%d puntos", points));
                }
                mPointsLayout.setVisibility(!snapshot.exists() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Sets up the saved-places list in a single vertical column. The adapter is built only for a
     * signed-in user, and onStart and onStop start and stop it.
     */
    private void startPlaces(){
        RecyclerView placesRecyclerView =  findViewById(R.id.recyclerView);
        StaggeredGridLayoutManager mGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        placesRecyclerView.setItemAnimator(new DefaultItemAnimator());
        placesRecyclerView.setLayoutManager(mGridLayoutManager);
        placesRecyclerView.setHasFixedSize(true);
        if(mUser != null)
            placesRecyclerView.setAdapter(mAdapter = newAdapter());
        checkPlaces();
    }

    private void initRemoteConfig() {
        // Get Remote Config instance.
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Fetch the remote values at most once per hour.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        // The settings and defaults are applied asynchronously, and fetchRemoteConfig is started
        // right after them.
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // Set default Remote Config parameter values.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.config_defaults);
        // The fetch result is applied by saveRemoteConfig when the fetch completes.
        fetchRemoteConfig();
    }

    private void fetchRemoteConfig() {
        // The completion listener is bound to this activity, so it isn't delivered after the
        // activity stops.
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(MapsActivity.this, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG, "Fetch Succeeded");
                }else{
                    Log.d(TAG, "Fetch Failed");
                }
                // Values are saved even when the fetch fails, so the last activated or default
                // config still updates prefs and the version check.
                saveRemoteConfig();
            }
        });
    }

    /**
     * Copies remote config into prefs in two independent try blocks, so malformed driver_app JSON
     * doesn't stop the tenant settings from being saved, and the reverse is also true.
     */
    private void saveRemoteConfig(){
        try {
            JSONObject driverJson = new JSONObject(mFirebaseRemoteConfig.getString("driver_app"));
            // The driver location reporting interval in seconds. animateMarker multiplies it by
            // 850 to get the car marker's animation length.
            mPrefs.updateSeconds(driverJson.getInt("location_report_seg_fastest"));
            Log.d(TAG, "configAllJson:  " + driverJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Tenant config is a JSON string stored under the tenant's own key, and its rider
            // object holds the version, update and blocking rules.
            JSONObject configJson = new JSONObject(mFirebaseRemoteConfig.getString(getString(R.string.tenant)));
            JSONObject riderJson = configJson.getJSONObject("rider");
            mPrefs.updateTimestampUpdate(riderJson.getLong("expiration_date_version"));
            mPrefs.updateVersionMin(riderJson.getLong("min_version"));
            mPrefs.updateDaysToUpdate(riderJson.getInt("days_to_update"));
            mPrefs.updateLockDriver(riderJson.getBoolean("block_driver"));
            // The service area is an encoded polyline. Its first point is stored as the top-right
            // corner and its second as the bottom-left, and isValidLatLng reads both.
            List<LatLng> list = PolyUtil.decode(riderJson.getString("service_area"));
            mPrefs.putString("map_area_top_right_lat", String.valueOf(list.get(0).latitude));
            mPrefs.putString("map_area_top_right_lng", String.valueOf(list.get(0).longitude));
            mPrefs.putString("map_area_bottom_left_lat", String.valueOf(list.get(1).latitude));
            mPrefs.putString("map_area_bottom_left_lng", String.valueOf(list.get(1).longitude));
            for (int i = 0 ; i < list.size() ; i++) {
                Log.d(TAG, i + ": lat -> " +list.get(i).latitude + " lng-> " + list.get(i).longitude);
            }
            Log.d(TAG, "Timestamp: " + mPrefs.getTimestampUpdate() + "\n" + "Version min: " + mPrefs.getVersionMin());
            // The version check runs only after the deadline and minimum version have been written
            // to prefs, so it sees the fresh values.
            checkVersion();
            Log.d(TAG, "configJson:  " + configJson.toString());
            Log.d(TAG, "riderJson:  " + riderJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the deadline has passed and the installed version code is below the minimum,
     * getCountOfDays returns 0 and the map is replaced by the outdated-version panel. Before the
     * deadline, a dialog is shown once fewer days remain than days_to_update. For example, with 3
     * days left and days_to_update of 7, 7 > 3 shows the dialog.
     */
    private void checkVersion() {
        if (mPrefs.getTimestampUpdate() < System.currentTimeMillis() && mPrefs.getVersionMin() > getVersionCode()) {
            if (getCountOfDays() == 0) {
                mContainerMap.setVisibility(View.GONE);
                mContainerDeprecated.setVisibility(View.VISIBLE);
            } else {
                mContainerMap.setVisibility(View.VISIBLE);
                mContainerDeprecated.setVisibility(View.GONE);
            }
        } else if (mPrefs.getDaysToUpdate() > getCountOfDays() && mPrefs.getVersionMin() > getVersionCode()) {
            // The dialog shows the deadline date, not a count of days, even though the parameter
            // is named days.
            dialogUpdate(mDateFormat.format(mPrefs.getTimestampUpdate()));
        }
    }

    /**
     * Opens the store page on the positive button. The negative button just closes the dialog, and
     * the check repeats on the next config save.
     */
    private void dialogUpdate(final String days) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.update_title_dialog));
        builder.setMessage(Html.fromHtml("Esta versión de " + getResources().getString(R.string.app_name) +
                " dejará de funcionar el <b>" +  days +"</b> " + "¿Desea actualizar ahora?"))
                .setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                getResources().getString(R.string.app_play_store_url)));
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.create().show();
    }

    /**
     * Reads this package's version code and returns 0 if the package can't be found.
     */
    public int getVersionCode(){
        PackageManager pm = getPackageManager();
        PackageInfo packageInfo;
        int versionCode = 0;
        try {
            packageInfo = pm.getPackageInfo(getPackageName(),0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, e.getMessage());
        }
        return versionCode;
    }

    /**
     * Whole days until the update deadline, rounded down by toDays. A deadline 3.5 days ahead
     * gives 3, and a deadline already passed gives 0.
     */
    public long getCountOfDays(){
        long diff = mPrefs.getTimestampUpdate() - System.currentTimeMillis();
        if (diff > 0) {
            return TimeUnit.MILLISECONDS.toDays(diff);
        }else if (mPrefs.getTimestampUpdate() > System.currentTimeMillis()) {
           return mPrefs.getDaysToUpdate();
        } else {
            return 0;
        }
    }

    /**
     * Reads the saved places once. It shows the places card only when there is no active trip, and
     * starts the tips while the user has completed fewer than three tip runs.
     */
    private void checkPlaces(){
        mDatabase.child("clientes_lugares").child(mUser.getUid()).addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.hasChildren()) {
                                    if (mPrefs.getTrip().isEmpty()) {
                                        mContainerPlaces.setVisibility(View.VISIBLE);
                                        if (mPrefs.getInt(mUser.getUid() + "_tips") < 3) {
                                            viewTips();
                                        }
                                    }
                                } else {
                                    if (mPrefs.getInt(mUser.getUid() + "_tips") < 3 && mPrefs.getTrip().isEmpty())
                                        viewTips();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });
    }

    /**
     * Builds a list bound live to the user's saved places, ordered by count. The adapter follows
     * this activity's lifecycle as owner, in addition to the explicit start and stop calls.
     */
    private FirebaseRecyclerAdapter newAdapter() {
        Query mAddressesQuery = getQuery(mDatabase.child("clientes_lugares").child(mUser.getUid()));
        final FirebaseRecyclerOptions<PlaceModel> places = new FirebaseRecyclerOptions.Builder<PlaceModel>().setQuery(mAddressesQuery, PlaceModel.class).setLifecycleOwner(this).build();
        return new FirebaseRecyclerAdapter<PlaceModel, PlacesViewHolder>(places) {
            @NonNull
            @Override
            public PlacesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lugares, parent, false);
                return new PlacesViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(@NonNull final PlacesViewHolder holder, int position, @NonNull final PlaceModel model) {
                holder.bindToPlaces(model);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(MapsActivity.this, TripActivity.class);
                        intent.putExtra("isNew",false);
                        // The database key of the row is passed so TripActivity can tell this
                        // saved place apart from a new one.
                        intent.putExtra("key", getRef(position).getKey());
                        intent.putExtra("trip", model);
                        intent.putExtra("customLocation", false);
                        // The femaleDriver option comes from the mobile promo document and is null
                        // until checkPromo has loaded it.
                        intent.putExtra("femaleDriver", mPromoMobile != null ? mPromoMobile.getFemaleDriver() : null);
                        startActivityForResult(intent, MapsActivity.TRIP_REQUEST_CODE);
                    }
                });
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deletePlace(model, getRef(position));
                    }
                });
            }

            @Override
            public void onDataChanged() {
                super.onDataChanged();
                if(getItemCount() > 0) {
                    if (getItemCount() < 2) {
                        mPlacesSaved.setText(String.format(getString(R.string.address_saved),getItemCount()));
                    }else {
                        mPlacesSaved.setText(String.format(getString(R.string.address_saveds),getItemCount()));
                    }
                    mProgressBar.setVisibility(View.GONE);
                }else {
                    mContainerPlaces.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * Asks for confirmation, naming the address and number, before eliminarLugar removes the
     * place.
     */
    private void deletePlace(PlaceModel place, final DatabaseReference placeRef){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.delete))
                .setMessage(Html.fromHtml(String.format(getString(R.string.question_delete_place),place.getAddress(),place.getNumeration())))
                .setPositiveButton(getString(R.string.yes_delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        eliminarLugar(placeRef);
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.show();
    }

    private void eliminarLugar(final DatabaseReference placeRef) {
        // The adapter stops listening while the row is being deleted and is restarted when the
        // write completes, successful or not.
        mAdapter.stopListening();
        showProgressDialog(getString(R.string.removing));
        // A null reference only shows the error toast, and the adapter is left stopped.
        if (placeRef != null) {
            placeRef.removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    hideProgressDialog();
                    mProgressBar.setVisibility(View.VISIBLE);
                    mAdapter.startListening();
                    if(!task.isSuccessful()){
                        Toast.makeText(MapsActivity.this, getString(R.string.error_profile_update), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            Toast.makeText(MapsActivity.this, getString(R.string.error_profile_update), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on every onStart. removeLocationUpdates nulls the client, callback and request in
     * onStop, so all three are rebuilt here.
     */
    private void startLocationTracking(){
        Log.i(TAG, "Starting location tracking");
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(MapsActivity.this);
        mLocationCallback = new LocationCallback(){
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                onNewLocation(locationResult.getLastLocation());
            }
        };
        // The request must exist before requestLocationUpdates uses it. The last-known location is
        // fetched without centring, and the first live fix centres the map.
        createLocationRequest();
        getLastLocation(false);
        requestLocationUpdates();
    }

    /**
     * Stores the new location, centers the map on the first fix and warns the user
     * when the GPS accuracy is weak.
     */
    public void onNewLocation(Location location) {
        Log.d(TAG, "onNewLocation()");
        // Only the first fix after mLastLocation was cleared (at start or when GPS is re-enabled)
        // centres the map and geocodes.
        if(mLastLocation == null && location != null){
            mLastLocation = location;
            getLastLocation(true);
            centerMap();
            Log.d(TAG, "onNewLocation: First centerMap()");
        }
        mUser = FirebaseAuth.getInstance().getCurrentUser();
        mLastLocation = location;
        // The stored lat/lng seed the pickup point in onCreate on the next launch.
        mPrefs.putString("lat", String.valueOf(mLastLocation.getLatitude()));
        mPrefs.putString("lng", String.valueOf(mLastLocation.getLongitude()));
        // The weak-signal warning only applies while choosing a pickup. Accuracy worse than 200 m
        // hides the trip and location buttons until the rider taps the action.
        if(mPrefs.getTrip().isEmpty()) {
            if (mLastLocation != null && mLastLocation.getAccuracy() > 200 && !isGPSDebil && !isGPSDebilManual) {
                isGPSDebil = true;
                mNewTrip.hide();
                mMyLocation.hide();
                Snackbar snackbar = Snackbar
                        .make(mNewTrip, "Señal de GPS débil, por favor mueva el mapa hasta ubicar su posición.", Snackbar.LENGTH_INDEFINITE);
                View mView = snackbar.getView();
                mView.setBackgroundResource(R.color.colorRed);
                TextView textView = mView.findViewById(R.id.snackbar_text);
                textView.setMaxLines(4);
                snackbar.setActionTextColor(Color.WHITE);
                // Acknowledging brings the buttons back and sets the manual flag, so later weak
                // fixes in this activity don't warn again.
                snackbar.setAction("ENTENDIDO", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        isGPSDebil = false;
                        isGPSDebilManual = true;
                        mNewTrip.show();
                        mMyLocation.show();
                        analyticsLogEvent("pasajero_precision_baja_sin_correcc", "Click en entendido precisión baja");
                    }
                }).show();
            }
        }
    }

    /**
     * High-accuracy updates are requested about every 1000 ms, accepting them as often as every
     * 500 ms.
     */
    private void createLocationRequest() {
        Log.i(TAG, "Creating location request");
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(500);
    }

    /**
     * Requests location updates
     */
    public void requestLocationUpdates() {
        Log.i(TAG, "Requesting location updates");
        try {
            // Callbacks run on the calling thread's looper, which is the main thread when called
            // from onStart, so onNewLocation can touch views.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
        } catch (SecurityException e) {
            Log.e(TAG, "Lost location permission. Could not request updates. " + e);
        }
    }

    /**
     * Fetches the provider's last known location. The null check covers the time after onStop
     * clears the client. On success it replaces mLastLocation and, when asked, centres the map on
     * it.
     */
    private void getLastLocation(final boolean centerMap) {
        // Get last known location
        if (mFusedLocationClient != null) {
            mFusedLocationClient.getLastLocation()
                    .addOnCompleteListener(this, new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(@NonNull Task<Location> task) {
                            if (task.isSuccessful() && task.getResult() != null) {
                                mLastLocation = task.getResult();
                                if(centerMap){
                                    centerMap();
                                }
                            } else {
                                Log.w(TAG, "getLastLocation:exception", task.getException());
                            }
                        }
                    });
        }
    }

    /**
     * The first update only places the car marker. Later updates animate it to the new position,
     * refresh the arrival text and move the camera to the midpoint between pickup and car.
     */
    private void updateLocationTaxi(Location location) {
        LatLng locationCar = new LatLng(location.getLatitude(), location.getLongitude());
        if(mGoogleMap != null) {
            if (mMarkerCar == null) {
                // The car icon is anchored at its centre so the marker's rotation turns it in
                // place.
                Bitmap iconCar = ((BitmapDrawable) getResources().getDrawable(R.drawable.icon_car)).getBitmap();
                mMarkerCar = mGoogleMap.addMarker(new MarkerOptions()
                        .position(locationCar)
                        .draggable(true)
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromBitmap(iconCar)));
            } else {
                animateMarker(location, mMarkerCar);
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(mCurrentTripLocation);
                builder.include(locationCar);
                LatLngBounds bounds = builder.build();
                // showDistance runs before the camera position is built because formatNumber sets
                // mZoom from the distance. For example, 2400 m gives zoom 13.
                showDistance(locationCar, mCurrentTripLocation);
                // Set a camera position to zoom at.
                CameraPosition cameraPosition = new CameraPosition.Builder().target(bounds.getCenter()).zoom(mZoom).build();
                if (mGoogleMap != null)
                    mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    /**
     * Handles every button click by view id. The trip actions require connectivity, and each
     * action logs its own analytics event.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.calificar:
                if (isConnectedToInternet) {
                    analyticsLogEvent("click_calificar_conductor_button", "Click en botón de calificar conductor");
                    calificarViaje();
                } else {
                    Toast.makeText(this, "Sin conexión a internet", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.omitir:
                if (isConnectedToInternet) {
                    analyticsLogEvent("click_omitir_calificar_conductor_button", "Click en botón de omitir calificar conductor");
                    omitirCalificarViaje();
                } else {
                    Toast.makeText(this, "Sin conexión a internet", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.fabViaje:
                if(isConnectedToInternet) {
                    // The pin must lie inside the service area. A pin more than 200 m from the
                    // last GPS fix opens the confirmation dialog, and a closer pin starts the
                    // request directly with customLocation false.
                    if (isValidLatLng(mLastCameraPosition.latitude, mLastCameraPosition.longitude)) {
                        Location locationSelect = new Location("selectedLocation");
                        locationSelect.setLatitude(mLastCameraPosition.latitude);
                        locationSelect.setLongitude(mLastCameraPosition.longitude);
                        if (mLastLocation != null && mLastLocation.distanceTo(locationSelect) > 200) {
                            dialogDistance(new PlaceModel(mCurrentAddress, mCurrentNumeration, "" , mLastCameraPosition.latitude, mLastCameraPosition.longitude, -1));
                        } else {
                            // Setting isViewTips stops any pending tips from appearing over the
                            // trip screen.
                            isViewTips = true;
                            Intent intent = new Intent(this, TripActivity.class);
                            intent.putExtra("isNew", true);

                            intent.putExtra("trip", new PlaceModel(mCurrentAddress, mCurrentNumeration, "", mLastCameraPosition.latitude, mLastCameraPosition.longitude, -1));
                            intent.putExtra("customLocation", false);
                            intent.putExtra("femaleDriver", mPromoMobile != null ? mPromoMobile.getFemaleDriver() : null);
                            startActivityForResult(intent, MapsActivity.TRIP_REQUEST_CODE);
                        }
                        analyticsLogEvent("click_taxi_fab", "Click en botón flotante de taxi");
                    } else {
                        dialogRegion();
                    }
                }else {
                    Toast.makeText(this, "Sin conexión a internet", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.fabUbicacion:
                // getLastLocation centres the map again when its task completes. The centerMap
                // call right after it uses the location already held.
                getLastLocation(true);
                centerMap();
                analyticsLogEvent("click_mi_ubicacion_fab", "Click en botón flotante de mi ubicación");
                break;
            case R.id.fabCancelarViaje:
                if(isConnectedToInternet) {
                    cancelarViajeDialog();
                    if (mCarId != null) {
                        analyticsLogEvent("click_cancelar_viaje_asignado_fab", "Click en botón flotante de cancelar viaje asignado");
                    } else {
                        analyticsLogEvent("click_cancelar_viaje_libre_fab", "Click en botón flotante de cancelar viaje libre");
                    }
                }else {
                    Toast.makeText(this, "Sin conexión a internet", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.fabFinalizarViaje:
                if(isConnectedToInternet) {
                    finalizarViajeDialog();
                    analyticsLogEvent("click_finalizar_viaje_fab", "Click en botón flotante de finalizar viaje");
                }else {
                    Toast.makeText(this, "Sin conexión a internet", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.my_places:
                // The chevron turns 180 degrees when the list opens and back to 0 when it closes.
                if (mPlacesContainer.getVisibility() == View.VISIBLE) {
                    mPlacesContainer.setVisibility(View.GONE);
                    rotateFabBackward(mChevron);
                } else {
                    mPlacesContainer.setVisibility(View.VISIBLE);
                    rotateFabForward(mChevron);
                }
                break;
            case R.id.share_trip:
                shareTripDialog();
                analyticsLogEvent("click_ubicacion_tiempo_real_button", "Click en botón de compartir ubicacion en tiempo real");
                break;
            case R.id.send_message:
                analyticsLogEvent("click_mensaje_conductor_button", "Click en botón de mensaje a conductor");
                Intent intent = new Intent(this, MessagesActivity.class);
                // The trip id is used as both the conversation id and the ride id.
                intent.putExtra("conversationId", mPrefs.getTrip());
                intent.putExtra("rideId", mPrefs.getTrip());
                // This needs mCurrentCar, which getChofer loads once a car is assigned; a missing
                // car record gives no driver to write to.
                if (mCurrentCar == null) {
                    Toast.makeText(this, getString(R.string.message_no_sent), Toast.LENGTH_LONG).show();
                    break;
                }
                intent.putExtra("displayName", mCurrentCar.getChoferNombre());
                intent.putExtra("userId", mCurrentCar.getChoferUid());
                startActivity(intent);
                break;
        }
    }

    /**
     * Sends the pin location as a custom location once the rider confirms that a far-off pickup is
     * intended. REVISAR only logs, leaving the rider on the map to move the pin.
     */
    private void dialogDistance(final PlaceModel placeModel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirmar ubicación");
        builder.setCancelable(false);
        builder.setMessage(Html.fromHtml("La ubicación seleccionada se encuentra a varios metros de su ubicación real." +
                "<br>" +
                "<br><b>¿Está seguro/a que desea continuar?</b>"))
                .setPositiveButton("SI, CONTINUAR", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        isViewTips = true;
                        Intent intent = new Intent(MapsActivity.this, TripActivity.class);
                        intent.putExtra("isNew", true);
                        intent.putExtra("trip", placeModel);
                        intent.putExtra("customLocation", true);
                        intent.putExtra("femaleDriver", mPromoMobile != null ? mPromoMobile.getFemaleDriver() : null);
                        startActivityForResult(intent, MapsActivity.TRIP_REQUEST_CODE);
                        analyticsLogEvent("pasajero_ubicacion_continuar", "Click en continuar con el pedido de viaje");
                    }
                })
                .setNegativeButton("REVISAR", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        analyticsLogEvent("pasajero_ubicacion_revisar", "Click en revisar ubicación");
                    }
                });
        builder.show();
    }

    /**
     * Only a share button is offered. The dialog is closed by dismissing it.
     */
    private void shareTripDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.allows_tracking))
                .setMessage(getString(R.string.share_your_trip))
                .setPositiveButton(getString(R.string.share), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        shareTrip(0);
                        analyticsLogEvent("click_ubicacion_tiempo_real_compartir_dialog", "Click en botón de compartir ubicacion en tiempo real");
                    }
                });
        builder.create().show();

    }

    /**
     * Builds a tracking link for the stored trip, shortens it through Dynamic Links and opens the
     * share sheet on the given channel. The progress dialog is hidden whether or not shortening
     * succeeds.
     */
    public void shareTrip(final int channel){
        showProgressDialog(getString(R.string.progress_generating_link));
        // The tracking path ends with the trip id taken from prefs, so it must be called while a
        // trip is stored.
        Uri link = Uri.parse("https://"+ getResources().getString(R.string.app_link) + "/seguimiento/" + mPrefs.getTrip());
        Uri uri = buildDeepLink(link, 2450);
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLongLink(uri)
                .buildShortDynamicLink()
                .addOnCompleteListener(this, new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                        hideProgressDialog();
                        if (task.isSuccessful()) {
                            Uri shortLink = task.getResult().getShortLink();
                            String shareMessage = String.format(getString(R.string.message_share_link), getString(R.string.app_name));
                            new Shareable.Builder(MapsActivity.this)
                                    .message(shareMessage)
                                    .url(shortLink.toString())
                                    .socialChannel(channel)
                                    .build()
                                    .share();
                            Log.i(TAG, "Url generada correctamente " + shortLink.toString().trim());
                        } else {
                            Log.e(TAG, "Error en generar url", task.getException());
                        }
                    }
                });
    }

    /**
     * Builds the long dynamic link locally on the tenant's link domain, attaching this package and
     * the given minimum version code as Android parameters.
     */
    public Uri buildDeepLink(Uri deepLink, int minVersion) {
        String domain = getString(R.string.dynamic_link);
        return FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setDynamicLinkDomain(domain)
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder(getApplicationContext().getPackageName())
                        .setMinimumVersion(minVersion)
                        .build())
                .setLink(deepLink)
                .buildDynamicLink()
                .getUri();
    }

    /**
     * Writes the messaging instance token to clientes_moviles/{uid}/token through a multi-path
     * update, so sibling fields under the user are left unchanged.
     */
    private void updateToken(final String uid){
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String newToken = instanceIdResult.getToken();
                        Map<String, Object> childUpdates = new HashMap<>();
                        childUpdates.put("/clientes_moviles/" + uid + "/" + "token", newToken);
                        mDatabase.updateChildren(childUpdates);
                        Log.e("newToken", newToken);
                    }
                });
    }

    /**
     * Saved places are listed in ascending order of their count child.
     */
    public Query getQuery(DatabaseReference databaseReference) {
        return databaseReference.orderByChild("count");
    }

    /**
     * Turns the chevron to 180 degrees over 500 ms, on a hardware layer while animating.
     */
    public void rotateFabForward(ImageView v) {
        ViewCompat.animate(v).rotation(180.0F).withLayer().setDuration(500).start();
    }

    public void rotateFabBackward(ImageView v) {
        ViewCompat.animate(v).rotation(0.0F).withLayer().setDuration(500).start();
    }

    /**
     * Reads the car record once and fills both driver cards, the assigned-car card and the
     * in-progress card. A missing record shows the placeholder name and blank fields, then the
     * driver's stars are loaded.
     */
    private void getChofer(String id) {
        mDatabase.child("moviles").child(id)
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                mCurrentCar = dataSnapshot.getValue(Car.class);
                                mNameDriver.setText(mCurrentCar != null ? mCurrentCar.getChoferNombre() : "Chofer");
                                mLicenseDriver.setText(mCurrentCar != null ? mCurrentCar.getLicencia() : "");
                                mPatentCar.setText(mCurrentCar != null ? mCurrentCar.getPatente() : "");
                                mModelCar.setText(mCurrentCar != null ? mCurrentCar.getMarcaModelo() : "");
                                mNameDriverProgress.setText(mCurrentCar != null ? mCurrentCar.getChoferNombre() : "Chofer");
                                mLicenseDriverProgress.setText(mCurrentCar != null ? mCurrentCar.getLicencia() : "");
                                mPatentCarProgress.setText(mCurrentCar != null ? mCurrentCar.getPatente() : "");
                                mModelCarProgress.setText(mCurrentCar != null ? mCurrentCar.getMarcaModelo() : "");
                                getStars(mCurrentCar != null ? mCurrentCar.getChoferUid() : null);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
    }

    /**
     * Loads the driver's rating once. It shows the value with one decimal on both cards, for
     * example 4.26 becomes "4.3", and hides the star views when no rating exists. A null or empty
     * id makes no call and leaves the views as they were.
     */
    private void getStars(String id) {
        if (id != null && !id.isEmpty()) {
            Log.d(TAG, "getStars: cid = " + id);
            mDatabase.child("drivers_stars").child(id).child("stars").addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                double saved = dataSnapshot.getValue(Double.class);
                                Log.d(TAG, "onDataChange: " + saved);
                                mStarsDriver.setText(String.format("%.1f", saved));
                                mStarsDriverProgress.setText(String.format("%.1f", saved));
                                mStarsDriver.setVisibility(View.VISIBLE);
                                mStarsDriverIcon.setVisibility(View.VISIBLE);
                                mStarsDriverProgress.setVisibility(View.VISIBLE);
                                mStarsDriverIconProgress.setVisibility(View.VISIBLE);
                            } else {
                                mStarsDriver.setText("");
                                mStarsDriverProgress.setText("");
                                mStarsDriver.setVisibility(View.GONE);
                                mStarsDriverIcon.setVisibility(View.GONE);
                                mStarsDriverProgress.setVisibility(View.GONE);
                                mStarsDriverIconProgress.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
        }
    }

    /**
     * Callers are onCreate, onActivityResult, onStart and the ReservationEvent handler, and each
     * passes the id that removeTripListener will later read from prefs.
     */
    private void setOnTripListener(String id){
        // This is a persistent listener. It must be removed with the same trip id when the trip is
        // cancelled, finished, rated, skipped or closed by state 6 or 7.
        mDatabase.child("viajes").child(id).addValueEventListener(mTripListener);
    }

    /**
     * Reads a location stored as {"l": [lat, lng]}. For example, [10.5, 20.25] gives that LatLng.
     * Anything else, including a list that isn't exactly two items, out-of-range values, a missing
     * key or wrong types, gives the fixed default.
     */
    @SuppressWarnings("unchecked")
    private LatLng getLocationValue(DataSnapshot locationSnapshot){
        LatLng mLatLng = new LatLng(-31.535741,-68.530262);
        try {
            GenericTypeIndicator<Map<String, Object>> t = new GenericTypeIndicator<Map<String, Object>>() {
            };
            Map<String, Object> coordenadas = locationSnapshot.getValue(t);
            //En coordenadas estan lat y log en este orden
            List<Object> loc = (List<Object>) (coordenadas != null ? coordenadas.get("l") : null);
            Number lat = (Number) (loc != null ? loc.get(0) : null);
            Number lon = (Number) (loc != null ? loc.get(1) : null);
            double locLat = 0;
            if (lat != null) {
                locLat = lat.doubleValue();
            }
            double locLon = 0;
            if (lon != null) {
                locLon = lon.doubleValue();
            }
            int size = loc != null ? loc.size() : 0;
            if (size == 2 && coordinatesValid(locLat, locLon))
                mLatLng = new LatLng(locLat, locLon);
        } catch (NullPointerException e){
            // payload.get("l") was null
            return mLatLng;
        } catch (ClassCastException e){
            // The data is wrong type
            return mLatLng;
        }
        return mLatLng;
    }

    /**
     * Connectivity is checked again when the rider confirms, since it may drop while the dialog is
     * open. Analytics tells an assigned trip from an unassigned one by whether mCarId is set.
     */
    private void cancelarViajeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.cancel_trip));
        builder.setMessage(getString(R.string.question_cancel_trip));
        builder.setPositiveButton(getString(R.string.yes_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (isConnectedToInternet) {
                            tripCancel();
                            if (mCarId != null) {
                                analyticsLogEvent("click_cancelar_viaje_asignado_si_dialog", "Click en botón de SI cancelar viaje asignado");
                            } else {
                                analyticsLogEvent("click_cancelar_viaje_libre_si_dialog", "Click en botón de SI cancelar viaje libre");
                            }
                        } else {
                            Toast.makeText(MapsActivity.this, getString(R.string.sin_conexion_internet),Toast.LENGTH_LONG).show();
                        }
                    }
                });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mCarId != null) {
                            analyticsLogEvent("click_cancelar_viaje_asignado_no_dialog", "Click en botón de NO cancelar viaje asignado");
                        } else {
                            analyticsLogEvent("click_cancelar_viaje_libre_no_dialog", "Click en botón de NO cancelar viaje libre");
                        }
                    }
                });
        builder.show();
    }

    /**
     * Same confirm pattern as cancelling: the finish call runs only if still online when
     * confirmed.
     */
    private void finalizarViajeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.finalize_trip));
        builder.setMessage(getString(R.string.question_finalize_trip));
        builder.setPositiveButton(getString(R.string.yes_finalize), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (isConnectedToInternet) {
                            tripFinalizar();
                            analyticsLogEvent("click_finalizar_viaje_si_dialog", "Click en botón de SI finalizar viaje");
                        } else {
                            Toast.makeText(MapsActivity.this, "Sin conexión a internet",Toast.LENGTH_LONG).show();
                        }
                    }
                });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        analyticsLogEvent("click_finalizar_viaje_no_dialog", "Click en botón de NO finalizar viaje");
                    }
                });
        builder.show();
    }

    /**
     * Saves the rating under viajes_calificados/{tripId}, with the rating truncated to an int (3.5
     * becomes 3), empty feedback sent as null and the block choice. The trip listener is removed
     * while the id is still stored, and only then is the id cleared and the rating form reset.
     */
    private void calificarViaje() {
        if(mPrefs.getTrip() != null && !mPrefs.getTrip().isEmpty()) {
            mDatabase.child("viajes_calificados").child(mPrefs.getTrip())
                    .setValue(new StarsModel(
                            (int)mRatingBar.getRating(),
                            mFeedback.getText().toString().isEmpty() ? null : mFeedback.getText().toString(),
                            mLockDriver.isChecked())
                    );
            mDatabase.child("viajes").child(mPrefs.getTrip()).removeEventListener(mTripListener);
            if (!mFeedback.getText().toString().isEmpty()) {
                analyticsLogEvent("pasajero_comenta_conductor", "El pasajero le hace un comentario al conductor");
            }
        }
        // A rating screen shown by state 11 still has the car listener attached.
        removeCarListener();
        // After this, mCarId is null, so later removeCarListener calls do nothing.
        mCarId = null;
        mPrefs.updateTrip("");
        mFeedback.setText("");
        mPrice.setText("");
        mPriceDiscount.setText("");
        mPriceLayout.setVisibility(View.GONE);
        mPrefs.putString("price", "");
        mPrefs.putString("price_discount", "");
        mRatingBar.setRating(0);
        mLockDriver.setVisibility(View.GONE);
        mLockDriver.setChecked(false);
        mMarkerUser = null;
        mMarkerCar = null;
        // State 7 returns to the new-trip view, which clears the map and recentres.
        updateView(7);
    }

    /**
     * Discards the rating: the trip and car listeners are removed while the ids are still set,
     * then the same reset as after rating runs.
     */
    private void omitirCalificarViaje() {
        removeTripListener();
        removeCarListener();
        mCarId = null;
        mPrefs.updateTrip("");
        mFeedback.setText("");
        mPrice.setText("");
        mPriceDiscount.setText("");
        mPriceLayout.setVisibility(View.GONE);
        mPrefs.putString("price", "");
        mPrefs.putString("price_discount", "");
        mRatingBar.setRating(0);
        mLockDriver.setVisibility(View.GONE);
        mLockDriver.setChecked(false);
        mMarkerUser = null;
        mMarkerCar = null;
        updateView(7);
    }

    /**
     * Called after the finish call succeeds. The trip id stays in prefs so the rating view can
     * still save a rating under it.
     */
    private void finalizarViaje(){
        mDatabase.child("viajes").child(mPrefs.getTrip()).removeEventListener(mTripListener);
        removeCarListener();
        mCarId = null;
        mPriceLayout.setVisibility(View.GONE);
        mRatingBar.setRating(0);
        mLockDriver.setVisibility(View.GONE);
        mLockDriver.setChecked(false);
        mMarkerUser = null;
        mMarkerCar = null;
        mGoogleMap.clear();
        updateView(ConstantsUtil.CALIFICANDO);
    }

    /**
     * Explains that the pin is outside the service area. OK runs the GPS check again, which can
     * lead back to the notice and account checks.
     */
    private void dialogRegion() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.fuera_de_area));
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.message_fuera_de_area))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mGpsStatusDetector.checkGpsStatus();
                    }
                });
        builder.create().show();
    }

    /**
     * Maps a trip state to a layout: 6 and 7 new trip, 1 and 3 waiting for a car, 4 car assigned,
     * 2 trip in progress, 11 rating, and 13 skip rating. Any other value leaves the screen
     * unchanged.
     */
    private void updateView(int estadoID) {
        Log.d(TAG, "Estado: " + estadoID);
        switch (estadoID){
            case 6:
                showViewNewTrip();
                break;
            case 7:
                showViewNewTrip();
                break;
            case 1:
                showViewWainting();
                break;
            case 3:
                showViewWainting();
                break;
            case 2:
                showViewTripProgress();
                break;
            case 4:
                showViewCarProfile();
                break;
            case 11:
                showViewQualify();
                break;
            case 13:
                omitirCalificarViaje();
                break;
        }
    }

    /**
     * Restores pin selection: it clears the arrival notice flag, hides all trip panels, clears
     * markers and padding, and recentres on the user.
     */
    private void showViewNewTrip() {
        mPrefs.putBoolean("llegada_notif", false);
        isTripInProgress = false;
        // States 6 and 7 end the stored trip, so its listener is detached while its id is known.
        removeTripListener();
        removeCarListener();
        mContainerCarProfile.setVisibility(View.GONE);
        mContainerQualify.setVisibility(View.GONE);
        mTaxiArrival.setVisibility(View.VISIBLE);
        mTaxiArrived.setVisibility(View.GONE);
        mTaxiArrived.setAnimation(null);
        mContainerTripInProgress.setVisibility(View.GONE);
        mRipple.setVisibility(View.GONE);
        mRipple.stopRippleAnimation();
        mNewTrip.setVisibility(View.VISIBLE);
        mCancelTrip.setVisibility(View.GONE);
        mFinalizeTrip.setVisibility(View.GONE);
        mMyLocation.setVisibility(View.VISIBLE);
        mFloatingInfo.setVisibility(View.GONE);
        mPinPickup.setVisibility(View.VISIBLE);
        if(mGoogleMap != null) {
            mGoogleMap.clear();
            mGoogleMap.setPadding(0, 0, 0, 0);
            // The markers are cleared from the map, so their references are dropped too.
            mMarkerCar = null;
            mMarkerUser = null;
            centerMap();
        }
    }

    /**
     * Shows the rating panel. The price and discount rows appear only when the stored strings are
     * non-empty, and all pickup controls are hidden.
     */
    private void showViewQualify() {
        isTripInProgress = true;
        if (mPrefs.getString("price").isEmpty()) {
            mPriceLayout.setVisibility(View.GONE);
        } else {
            mPrice.setText(mPrefs.getString("price"));
            mPriceLayout.setVisibility(View.VISIBLE);
        }
        if (mPrefs.getString("price_discount").isEmpty()) {
            mDiscountLayout.setVisibility(View.GONE);
        } else {
            mPriceDiscount.setText(mPrefs.getString("price_discount"));
            mDiscountLayout.setVisibility(View.VISIBLE);
        }
        mPrefs.putBoolean("llegada_notif", false);
        mTaxiArrival.setVisibility(View.VISIBLE);
        mTaxiArrived.setVisibility(View.GONE);
        mTaxiArrived.setAnimation(null);
        mContainerCarProfile.setVisibility(View.GONE);
        mContainerQualify.setVisibility(View.VISIBLE);
        mRipple.setVisibility(View.GONE);
        mContainerTripInProgress.setVisibility(View.GONE);
        mRipple.stopRippleAnimation();
        mNewTrip.setVisibility(View.GONE);
        mCancelTrip.setVisibility(View.GONE);
        mFinalizeTrip.setVisibility(View.GONE);
        mMyLocation.setVisibility(View.GONE);
        mPinPickup.setVisibility(View.GONE);
        mPlacesContainer.setVisibility(View.GONE);
        rotateFabBackward(mChevron);
        mContainerPlaces.setVisibility(View.GONE);
        mFloatingInfo.setVisibility(View.GONE);
        if(mGoogleMap != null) {
            mGoogleMap.clear();
            mGoogleMap.setPadding(0, 0, 0, 0);
            centerMap();
        }
    }

    /**
     * Shows the in-progress card with the finish button. The car listener is removed first and
     * then attached again, so only one copy of it is active for mCarId.
     */
    private void showViewTripProgress() {
        mPrefs.putBoolean("llegada_notif", false);
        isTripInProgress = true;
        removeCarListener();
        mContainerCarProfile.setVisibility(View.GONE);
        mTaxiArrived.setVisibility(View.GONE);
        mTaxiArrived.setAnimation(null);
        mContainerQualify.setVisibility(View.GONE);
        mRipple.setVisibility(View.GONE);
        mRipple.stopRippleAnimation();
        mNewTrip.setVisibility(View.GONE);
        mCancelTrip.setVisibility(View.GONE);
        mFinalizeTrip.setVisibility(View.VISIBLE);
        mMyLocation.setVisibility(View.GONE);
        mPinPickup.setVisibility(View.GONE);
        mPlacesContainer.setVisibility(View.GONE);
        rotateFabBackward(mChevron);
        mContainerPlaces.setVisibility(View.GONE);
        mTaxiArrival.setVisibility(View.VISIBLE);
        mContainerTripInProgress.setVisibility(View.VISIBLE);
        if(mGoogleMap != null) {
            mGoogleMap.clear();
            mMarkerCar = null;
            mMarkerUser = null;
            // Bottom padding equal to the card's height keeps the map's centre and controls above
            // the card.
            mGoogleMap.setPadding(0, 0, 0, mContainerTripInProgress.getHeight());
            centerMap();
        }
        if (mCarId != null && addListener) {
            addListener = false;
            mDatabase.child("moviles").child(mCarId).child("estado").addValueEventListener(mCarListener);
        }
    }

    /**
     * Shows the searching ripple and the cancel button, and moves the camera to the chosen pickup
     * point at zoom 14.
     */
    private void showViewWainting() {
        isTripInProgress = true;
        mContainerCarProfile.setVisibility(View.GONE);
        mContainerQualify.setVisibility(View.GONE);
        mContainerTripInProgress.setVisibility(View.GONE);
        mNewTrip.setVisibility(View.GONE);
        mPinPickup.setVisibility(View.GONE);
        mMyLocation.setVisibility(View.GONE);
        mPlacesContainer.setVisibility(View.GONE);
        rotateFabBackward(mChevron);
        mFloatingInfo.setVisibility(View.GONE);
        mContainerPlaces.setVisibility(View.GONE);
        mRipple.setVisibility(View.VISIBLE);
        mRipple.startRippleAnimation();
        mCancelTrip.setVisibility(View.VISIBLE);
        mFinalizeTrip.setVisibility(View.GONE);
        if(mGoogleMap != null) {
            mGoogleMap.clear();
            mGoogleMap.setPadding(0, 0, 0, 0);
            mGoogleMap.animateCamera(CameraUpdateFactory
                    .newCameraPosition(new CameraPosition.Builder()
                            .target(mLastCameraPosition)
                            .zoom(14F)
                            .build()));
        }
    }

    /**
     * Shows the assigned-car card, pads the map by its height, attaches the car listener for
     * mCarId and adds the passenger marker at the trip's pickup point if it isn't already there.
     */
    private void showViewCarProfile() {
        isTripInProgress = true;
        mContainerQualify.setVisibility(View.GONE);
        mContainerTripInProgress.setVisibility(View.GONE);
        mRipple.setVisibility(View.GONE);
        mRipple.stopRippleAnimation();
        mNewTrip.setVisibility(View.GONE);
        mCancelTrip.setVisibility(View.VISIBLE);
        mFinalizeTrip.setVisibility(View.GONE);
        mMyLocation.setVisibility(View.GONE);
        mPinPickup.setVisibility(View.GONE);
        mPlacesContainer.setVisibility(View.GONE);
        rotateFabBackward(mChevron);
        mContainerPlaces.setVisibility(View.GONE);
        mContainerCarProfile.setVisibility(View.VISIBLE);
        if(mGoogleMap != null)
            mGoogleMap.setPadding(0, 0,0, mContainerCarProfile.getHeight());
        if (mCarId != null && addListener) {
            addListener = false;
            mDatabase.child("moviles").child(mCarId).child("estado").addValueEventListener(mCarListener);
        }
        if (mMarkerUser == null) {
            if (mGoogleMap != null)
                mMarkerUser = mGoogleMap.addMarker(new MarkerOptions()
                        .position(mCurrentTripLocation)
                        .draggable(true)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_passanger)));
        }
    }

    /**
     * Draws a marker from the custom_marker layout and loads the user's photo, when present, into
     * that layout with Glide.
     */
    private Marker addCustomMarker(final LatLng latLng) {
        IconGenerator iconFactory = new IconGenerator(this);
        iconFactory.setBackground(null);
        View markerView = View.inflate(this, R.layout.custom_marker, null);
        iconFactory.setContentView(markerView);
        ImageView image = markerView.findViewById(R.id.image);
        if (mUser.getPhotoUrl() != null) {
            Glide.with(getApplicationContext())
                    .load(mUser.getPhotoUrl())
                    .apply(RequestOptions.circleCropTransform())
                    .into(image);
        }
        MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(""))).position(latLng);
        return mGoogleMap.addMarker(markerOptions);
    }

    /**
     * Every item opens its screen or action and logs it. Returning true marks the item as
     * selected.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        switch (item.getItemId()) {
            case R.id.nav_trips:
                startActivity(new Intent(this, RideHistoryActivity.class));
                analyticsLogEvent("click_mis_viajes_menu", "Click en Mis viajes menu de navegacion");
                break;
            case R.id.nav_notification:
                startActivity(new Intent(this, NotificationsActivity.class));
                analyticsLogEvent("click_notificaciones_menu", "Click en Notificaciones menu de navegacion");
                break;
            case R.id.nav_chats:
                startActivity(new Intent(this, ConversationsActivity.class));
                analyticsLogEvent("click_chats_menu", "Click en Chats menu de navegacion");
                break;
            case R.id.nav_compartir:
                shareAll();
                analyticsLogEvent("click_compartir_menu", "Click en Compartir menu de navegacion");
                break;
            case R.id.nav_payment_method:
                startActivity(new Intent(this, PaymentMethodActivity.class));
                analyticsLogEvent("click_metodo_pago_menu", "Click en Metodos de pago menu de navegacion");
                break;
            case R.id.nav_qualify:
                startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse(
                        getResources().getString(R.string.app_play_store_url))));
                analyticsLogEvent("click_calificar_google_play_menu", "Click en Calificar menu de navegacion");
                break;
            case R.id.nav_sugerencia:
                startActivity(new Intent(this, SuggestionActivity.class));
                analyticsLogEvent("click_ayudanos_a_mejorar_menu", "Click en Ayudanos a mejorar menu de navegacion");
                break;
            case R.id.nav_signout:
                // Signing out triggers the auth listener, which opens the sign-in screen.
                signOut();
                analyticsLogEvent("click_cerrar_sesion_menu", "Click en Cerrar sesión menu de navegacion");
                break;
        }
        return true;
    }

    /**
     * Shares a text invite with the store link. One tenant also gets a second store link appended.
     */
    public void shareAll(){
        String mMessage = "¿Probaste la nueva APP de " + "*" + getResources().getString(R.string.app_name) +
                "*" + "?" +"\n\n" +
                " ¡Descargala y disfrutá de sus beneficios!" + "\n\n" +
                "_¡Descargala ya!_" + "\n\n" +
                "Android-> " + getResources().getString(R.string.app_play_store_url);
        // The extra line is added only for the tenant whose id matches this string.
        if (getString(R.string.tenant).equals("remisoeste"))
            mMessage = mMessage + "\n\n" + "iOS-> https://apps.apple.com/ar/app/remiss-oeste-san-juan/id1434882839";
        new Shareable.Builder(this)
                .message(mMessage)
                .url("")
                .build()
                .share();
    }

    /**
     * Keeps the map and applies the style, controls and camera listeners. Until this runs, map
     * calls elsewhere are skipped by their null checks.
     */
    @Override
    public void onMapReady(GoogleMap mGoogleMap) {
        this.mGoogleMap = mGoogleMap;
        setDefaultMapSettings();
    }

    private void setDefaultMapSettings() {
        if (mGoogleMap != null) {
            try {
                // Customise the styling of the base map using a JSON object defined
                // in a raw resource file.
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
            // Set listeners for camera movement.
            mGoogleMap.setOnCameraIdleListener(this);
            mGoogleMap.setOnCameraMoveStartedListener(this);
            // The blue my-location layer is turned on only if location permission was granted.
            // Without it the method returns after the settings above.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mGoogleMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Moves the camera to the user's last fix at zoom 16 and makes that point the pickup. Outside
     * a trip it also reverse-geocodes it. Without a fix it does nothing.
     */
    private void centerMap(){
        if(mLastLocation != null) {
            // Set a camera position to zoom at.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()))
                    .zoom(16.0f)
                    .build();
            if (mGoogleMap != null)
                mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            mLastCameraPosition = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            if (!isTripInProgress)
                new GeocodeAsyncTask().execute();
        }
    }

    /**
     * Reverse-geocodes mLastCameraPosition off the main thread and shows the result on the
     * floating label. The spinner on the pin is shown while the lookup runs.
     */
    private class GeocodeAsyncTask extends AsyncTask<Void, Void, Address> {

        String errorMessage = "";

        @Override
        protected void onPreExecute() {
            mFloatingInfo.setVisibility(View.GONE);
            mProgressBarPin.setVisibility(View.VISIBLE);
        }

        @Override
        protected Address doInBackground(Void... none) {
            Geocoder geocoder = new Geocoder(MapsActivity.this, Locale.getDefault());
            List<Address> addresses = null;
            // The camera position is read when the task runs, so a later camera move decides which
            // point is looked up.
            double lat = Double.parseDouble(String.valueOf(mLastCameraPosition.latitude));
            double lng = Double.parseDouble(String.valueOf(mLastCameraPosition.longitude));
            try {
                // Only the first matching address is requested.
                addresses = geocoder.getFromLocation(lat, lng, 1);
            } catch (IOException ioException) {
                // Catch network or other I/O problems.
                errorMessage = getString(R.string.servicio_no_disponible);
                mCurrentNumeration = "";
                mCurrentAddress = "";
                Log.d(TAG, errorMessage + " - " + ioException.getMessage());
            } catch (IllegalArgumentException illegalArgumentException) {
                // Catch invalid latitude or longitude values.
                errorMessage = getString(R.string.lat_lng_error);
                mCurrentNumeration = "";
                mCurrentAddress = "";
                Log.d(TAG, errorMessage + " - " + illegalArgumentException.toString());
            }
            // If the reverse geocode returned an address
            if (addresses != null && addresses.size() > 0) {
                return addresses.get(0);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Address addresses) {
            // Offline, the label shows the no-connection text whatever the geocoder returned.
            if (!isConnectedToInternet) {
                mFloatingInfo.setVisibility(View.VISIBLE);
                mProgressBarPin.setVisibility(View.GONE);
                mFloatingInfo.setText(R.string.sin_conexion);
            } else if (addresses != null) {
                // An address that arrives after a trip started is ignored, and the spinner stays
                // on.
                if (!isTripInProgress) {
                    mFloatingInfo.setVisibility(View.VISIBLE);
                    mProgressBarPin.setVisibility(View.GONE);
                    mCurrentAddress = addresses.getThoroughfare();
                    mCurrentNumeration = addresses.getFeatureName();
                    if (mCurrentAddress != null && mCurrentNumeration != null) {
                        // Some addresses return the street name as the feature name too. Then the
                        // name is shown once instead of repeated.
                        if (mCurrentAddress.equals(mCurrentNumeration)) {
                            mFloatingInfo.setText(mCurrentAddress);
                        } else {
                            mFloatingInfo.setText(String.format("%s %s", mCurrentAddress, mCurrentNumeration));
                        }
                    }
                } else {
                    mFloatingInfo.setVisibility(View.GONE);
                    mProgressBarPin.setVisibility(View.VISIBLE);
                }
            } else {
                // Online with no address, the spinner goes, the label stays hidden and the fields
                // are cleared, so a trip request carries no earlier street.
                mProgressBarPin.setVisibility(View.GONE);
                mCurrentAddress = "";
                mCurrentNumeration = "";
            }
        }
    }

    /**
     * Passes every result to the GPS detector first, then handles the trip request result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mGpsStatusDetector.checkOnActivityResult(requestCode, resultCode);
        // Check which request we're responding to
        switch (requestCode){
            case TRIP_REQUEST_CODE:
                // Make sure the request was successful
                if (resultCode == RESULT_OK) {
                    String idTrip = data.getStringExtra("result");
                    // A reservation returns a marker instead of a trip id and is not followed
                    // here.
                    if(idTrip != null && !idTrip.equals("reservation")) {
                        mSearch.setText(getResources().getString(R.string.buscando));
                        // The listener is attached with the returned id directly, and the id is
                        // then stored so the removal helpers can find the same path.
                        setOnTripListener(idTrip);
                        showViewWainting();
                        mPrefs.updateTrip(idTrip);
                        // Saves the pickup point as the last location only when it is within valid
                        // coordinate ranges.
                        if(coordinatesValid(mLastCameraPosition.latitude, mLastCameraPosition.longitude)) {
                            mPrefs.putString("lat", String.valueOf(mLastCameraPosition.latitude));
                            mPrefs.putString("lng", String.valueOf(mLastCameraPosition.longitude));
                        }
                    }
                } else {
                    // Any non-OK result clears the stored trip and prices.
                    mPrefs.updateTrip("");
                    mPrefs.putString("price", "");
                    mPrefs.putString("price_discount", "");
                    Log.d(TAG, "RESULT_CANCELED");
                }
                break;
        }
    }

    /**
     * Moves the user's location to the given point when it is valid and recentres. A missing
     * location is first created under the app's name as provider, and invalid coordinates keep the
     * old position.
     */
    private void setNewPosition(Double lat, Double lng) {
        if (mLastLocation == null)
            mLastLocation = new Location(getString(R.string.app_name));
        if (coordinatesValid(lat,lng)) {
            mLastLocation.setLatitude(lat);
            mLastLocation.setLongitude(lng);
        }
        centerMap();
    }

    /**
     * With GPS on, the location is cleared so the next fix recentres, and a pending global notice
     * is shown before the account check. With GPS off and no trip, the trip buttons are hidden
     * behind a snackbar until the rider asks to enable GPS again.
     */
    @Override
    public void onGpsSettingStatus(boolean enabled) {
        Log.d(TAG, "onGpsSettingStatus: " + enabled);
        if (enabled) {
            mFloatingInfo.setVisibility(View.GONE);
            mProgressBarPin.setVisibility(View.VISIBLE);
            mLastLocation = null;
            if (mPrefs.getGlobalNotification().isNotification()) {
                dialogGlobalNotification(true);
            } else {
                checkAccountDisabled();
            }
        } else {
            if (mPrefs.getTrip().isEmpty()) {
                mNewTrip.hide();
                mMyLocation.hide();
                Snackbar snackbar = Snackbar.make(mNewTrip, "Necesitamos que actives el GPS de tu dispositivo para ofrecerte un mejor servicio.", Snackbar.LENGTH_INDEFINITE);
                View view = snackbar.getView();
                view.setBackgroundResource(R.color.colorRed);
                TextView textHeader = view.findViewById(R.id.snackbar_text);
                textHeader.setMaxLines(4);
                snackbar.setActionTextColor(Color.WHITE);
                snackbar.setAction("Activar GPS", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mGpsStatusDetector.checkGpsStatus();
                        mNewTrip.show();
                        mMyLocation.show();
                    }
                }).show();
            }
        }
    }

    @Override
    public void onGpsAlertCanceledByUser() {

    }

    /**
     * Hides any open progress dialog and detaches both database listeners while their ids are
     * still known.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideProgressDialog();
        // The trip and car listeners live from onCreate to here.
        removeTripListener();
        removeCarListener();
    }

    /** Detaches the trip listener from the stored trip, while its id still names the path. */
    private void removeTripListener() {
        // With no stored trip there is no path to remove from.
        if (!mPrefs.getTrip().isEmpty()) {
            mDatabase.child("viajes").child(mPrefs.getTrip()).removeEventListener(mTripListener);
        }
    }

    /**
     * Detaches the car listener while mCarId still names its path, and sets addListener back so
     * the next assigned car attaches it again.
     */
    private void removeCarListener() {
        // Without mCarId the listener was never attached under a known path, so addListener is
        // left as it is.
        if (mCarId != null) {
            mDatabase.child("moviles").child(mCarId).child("estado").removeEventListener(mCarListener);
            addListener = true;
        }
    }

    /**
     * Registers everything onStop undoes. Receivers must be registered here, because onStop
     * unregisters them without checking.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        startLocationTracking();
        // Relies on the adapter built by startPlaces.
        mAdapter.startListening();
        registerInternetCheckReceiver();
        registerReceiver(mGpsSwitchStateReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        // An arrival notice received while away is shown again with the blinking banner.
        if (mPrefs.getBoolean("llegada_notif")) {
            mTaxiArrival.setVisibility(View.GONE);
            mTaxiArrived.setVisibility(View.VISIBLE);
            startAnimation();
        }
        // A reservation that became a trip while away is followed once, and then the flag is
        // cleared.
        if (mPrefs.getBoolean("reservation")) {
            if (!mPrefs.getTrip().isEmpty()) {
                setOnTripListener(mPrefs.getTrip());
            }
            mPrefs.putBoolean("reservation", false);
        }
        checkPlaces();
        mAuth.addAuthStateListener(mAuthListener);
        // Skipped on the first start, since onCreate already ran the check.
        if (isCheckGPS && !isGpsEnabled(this)) {
            mGpsStatusDetector.checkGpsStatus();
        }
        isCheckGPS = true;
        // Outside a trip, returning to the screen recentres on the user.
        if (!isTripInProgress) {
            getLastLocation(true);
            centerMap();
        }
    }

    /**
     * Arrival notice events switch the banner to "arrived" and start the blinking animation.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NotificationEvent event) {
        if (event.isNotification()) {
            mTaxiArrival.setVisibility(View.GONE);
            mTaxiArrived.setVisibility(View.VISIBLE);
            startAnimation();
        }
    }

    /**
     * A global notice opens the blocking dialog without an account check. Other notices show a
     * 5-second banner that opens the notifications screen when tapped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DriverNotificationEvent event) {
        if (event.isGlobal()) {
            dialogGlobalNotification(false);
        } else {
            Alerter.create(this)
                    .setTitle(event.getTitle())
                    .setText(event.getMessage())
                    .setIcon(R.drawable.ic_message_text_outline_white_24dp)
                    .setDuration(5000)
                    .setBackgroundColorRes(R.color.colorAccent)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(MapsActivity.this, NotificationsActivity.class));
                        }
                    })
                    .show();
        }
    }

    /**
     * Shows the arrival message as a 5-second banner with no tap action.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final ArrivalNotificationEvent event) {
        Alerter.create(this)
                .setTitle(event.getTitle())
                .setText(event.getMessage())
                .setIcon(R.drawable.ic_taxi_white_24dp)
                .setDuration(5000)
                .setBackgroundColorRes(R.color.colorAccent)
                .show();
    }

    /**
     * A chat message shows a banner that opens that conversation with its sender when tapped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final MessageModel event) {
        Alerter.create(this)
                .setTitle(event.getSenderName())
                .setText(event.getText())
                .setIcon(R.drawable.ic_message_text_outline_white_24dp)
                .setDuration(5000)
                .setBackgroundColorRes(R.color.colorAccent)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MapsActivity.this, MessagesActivity.class);
                        intent.putExtra("conversationId", event.getConversationId());
                        intent.putExtra("rideId", event.getConversationId());
                        intent.putExtra("displayName", event.getSenderName());
                        intent.putExtra("userId", event.getSender());
                        startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Follows the stored trip when a reservation event arrives and the reservation flag is set,
     * then clears the flag so later events don't attach it again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ReservationEvent event) {
        if (event.isReservation() && mPrefs.getBoolean("reservation")) {
            if (!mPrefs.getTrip().isEmpty()) {
                setOnTripListener(mPrefs.getTrip());
            }
            mPrefs.putBoolean("reservation", false);
        }
    }

    /**
     * Attaches the blink animation from the blinking resource to the arrived banner.
     */
    private void startAnimation(){
        Animation startAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking);
        mTaxiArrived.setAnimation(startAnimation);
    }

    /**
     * Mirrors onStart, removing location updates, the adapter, both receivers and the auth
     * listener, so callbacks stop while the screen is not visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        removeLocationUpdates();
        mAdapter.stopListening();
        unregisterReceiver(receiverConnectivity);
        unregisterReceiver(mGpsSwitchStateReceiver);
        if(mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    /**
     * Clears the client, callback and request after removing updates, so startLocationTracking
     * must rebuild them.
     */
    public void removeLocationUpdates() {
        Log.i(TAG, "Removing location updates");
        try {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            mFusedLocationClient = null;
            mLocationCallback = null;
            mLocationRequest = null;
        } catch (SecurityException e) {
            Log.e(TAG, "Lost location permission. Could not remove updates. " + e);
        }
    }

    /**
     * Listens for Wi-Fi state and connectivity broadcasts. receiverConnectivity works out the real
     * status itself on each one.
     */
    private void registerInternetCheckReceiver() {
        IntentFilter internetFilter = new IntentFilter();
        internetFilter.addAction("android.net.wifi.STATE_CHANGE");
        internetFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(receiverConnectivity, internetFilter);
    }

    /**
     * Updates isConnectedToInternet from ConnectivityStatus on each broadcast, whatever the
     * broadcast was.
     */
    private BroadcastReceiver receiverConnectivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ConnectivityStatus.isConnected(getApplicationContext())) {
                isConnectedToInternet = false;
                Log.d(TAG, "Sin internet");
            } else {
                isConnectedToInternet = true;
                Log.d(TAG, "Con internet");
            }
        }
    };

    /**
     * Back sends the user to the home screen, so this activity stays alive with its state and
     * listeners.
     */
    @Override
    public void onBackPressed() {
        Intent setIntent = new Intent(Intent.ACTION_MAIN);
        setIntent.addCategory(Intent.CATEGORY_HOME);
        startActivity(setIntent);
    }

    /**
     * When the camera stops, its target becomes the pickup point. Outside a trip it is
     * reverse-geocoded and logged as a manual correction.
     */
    @Override
    public void onCameraIdle() {
        //Metodo que se ejecuta cuando el movimiento de la camara es completado
       if(mGoogleMap != null) {
           mLastCameraPosition = mGoogleMap.getCameraPosition().target;
           if (!isTripInProgress) {
               new GeocodeAsyncTask().execute();
               analyticsLogEvent("pasajero_corrige_ubicacion_mapa", "El pasajero corrige su ubicación en el mapa");
           }
       }
    }

    /**
     * Only moves the user drags hide the label and show the spinner. Camera animations started by
     * code don't.
     */
    @Override
    public void onCameraMoveStarted(int reason) {
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            mFloatingInfo.setVisibility(View.GONE);
            mProgressBarPin.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When providers change and GPS is off, the GPS check runs again and leads to
     * onGpsSettingStatus.
     */
    private BroadcastReceiver mGpsSwitchStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                if (!isGpsEnabled(MapsActivity.this)) {
                    mGpsStatusDetector.checkGpsStatus();
                }
            }
        }
    };

    /**
     * Straight-line distance in meters between car and pickup, shown as an arrival estimate.
     */
    private void showDistance(LatLng carLatLng, LatLng tripLatLng) {
        double meters = SphericalUtil.computeDistanceBetween(carLatLng, tripLatLng);
        mTimeArrival.setText(formatNumber(meters));
    }

    /**
     * Minutes assume 5 m per second, truncated: 2400 m gives (int)480 / 60 = 8, so "Llega en 8 min
     * aprox.". Beyond about 4500 m (15 min) the text becomes the calculating message. The zoom is
     * set from the distance: 800 m gives 15, 300 m gives 16, and 2400 m gives getZoomLevel(3600) =
     * 13.
     */
    private String formatNumber(double meters) {
        int minutes = (int) (meters/5)/(60);
        if (meters >= 1000) {
            meters = meters/1000;
            mZoom = getZoomLevel(meters * 1500);
            if (minutes >= 15) {
                return "Calculando tiempo de espera...";
            } else {
                return "Llega en " + minutes + " min aprox.";
            }

        } else {
            if (meters > 500) {
                mZoom = getZoomLevel(1500);
            } else {
                mZoom = getZoomLevel(750);
            }
        }
        if (minutes >= 15) {
            return "Calculando tiempo de espera...";
        } else if (minutes > 0){
            return "Llega en " + minutes + " min aprox.";
        } else {
            return "Está a pocos metros";
        }
    }

    /**
     * Zoom 16 at 750 m, one level less each time the distance doubles, truncated: 1500 m gives 15,
     * 3600 m gives 13.74 and so 13.
     */
    private int getZoomLevel(double meters) {
        double zoom = 16 - Math.log(meters/750) / Math.log(2);
        return (int) zoom;
    }

    /**
     * SimpleDateFormat treats the number as milliseconds since the epoch and prints its minute
     * field followed by " min".
     */
    private String getMin(double meters) {
        SimpleDateFormat df = new SimpleDateFormat("m' min'");
        return df.format(meters);
    }

    /**
     * Calls the cancel function. On failure it calls itself again until countRetryCall reaches 3,
     * so there are at most 4 attempts, then it shows an error toast. On success the listener is
     * removed before the stored id is cleared, and state 6 resets the screen.
     */
    private void tripCancel() {
        showProgressDialog(getString(R.string.progress_canceling_trip));
        despachoCancelarViaje()
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        hideProgressDialog();
                        if (!task.isSuccessful()) {
                            Exception e = task.getException();
                            if(e instanceof FirebaseFunctionsException){
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                FirebaseFunctionsException.Code code = ffe.getCode();
                                Object details = ffe.getDetails();
                            }
                            // A failed call is retried up to 3 more times, for 4 attempts in all.
                            // The counter is shared with tripFinalizar and is reset when retries
                            // run out or a call succeeds.
                            if(countRetryCall < 3) {
                                countRetryCall++;
                                tripCancel();
                            } else{
                                countRetryCall = 0;
                                Toast.makeText(MapsActivity.this, getString(R.string.error_profile_update), Toast.LENGTH_SHORT).show();
                            }
                            Log.w(TAG, "despachoCancelarViaje:onFailure", e);
                        } else {
                            countRetryCall = 0;
                            Log.d(TAG, "Resultado: " + String.valueOf(task.getResult()));
                            removeTripListener();
                            mPrefs.updateTrip("");
                            mPrefs.putString("price", "");
                            mPrefs.putString("price_discount", "");
                            updateView(6);
                        }
                    }
                });
    }

    /**
     * Sends the trip id and the API key from resources to the cancel function with a 60-second
     * timeout. The returned data must be a Boolean, or the cast fails and the task goes down the
     * failure path.
     */
    private Task<Boolean> despachoCancelarViaje() {
        // Create the arguments to the callable function.
        Map<String, Object> data = new HashMap<>();
        data.put("apiKey", getString(R.string.ixvidex_api_key));
        data.put("viaje_id", mPrefs.getTrip());

        // Call the function
        return mFunctions
                .getHttpsCallable("httpOnCallPasajerosViajeV2CancelarViaje")
                .withTimeout(60, TimeUnit.SECONDS)
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, Boolean>() {
                    @Override
                    public Boolean then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        // This continuation runs on either success or failure, but if the task
                        // has failed then getResult() will throw an Exception which will be
                        // propagated down.
                        Log.d(TAG, "Result: " + task.getResult().getData().toString());
                        Boolean result = (Boolean) task.getResult().getData();
                        return result;
                    }
                });
    }

    /**
     * Same retry scheme as tripCancel. On success, finalizarViaje detaches the listeners and shows
     * the rating view while the trip id is kept.
     */
    private void tripFinalizar() {
        showProgressDialog(getString(R.string.progress_ending_trip));
        despachoFinalizarViaje()
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        hideProgressDialog();
                        if (!task.isSuccessful()) {
                            Exception e = task.getException();
                            if(e instanceof FirebaseFunctionsException){
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                FirebaseFunctionsException.Code code = ffe.getCode();
                                Object details = ffe.getDetails();
                            }
                            // This uses the same retry counter as cancelling.
                            if(countRetryCall < 3) {
                                countRetryCall++;
                                tripFinalizar();
                            } else{
                                countRetryCall = 0;
                                Toast.makeText(MapsActivity.this, getString(R.string.error_profile_update), Toast.LENGTH_SHORT).show();
                            }
                            Log.w(TAG, "despachoFinalizandoViaje:onFailure", e);
                        } else {
                            countRetryCall = 0;
                            Log.d(TAG, "Resultado: " + String.valueOf(task.getResult()));
                            finalizarViaje();
                        }
                    }
                });
    }

    /**
     * Same call shape as the cancel function, aimed at the finish function.
     */
    private Task<Boolean> despachoFinalizarViaje() {
        // Create the arguments to the callable function.
        Map<String, Object> data = new HashMap<>();
        data.put("apiKey", getString(R.string.ixvidex_api_key));
        data.put("viaje_id", mPrefs.getTrip());

        // Call the function
        return mFunctions
                .getHttpsCallable("httpOnCallPasajerosViajeV2FinalizarViaje")
                .withTimeout(60, TimeUnit.SECONDS)
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, Boolean>() {
                    @Override
                    public Boolean then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        // This continuation runs on either success or failure, but if the task
                        // has failed then getResult() will throw an Exception which will be
                        // propagated down.
                        Log.d(TAG, "Result: " + task.getResult().getData().toString());
                        Boolean result = (Boolean) task.getResult().getData();
                        return result;
                    }
                });
    }

    /**
     * Waits 2 s, then chains three tooltips: my-location for 5 s, then the pin and the new-trip
     * button for 6 s each. Each step is shown only while isViewTips is false. Only finishing the
     * third adds one to the user's tip counter, and checkPlaces stops starting tips once the
     * counter reaches 3.
     */
    private void viewTips() {
        if(!isViewTips) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isViewTips) {
                        ViewTooltip
                                .on(MapsActivity.this, mMyLocation)
                                .autoHide(true, 5000)
                                .corner(30)
                                .color(Color.parseColor("#11A788"))
                                .position(ViewTooltip.Position.LEFT)
                                .text(getString(R.string.tip_message_my_location))
                                .onHide(new ViewTooltip.ListenerHide() {
                                    @Override
                                    public void onHide(View view) {
                                        if (!isViewTips) {
                                            ViewTooltip
                                                    .on(MapsActivity.this, mPinPickup)
                                                    .autoHide(true, 6000)
                                                    .corner(30)
                                                    .color(Color.parseColor("#11A788"))
                                                    .position(ViewTooltip.Position.TOP)
                                                    .text(getString(R.string.tip_message_move_map))
                                                    .onHide(new ViewTooltip.ListenerHide() {
                                                        @Override
                                                        public void onHide(View view) {
                                                            if (!isViewTips) {
                                                                ViewTooltip
                                                                        .on(MapsActivity.this, mNewTrip)
                                                                        .autoHide(true, 6000)
                                                                        .corner(30)
                                                                        .color(Color.parseColor("#11A788"))
                                                                        .position(ViewTooltip.Position.LEFT)
                                                                        .text(getString(R.string.tip_message_new_ride))
                                                                        .onHide(new ViewTooltip.ListenerHide() {
                                                                            @Override
                                                                            public void onHide(View view) {
                                                                                isViewTips = true;
                                                                                mPrefs.putInt(mUser.getUid() + "_tips", mPrefs.getInt(mUser.getUid() + "_tips") + 1);
                                                                            }
                                                                        }).show();
                                                            }
                                                        }
                                                    }).show();
                                        }
                                    }
                                }).show();
                    }
                }
            }, 2000);
        }
    }

    /**
     * Shows one of four rider reminders at random below the toolbar for 5 seconds.
     */
    private void showRiderMessages() {
        String[] items = {"Revisá que no dejas pertenencias en el auto",
                "Ayudanos a mejorar el servicio, calificando a los conductores o  bloqueándolo",
                "Recordá que siempre podés pedir el ticket", "¡Gracias por elegirnos!"};
        Random r = new Random();
        String randomItem = items[r.nextInt(items.length)];
        int color = ContextCompat.getColor(this, R.color.colorAccent);
        ViewTooltip
                .on(MapsActivity.this, toolbar)
                .autoHide(true, 5000)
                .position(ViewTooltip.Position.BOTTOM)
                .align(ViewTooltip.ALIGN.CENTER)
                .color(color)
                .corner(30)
                .distanceWithView(0)
                .text(randomItem)
                .show();
    }

    /*
    * Movable Marker
    *
    **/
    public void animateMarker(Location toPosition, Marker marker) {
        // Moves the marker from its current position to the new fix over seconds × 850 ms, for
        // example 4 s gives 3400 ms. Position and rotation are interpolated linearly.
        if (marker != null) {
            final LatLng startPosition = marker.getPosition();
            final LatLng endPosition = new LatLng(toPosition.getLatitude(), toPosition.getLongitude());
            final float startRotation = marker.getRotation();
            Log.d(TAG, "Seconds animation: " + mPrefs.getSeconds());
            final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.LinearFixed();
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(mPrefs.getSeconds() * 850L);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Any error during a frame is swallowed, so that frame simply isn't updated.
                    try {
                        float v = animation.getAnimatedFraction();
                        LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, endPosition);
                        marker.setPosition(newPosition);
                        marker.setRotation(computeRotation(v, startRotation, toPosition.getBearing()));
                    } catch (Exception ex) {
                        // Ignored
                    }
                }
            });
            valueAnimator.start();
        }
    }

    /**
     * Position interpolation used by animateMarker. LinearFixed interpolates latitude and
     * longitude separately.
     */
    private interface LatLngInterpolator {
        LatLng interpolate(float fraction, LatLng a, LatLng b);

        class LinearFixed implements LatLngInterpolator {
            @Override
            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                double lngDelta = b.longitude - a.longitude;
                // Take the shortest path across the 180th meridian.
                if (Math.abs(lngDelta) > 180) {
                    // For example, from longitude 179 to -179 the delta of -358 becomes 2, so
                    // halfway gives 180 instead of 0.
                    lngDelta -= Math.signum(lngDelta) * 360;
                }
                double lng = lngDelta * fraction + a.longitude;
                return new LatLng(lat, lng);
            }
        }
    }

    /**
     * Turns along the shorter arc. From 350 to 10 the offset is 20, so clockwise, and halfway
     * gives 360 % 360 = 0. From 10 to 350 the offset is 340, so −20, anticlockwise, and halfway
     * gives 0. The result is always kept in [0, 360).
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

    /**
     * A point is valid when it lies strictly inside the service area box from remote config
     * (defaulting to nearly the whole globe) and outside a small excluded box. One tenant uses a
     * different excluded box. A point inside the excluded box, or outside the area, returns false.
     */
    public boolean isValidLatLng(double lat, double lng) {
        LatLng latLngMin = new LatLng(Double.valueOf(mPrefs.getString("map_area_bottom_left_lat", "-89")),
                Double.valueOf(mPrefs.getString("map_area_bottom_left_lng", "-179")));
        LatLng latLngMax = new LatLng(Double.valueOf(mPrefs.getString("map_area_top_right_lat", "89")),
                Double.valueOf(mPrefs.getString("map_area_top_right_lng", "179")));
        Log.d(TAG, "isValidLatLng: compare " + (new LatLng(lat,lng)).toString());
        Log.d(TAG, "isValidLatLng: bottom " + latLngMin.toString());
        Log.d(TAG, "isValidLatLng: top " + latLngMax.toString());
        boolean isValid = true;
        LatLng latLngMinLimit = new LatLng(-31.5776 , -68.4309);
        LatLng latLngMaxLimit = new LatLng(-31.5651 , -68.4163);

        if(getString(R.string.tenant).equals("tutaxisanrafael")) {
            latLngMinLimit = new LatLng(-34.601570, -68.315834);
            latLngMaxLimit = new LatLng(-34.599504, -68.312166);
        }

        if(lat < latLngMax.latitude && lat > latLngMin.latitude && lng < latLngMax.longitude && lng > latLngMin.longitude){
            if(lat > latLngMaxLimit.latitude || lng > latLngMaxLimit.longitude || lat < latLngMinLimit.latitude || lng < latLngMinLimit.longitude) {
                isValid = true;
            }else {
                isValid = false;
            }
        }else {
            isValid = false;
        }
        return isValid;
    }

    /**
     * Loads the tenant's mobile promo once the rider hasn't closed it yet. The model is kept for
     * the femaleDriver option, and the dialog opens only when it has a non-empty image.
     */
    private void checkPromo() {
        if (!isPromo) {
            mFirestore.collection("tenants").document(getResources().getString(R.string.tenant))
                    .collection("promos").document("mobile")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful() && task.getResult() != null) {
                                mPromoMobile = task.getResult().toObject(PromoModel.class);
                                if (mPromoMobile != null && mPromoMobile.getImage() != null && !mPromoMobile.getImage().isEmpty()) {
                                    dialogDiscount(mPromoMobile);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Reads the accountDisabled flag once. True opens the sign-out dialog. A false or missing flag
     * goes on to the promo check.
     */
    private void checkAccountDisabled() {
        mDatabase.child("clientes_moviles").child(mUser.getUid()).child("accountDisabled").addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            Boolean disabled = dataSnapshot.getValue(Boolean.class);
                            if (disabled != null && disabled) {
                                dialogAccountDisabled();
                            } else {
                                checkPromo();
                            }
                        } else {
                            checkPromo();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * The dialog can't be dismissed, and its only button signs the user out.
     */
    private void dialogAccountDisabled() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.user_disable_title));
        builder.setCancelable(false);
        builder.setMessage(Html.fromHtml(String.format(getString(R.string.user_disable_message),
                getString(R.string.app_name))))
                .setPositiveButton("ENTENDIDO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        signOut();
                    }
                });
        builder.create().show();
    }

    /**
     * Shows the stored global notice, then clears it so it won't be shown again. When opened from
     * the GPS flow, the account check runs after OK.
     */
    private void dialogGlobalNotification(final boolean needsCheck) {
        GlobalNotificationModel globalNotificationModel = mPrefs.getGlobalNotification();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(globalNotificationModel.getTitle());
        builder.setCancelable(false);
        builder.setMessage(globalNotificationModel.getMessage())
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mPrefs.updateGlobalNotification(new GlobalNotificationModel(false, "", ""));
                        if (needsCheck) {
                            checkAccountDisabled();
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * Shows the promo image, hiding the spinner whether the load succeeds or fails. ENTENDIDO sets
     * isPromo so checkPromo won't show it again.
     */
    private void dialogDiscount(PromoModel promoModel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View mView = LayoutInflater.from(this).inflate(R.layout.dialog_promo, null);
        ImageView discountImage = mView.findViewById(R.id.discount_image);
        final ProgressBar progressBarImage = mView.findViewById(R.id.progressBar);
        Glide.with(getApplicationContext())
                .load(promoModel.getImage())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        progressBarImage.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        progressBarImage.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(discountImage);
        builder.setView(mView);
        builder.setCancelable(false);
        builder.setPositiveButton("ENTENDIDO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                isPromo = true;
            }
        });
        builder.show();
    }

    /**
     * True only for latitude in [-90, 90] and longitude in [-180, 180], bounds included.
     */
    public static boolean coordinatesValid(double lat, double lng) {
        if(lat >= -90 && lat <= 90)
            if(lng >= -180 && lng <= 180)
                return true;
        return false;
    }

    /**
     * If any inserted character is half of a surrogate pair, as most emoji are, the whole
     * insertion is replaced with "". Returning null accepts the text unchanged.
     */
    public static InputFilter EMOJI_FILTER = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int index = start; index < end; index++) {
                int type = Character.getType(source.charAt(index));
                if (type == Character.SURROGATE) {
                    return "";
                }
            }
            return null;
        }
    };

    /**
     * Sends the typed text to the driver unless it is empty or equals the user's display name.
     * Cancel only logs.
     */
    private void startDialogMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View mView = LayoutInflater.from(this).inflate(R.layout.dialog_message, null);
        final EditText message = mView.findViewById(R.id.message);
        message.requestFocus();
        builder.setView(mView);
        builder.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (!message.getText().toString().isEmpty() && !message.getText().toString().equals(mUser.getDisplayName())) {
                    sendDriverNotification(message.getText().toString().trim());
                    analyticsLogEvent("click_mensaje_conductor_enviar_dialog", "Click en botón de enviar mensaje a conductor");
                }
            }
        });
        builder.setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                analyticsLogEvent("click_mensaje_conductor_cancelar_dialog", "Click en botón de cancelar mensaje a conductor");
            }
        });
        builder.show();

    }

    /**
     * Without an assigned car nothing is written. Otherwise the notification is written under
     * notifications/{pushKey} through a multi-path update, and a toast reports the result.
     */
    private void sendDriverNotification(String message) {
        if(mCarId == null || mCarId.isEmpty()) {
            Toast.makeText(this, getString(R.string.message_no_sent), Toast.LENGTH_LONG).show();
            return;
        }
        DriverNotificationModel driverNotificationModel = new DriverNotificationModel(
                mUser.getDisplayName(),
                message,
                getString(R.string.message_client),
                mCarId
        );
        String key = mDatabase.child("notifications").push().getKey();

        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("/notifications/" + key, driverNotificationModel);
        mDatabase.updateChildren(childUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if(task.isSuccessful()) {
                    Toast.makeText(MapsActivity.this, getString(R.string.message_sent), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MapsActivity.this, getString(R.string.message_no_sent), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The activity reacts through mAuthListener, not here.
     */
    private void signOut(){
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Logs the event name with its description as the only parameter.
     */
    private void analyticsLogEvent(String eventValue, String eventDescription) {
        Bundle bundle = new Bundle();
        bundle.putString("description", eventDescription);
        mFirebaseAnalytics.logEvent(eventValue, bundle);
    }

    /**
     * Public with a View parameter so a layout can call it on click. It opens the store page and
     * shows a toast when no app can handle the link.
     */
    public void updateApp(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    getResources().getString(R.string.app_play_store_url)));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.error_google_play), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
    /**
     * True only when a location manager exists and its GPS provider is enabled. Network location
     * alone counts as off.
     */
    private boolean isGpsEnabled(Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
