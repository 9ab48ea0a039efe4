/*
 * Collects a pickup location, taken first from the "ride" intent extra, and a destination chosen
 * in LocationActivity, then requests a ride through the "dispatchNewRide" callable Cloud Function.
 * sendRide proceeds only once a destination is set: it shows a progress dialog, fetches the
 * instance id token, and dispatch sends it with the origin's data. A result other than "-1" is
 * handed back to the caller through setResult, and the activity finishes. Both location pickers
 * share one request code and are told apart by the "type" extra they return.
 */
package com.ixvidex.rider;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.ixvidex.rider.client.R;
import com.ixvidex.rider.client.utils.PrefsUtil;
import com.ixvidex.rider.models.RideModel;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RideActivity extends BaseActivity {

    private static final String TAG = RideActivity.class.getSimpleName();

    /**
     * Shared by selectOrigin and selectDestination. onActivityResult uses the returned "type"
     * extra, not the request code, to decide which field to fill.
     */
    public static final int DESTINATION_REQUEST_CODE = 56;

    private TextView mDestination;
    private TextView mOrigin;
    /**
     * Set from the "ride" extra and dereferenced in initUI, so that extra must be present. It is
     * the only location whose data reaches dispatchNewRide.
     */
    private RideModel mRideOrigin;
    /**
     * Set only by the picker result; sendRide does nothing while it is null.
     */
    private RideModel mRideDestination;
    private PrefsUtil mPrefs;

    private DatabaseReference mDatabase;
    private FirebaseFunctions mFunctions;
    private FirebaseUser mUser;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        initInstances();
        initUI();
    }

    private void initInstances() {

        mRideOrigin = (RideModel) getIntent().getSerializableExtra("ride");
        mPrefs = new PrefsUtil(RideActivity.this);

        mDatabase = FirebaseDatabase.getInstance()
                .getReference()
                .child("tenants")
                .child(getString(R.string.tenant));

        mFunctions = FirebaseFunctions.getInstance();
        mUser = FirebaseAuth.getInstance().getCurrentUser();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    private void initUI() {
        mOrigin = findViewById((R.id.origin));
        mDestination = findViewById((R.id.destination));
        // Falls back to the "select origin" text when the model has no address.
        mOrigin.setText((mRideOrigin.getAddress() != null) ? mRideOrigin.getAddress() : getString(R.string.seleccionar_origen));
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

    public void selectDestination(View view) {
        Intent intent = new Intent(this, LocationActivity.class);
        intent.putExtra("type", "destination");
        startActivityForResult(intent, DESTINATION_REQUEST_CODE);
    }

    public void selectOrigin(View view) {
        Intent intent = new Intent(this, LocationActivity.class);
        intent.putExtra("type", "origin");
        startActivityForResult(intent, DESTINATION_REQUEST_CODE);
    }

    public void selectDate(View v) {

        // The picker accepts only future dates and opens as a bottom sheet.
        new SingleDateAndTimePickerDialog.Builder(this)
                .mustBeOnFuture()
                .bottomSheet()
                .listener(new SingleDateAndTimePickerDialog.Listener() {
                    @Override
                    public void onDateSelected(Date date) {

                    }
                })
                .display();
    }

    public void sendRide(View view) {
        // Without a destination the tap is ignored silently, with no dialog or message.
        if (mRideDestination != null) {
            showProgressDialog("Enviando...");
            // The request is sent only after the instance id token arrives. The progress dialog
            // shown above is hidden in dispatch's completion callback, or here when no token comes.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            String newToken = instanceIdResult.getToken();
                            dispatch(newToken);
                            Log.d(TAG, "onSuccess: token received");
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            hideProgressDialog();
                            Log.w(TAG, "getInstanceId:onFailure", e);
                        }
                    });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DESTINATION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {

                RideModel location = (RideModel) data.getSerializableExtra("location");
                String type = data.getStringExtra("type");

                // Any type other than "destination" is treated as the origin.
                if (type.equals("destination")) {
                    mRideDestination = location;
                    mDestination.setText((mRideDestination.getAddress() != null) ? mRideDestination.getAddress() : getString(R.string.seleccionar_destino));
                } else {
                    mRideOrigin = location;
                    mOrigin.setText((mRideOrigin.getAddress() != null) ? mRideOrigin.getAddress() : getString(R.string.seleccionar_origen));
                }

            } else {
                Log.d(TAG, "error en TripActivity");
            }
        }
    }

    // Call Firebase Function to dispatch new Ride
    private void dispatch(String newToken) {

        // Only the origin model and the token are passed; the destination is not part of the
        // request.
        Task<String> callout = dispatchNewRide(
                mRideOrigin,
                newToken);

        callout.addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // The dialog is hidden first on both paths. A result of "-1" leaves the activity
                // open with nothing more done; any other value, such as "42", goes back in the
                // "result" extra with RESULT_OK.
                hideProgressDialog();
                if (task.isSuccessful()) {
                    String result = task.getResult();
                    Log.d(TAG, "onComplete: " + result);
                    if (result != null) {

                        if (!result.equals("-1")) {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("result", result);
                            setResult(Activity.RESULT_OK, returnIntent);
                            finish();
                        }
                    }
                } else {
                    // Task failed with an exception
                    Exception e = task.getException();
                    if (e instanceof FirebaseFunctionsException) {
                        FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                        FirebaseFunctionsException.Code code = ffe.getCode();
                        Object details = ffe.getDetails();
                    }
                    // A failure, including a function error or a non-integer reply, is only logged
                    // and the screen stays open.
                    Log.w(TAG, "despachoNuevoViaje:onFailure", e);
                }
            }
        });
    }

    /**
     * Builds the callable's argument map from the ride, the token and the signed-in user, with an
     * empty userName when the display name is null. The call times out after 60 seconds, and the
     * reply is turned into a String.
     */
    private Task<String> dispatchNewRide(RideModel curRide, String newToken) {

        // Create the arguments to the callable function.
        Map<String, Object> data = new HashMap<>();
        data.put("apiKey", getString(R.string.ixvidex_api_key));
        data.put("location_street_name", curRide.getAddress());
        data.put("location_comments", curRide.getMessage());
        data.put("dispatch_channel_type_id", 6);
        data.put("lat", curRide.getLat());
        data.put("lng", curRide.getLng());
        data.put("userToken", newToken);
        data.put("userName", mUser.getDisplayName() != null ? mUser.getDisplayName() : "");
        data.put("userUid", mUser.getUid());

        return mFunctions
                .getHttpsCallable("dispatchNewRide")
                .withTimeout(60, TimeUnit.SECONDS)
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        // This continuation runs on either success or failure, but if the task
                        // has failed then getResult() will throw an Exception which will be
                        // propagated down.
                        int result = (int) task.getResult().getData();
                        Log.d(TAG, "then: " + result);
                        return String.valueOf(result);
                    }
                });
    }

    private void analyticsLogEvent(String name, String result) {
        // The result text is logged under the "description" key of the named analytics event.
        Bundle bundle = new Bundle();
        bundle.putString("description", result);
        mFirebaseAnalytics.logEvent(name, bundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides a progress dialog that may still be showing if the activity is destroyed while a
        // request is pending.
        hideProgressDialog();
    }
}
