/*
 * Collects a pickup address for a passenger, then either dispatches a trip now or books it for a
 * chosen future time through Firebase callable functions. onCreate runs startInstances before
 * startViews, because the view setup reads the female-driver model that startInstances loads, and
 * the tips check afterwards uses the preferences and user it loads too. The origin place arrives
 * in the launching intent and prefills the form. Clicks route through onClick: picking a
 * destination opens another activity whose result triggers calculatePrice, and picking a date
 * switches the screen into reservation mode. Confirming calls tripDispatch or tripReservation, and
 * on success the activity returns RESULT_OK with a "result" extra and finishes. On failure it
 * swaps the form for an error panel or shows a dialog.
 */
package com.ixvidex.rider.client;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;
import com.github.florent37.viewtooltip.ViewTooltip;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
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
import com.ixvidex.rider.client.models.FemaleDriverModel;
import com.ixvidex.rider.client.models.PlaceModel;
import com.ixvidex.rider.client.utils.PrefsUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as its own click listener for every button and as the EasyPermissions callback target for
 * the call permission. Whether mDateReservation is null or set decides which confirm button is
 * visible, and so whether the trip is dispatched now or reserved.
 */
public class TripActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    private static final String TAG = "TripActivity";
    /**
     * Request code passed to startActivityForResult when opening DestinationMapActivity;
     * onActivityResult matches it before reading the chosen destination.
     */
    public static final int DESTINATION_REQUEST_CODE = 56;

    //views
    private EditText mAddressField, mNumerationField, mIndicationsField;
    /**
     * Wrapper of the street field; isValid clears its error first and then sets it again when the
     * street is empty.
     */
    private TextInputLayout mAddressTil;
    private TextView mReservationText;
    private TextView mErrorMessage, mTitleError;
    /**
     * mCallContent and mTripLayout are swapped when a dispatch fails or hits the trip limit: the
     * form is hidden and the panel with the call button is shown in its place.
     */
    private LinearLayout mCallContent, mTripLayout;
    private LinearLayout mReservationLayout;
    private LinearLayout mDiscountLayout;

    private Button mDispatchButton, mReservationButton;

    //location widgets
    private EditText mAddressDestinationField, mNumerationDestinationField;
    private LinearLayout mDestination, mReservation;
    private LinearLayout mDestinationLayout;
    /**
     * Card with the price and the distance, shown only after calculatePrice succeeds and hidden
     * again when the destination is deleted.
     */
    private CardView mTripPrice;
    private CheckBox mSavePlace;
    /**
     * Its checked state is sent as conductorFemenino in both the dispatch and the reservation
     * payloads; the box is hidden when no FemaleDriverModel came in the intent.
     */
    private CheckBox mDriverFemale;
    private FemaleDriverModel mFemaleDriver;


    private String mAddress;
    private String mNumeration;
    private String mIndications;
    /**
     * Database key of a place the user already saved; savePlace writes under it when isNew is
     * false.
     */
    private String mKey;
    /**
     * True when the origin is not yet among the user's saved places, read from the intent with a
     * default of false; savePlace uses it to choose between appending a new place and updating an
     * existing one.
     */
    private Boolean isNew;
    /**
     * Read from the intent and used only to log one extra analytics event after a successful
     * dispatch.
     */
    private boolean isCustomLocation;

    /**
     * Origin place from the "trip" extra. tripDispatch and tripReservation overwrite its address,
     * number and details with the trimmed field text before sending, and that same object is then
     * saved by savePlace and shown in the reservation dialog.
     */
    private PlaceModel mPlaceOrigin;
    /**
     * Null until a destination is picked and again after it is deleted. While null, the dispatch
     * payload carries no destination fields and calculatePrice must not run.
     */
    private PlaceModel mPlaceDestination;
    private PrefsUtil mPrefs;

    private FirebaseUser mUser;
    // [START declare_database_ref]
    private DatabaseReference mDatabase;
    /**
     * Client for the three callable functions used here: dispatch, reservation and price estimate,
     * each called with a 60 second timeout.
     */
    private FirebaseFunctions mFunctions;
    private FirebaseAnalytics mFirebaseAnalytics;
    // [END declare_database_ref]

    private Date mDateReservation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip);

        // App Bar
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // startInstances must come first: startViews reads mFemaleDriver, and the tips check below
        // dereferences mPrefs and mUser.
        startInstances();
        startViews();

        // Tips are shown while the per-user counter is below 3. The counter grows by one only when
        // the second tooltip in viewTips hides, so the tips keep appearing until three sequences
        // have run to the end.
        if(mPrefs.getInt(mUser.getUid()+ "_tips_trip") < 3){
            viewTips();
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
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The up arrow closes the activity without setting a result.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the non-view state: preferences, the female-driver option from the intent, the
     * database node scoped to the tenant string, the callable-functions client, the signed-in user
     * and analytics.
     */
    private void startInstances() {
        mPrefs = new PrefsUtil(this);
        mFemaleDriver = (FemaleDriverModel) getIntent().getSerializableExtra("femaleDriver");
        // [START initialize_database_ref]
        mDatabase = FirebaseDatabase.getInstance().getReference()
                .child("tenants").child(getString(R.string.tenant));
        // [END initialize_database_ref]

        mFunctions = FirebaseFunctions.getInstance();
        // mUser is dereferenced without a null check throughout the class, so this screen needs a
        // signed-in user.
        mUser = FirebaseAuth.getInstance().getCurrentUser();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        isCustomLocation = getIntent().getBooleanExtra("customLocation", false);
    }

    /**
     * Binds the views, reads the trip extras and prefills the origin fields. mPlaceOrigin is read
     * without a null check, so the launching intent has to carry a "trip" extra.
     */
    private void startViews() {
        isNew = getIntent().getBooleanExtra("isNew", false);
        mPlaceOrigin = (PlaceModel) getIntent().getSerializableExtra("trip");
        mKey = getIntent().getStringExtra("key");

        mAddressField = findViewById(R.id.address);
        mAddressTil = findViewById(R.id.address_til);
        mAddressDestinationField = findViewById(R.id.address_destination);
        mNumerationField = findViewById(R.id.numeration);
        mNumerationDestinationField = findViewById(R.id.numeration_destination);
        mIndicationsField = findViewById(R.id.indications);

        // Each text field gets only the emoji filter. setFilters replaces the field's whole filter
        // array, so any filter set on these fields before this point no longer applies.
        mAddressField.setFilters(new InputFilter[]{EMOJI_FILTER});
        mNumerationField.setFilters(new InputFilter[]{EMOJI_FILTER});
        mAddressDestinationField.setFilters(new InputFilter[]{EMOJI_FILTER});
        mNumerationDestinationField.setFilters(new InputFilter[]{EMOJI_FILTER});
        mIndicationsField.setFilters(new InputFilter[]{EMOJI_FILTER});
        mSavePlace = findViewById(R.id.save_place);
        mDriverFemale = findViewById(R.id.driverFemale);
        mReservationText = findViewById(R.id.reservation_text);
        mReservationLayout = findViewById(R.id.reservation_layout);

            // A missing address or missing details become empty strings, so setText never receives
            // null.
            mAddress = mPlaceOrigin.getAddress() != null ? mPlaceOrigin.getAddress() : "";
            mIndications = mPlaceOrigin.getDetails() != null ? mPlaceOrigin.getDetails() : "";
            mAddressField.setText(mAddress);
            mIndicationsField.setText(mIndications);

            mNumerationField.requestFocus();
            mNumeration = mPlaceOrigin.getNumeration() != null ? mPlaceOrigin.getNumeration(): "";
            mNumerationField.setText(mNumeration);

            // When the place's numeration equals its address, the number shown and kept is "0".
            // For example, address "Plaza" with numeration "Plaza" shows 0, while address "Main"
            // with numeration "120" keeps 120.
            if (mPlaceOrigin.getAddress() != null && mPlaceOrigin.getNumeration() != null) {
                if (mPlaceOrigin.getAddress().equals(mPlaceOrigin.getNumeration())) {
                    mNumerationField.setText("0");
                    mNumeration = "0";
                } else {
                    mNumerationField.setText(mPlaceOrigin.getNumeration());
                    mNumeration = mPlaceOrigin.getNumeration();
                }
            }

            mNumerationField.setSelection(mNumerationField.getText().length()); //numeration cursor in the end of field text
        mCallContent = findViewById(R.id.contentCall);
        mTripLayout = findViewById(R.id.trip_layout);
        mDestination = findViewById(R.id.destination_button);
        mReservation = findViewById(R.id.reservation_button);
        mDestinationLayout = findViewById(R.id.destination_layout);
        mErrorMessage = findViewById(R.id.error_message);
        mTitleError = findViewById(R.id.title_error_message);
        mTripPrice = findViewById(R.id.trip_price);
        mDiscountLayout = findViewById(R.id.discount_price_layout);

        mDispatchButton = findViewById(R.id.dispatch);
        mReservationButton = findViewById(R.id.reservation);

        // Click listeners
        mDispatchButton.setOnClickListener(this);
        mReservationButton.setOnClickListener(this);
        findViewById(R.id.call).setOnClickListener(this);
        findViewById(R.id.reservation_delete).setOnClickListener(this);

        mDestination.setOnClickListener(this);
        mReservation.setOnClickListener(this);
        findViewById(R.id.delete_destination).setOnClickListener(this);
        // The box is visible only when a model is present and enabled only when the model reports
        // enabled. Its label falls back to a fixed Spanish title when the model has no title or an
        // empty one.
        mDriverFemale.setVisibility(mFemaleDriver != null ? View.VISIBLE : View.GONE);
        mDriverFemale.setEnabled(mFemaleDriver != null && mFemaleDriver.isEnabled() ? true : false);
        mDriverFemale.setText(mFemaleDriver != null && mFemaleDriver.getTitle() != null && !mFemaleDriver.getTitle().isEmpty() ?
                mFemaleDriver.getTitle() : "Conductor femenino");
        // Checking the box opens the explanation dialog; unchecking it does nothing more.
        mDriverFemale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showDriverFemaleMessage();
                }
            }
        });
    }

    /**
     * The message and title fall back to fixed texts when the model or its fields are null or
     * empty. The dialog cannot be cancelled, so one of its buttons has to be pressed. ENTENDIDO
     * keeps the box checked. NO, GRACIAS unchecks it, which re-enters the listener with false and
     * so does not reopen the dialog.
     */
    private void showDriverFemaleMessage() {
        String message = String.format("%s",
                mFemaleDriver != null && mFemaleDriver.getMessage() != null && !mFemaleDriver.getMessage().isEmpty() ?
                        mFemaleDriver.getMessage() : "Servicio de conductoras, con mucha demanda de viajes.");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(mFemaleDriver != null && mFemaleDriver.getTitle() != null && !mFemaleDriver.getTitle().isEmpty() ?
                mFemaleDriver.getTitle() : "Conductor femenino")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("ENTENDIDO",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        })
                .setNegativeButton("NO, GRACIAS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDriverFemale.setChecked(false);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Validation only requires a street name; the trip is not sent until the token fetch
            // below succeeds.
            case R.id.dispatch:
                analyticsLogEvent("click_confirmar_viaje_button", "Click en botón de confirmar viaje");
                if(isValid()){
                    showProgressDialog(getString(R.string.progress_sending));
                    // A dispatch needs the instance ID token first. The progress dialog is shown
                    // before the fetch and hidden in tripDispatch's completion listener, or here
                    // when the fetch fails.
                    FirebaseInstanceId.getInstance().getInstanceId()
                            .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                                @Override
                                public void onSuccess(InstanceIdResult instanceIdResult) {
                                    // The token is passed on and goes into the dispatch payload as
                                    // clienteToken.
                                    String newToken = instanceIdResult.getToken();
                                    tripDispatch(newToken);
                                    Log.d("newToken", newToken);
                                }
                            })
                            .addOnFailureListener(this, new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    hideProgressDialog();
                                    Toast.makeText(TripActivity.this, getString(R.string.por_favor_vuelve_a_intentar), Toast.LENGTH_LONG).show();
                                }
                            });
                }

                break;
            // The null check still guards a press on this button when no date is set, showing a
            // message instead of calling the function.
            case R.id.reservation:
                analyticsLogEvent("click_reservar_viaje_button", "Click en botón de reservar viaje");
                if(isValid()){
                    if(mDateReservation != null){
                        //Click en botón de reservar
                        tripReservation();
                    }else {
                        Toast.makeText(this, getString(R.string.error_reservation_message), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Opens the date picker; a chosen date switches the screen into reservation mode.
            case R.id.reservation_button:
                viewDate();
                analyticsLogEvent("click_seleccionar_fecha_reserva_button", "Click en botón de seleccionar fecha reserva");
                break;
            // The chosen place comes back in onActivityResult under DESTINATION_REQUEST_CODE.
            case R.id.destination_button:
                Intent intent = new Intent(this, DestinationMapActivity.class);
                startActivityForResult(intent, DESTINATION_REQUEST_CODE);
                analyticsLogEvent("click_destino_seleccionar_button", "Click en botón de seleccionar destino");
                break;
            // Undoes what onActivityResult and calculatePrice set up. It restores the picker
            // button, hides the destination and price views, and empties the stored price strings.
            // It also nulls the destination, so the next dispatch sends none.
            case R.id.delete_destination:
                mDestination.setVisibility(View.VISIBLE);
                mDestinationLayout.setVisibility(View.GONE);
                mTripPrice.setVisibility(View.GONE);
                mDiscountLayout.setVisibility(View.GONE);
                mAddressDestinationField.setText(null);
                mNumerationDestinationField.setText(null);
                mPrefs.putString("price", "");
                mPrefs.putString("price_discount", "");
                mPlaceDestination = null;
                analyticsLogEvent("click_limpiar_destino_button", "Click en botón de limpiar destino seleccionado");

                break;
            // Reverses the state that viewDate set. The dispatch button returns, the reservation
            // label and layout are hidden, and the date is cleared, so the next confirm is an
            // immediate trip.
            case R.id.reservation_delete:
                //borrar la fecha de reserva
                mDispatchButton.setVisibility(View.VISIBLE);
                mReservationButton.setVisibility(View.GONE);
                mReservationText.setText("");
                mReservationLayout.setVisibility(View.GONE);
                mReservation.setVisibility(View.VISIBLE);
                mDateReservation = null;
                analyticsLogEvent("click_limpiar_fecha_reserva_button", "Click en botón de limpiar fecha reserva");
                break;
            // The call permission is checked or requested inside accessCall.
            case R.id.call:
                analyticsLogEvent("click_llamar_empresa_button", "Click en botón de llamar a la empresa");
                accessCall();
                break;
        }
    }

    /**
     * Returns false and marks the street field when it is empty. Any earlier error is cleared
     * first, so a corrected field loses its message. Number and indications are not checked.
     */
    private boolean isValid() {
        mAddressTil.setError(null);

        String address = mAddressField.getText().toString();
        if (address.isEmpty()) {
            mAddressTil.setError(getString(R.string.street_empty));
            return false;
        }

        return true;
    }

    /**
     * Runs only after the token fetch has succeeded. The analytics checks compare the untrimmed
     * field text against the original place, so a trailing space alone counts as a change. The
     * place is then overwritten with the trimmed text before the call.
     */
    private void tripDispatch(final String newToken) {
        //event check
        if(mPlaceOrigin.getAddress() != null &&  !mPlaceOrigin.getAddress().equals(mAddressField.getText().toString())){
            analyticsLogEvent("pasajero_cambio_calle", "El pasajero cambió el nombre de la calle");
        }
        if(mPlaceOrigin.getNumeration() != null &&  !mPlaceOrigin.getNumeration().equals(mNumerationField.getText().toString())){
            analyticsLogEvent("pasajero_cambio_numeracion", "El pasajero cambió la numeración de la calle");
        }
        mPlaceOrigin.setAddress(mAddressField.getText().toString().trim());
        mPlaceOrigin.setNumeration(mNumerationField.getText().toString().trim());
        mPlaceOrigin.setDetails(mIndicationsField.getText().toString().trim());
        if(mPlaceOrigin.getDetails() != null && !mPlaceOrigin.getDetails().isEmpty() )
            analyticsLogEvent("pasajero_agrego_indicaciones", "El pasajero agregó indicaciones para el conductor");
        // The listener hides the progress dialog shown in onClick whatever the outcome, before
        // branching on success.
        despachoNuevoViaje(mPlaceOrigin, newToken)
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        hideProgressDialog();
                        if (task.isSuccessful()) {
                            String idTrip = task.getResult();

                            // The place is saved after any successful call, even when the server
                            // then reports the trip limit.
                            if (mSavePlace.isChecked()) {
                                savePlace(mPlaceOrigin);
                                analyticsLogEvent("pasajero_guardo_lugar", "El pasajero activo la opción de guardar mis lugares");
                            }

                            // A viaje_id of "-1" is treated as the passenger's trip limit being
                            // reached. Any other id ends the activity with that id as the "result"
                            // extra.
                            if (idTrip != null && !idTrip.equals("-1")) {
                                Intent data = new Intent();
                                data.putExtra("result", idTrip);
                                setResult(Activity.RESULT_OK, data);
                                if(isCustomLocation){
                                    analyticsLogEvent("pasajero_pedido_lejos_ubicacion_real", "Pedido de viaje lejos de ubicación real");
                                }
                                finish();
                            } else {
                                analyticsLogEvent("limite_de_viajes_superado", "Limite de viajes superado");
                                if (getSupportActionBar() != null)
                                    getSupportActionBar().setTitle("Limite superado");
                                // The limit message is the superado_limite text followed by the
                                // app name, joined by a space.
                                mErrorMessage.setText(String.format("%s %s", getResources().getString(R.string.superado_limite), getResources().getString(R.string.app_name)));
                                mTitleError.setText(R.string.title_supero_limite);
                                mCallContent.setVisibility(View.VISIBLE);
                                mTripLayout.setVisibility(View.GONE);
                            }
                        } else {
                            // Any failed call, including one that times out after 60 seconds,
                            // swaps the form for the generic error panel with the call button.
                            Exception e = task.getException();
                            if (e instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                FirebaseFunctionsException.Code code = ffe.getCode();
                                Object details = ffe.getDetails();
                            }
                            Log.w(TAG, "despachoNuevoViaje:onFailure", e);
                            if (getSupportActionBar() != null)
                                getSupportActionBar().setTitle("Error");
                            mTitleError.setText(R.string.no_se_pudo_pedir);
                            mErrorMessage.setText(R.string.ocurrio_error);
                            mCallContent.setVisibility(View.VISIBLE);
                            mTripLayout.setVisibility(View.GONE);
                            analyticsLogEvent("error_funcion_despacho_nuevo_viaje", "Error funcion despacho nuevo viaje");
                        }
                    }
                });
    }

    /**
     * Builds the dispatch payload from the user profile, the origin place, the female-driver
     * choice and the app version. Display name and phone default to empty strings when the user
     * has none. Destination fields are added only when a destination is set.
     */
    private Task<String> despachoNuevoViaje(PlaceModel placeOrigin, final String newToken){
        Map<String, Object> data = new HashMap<>();
        data.put("apiKey", getString(R.string.ixvidex_api_key)); //API KEY
        data.put("clienteNombre", mUser.getDisplayName() != null ? mUser.getDisplayName() : "");
        data.put("telefono", mUser.getPhoneNumber() != null ? mUser.getPhoneNumber() : "");
        data.put("tipoCanalDespacho_id",  6);
        data.put("domicilioCalleNombre", placeOrigin.getAddress());
        data.put("domicilioNumero", placeOrigin.getNumeration());
        data.put("domicilioComentarios", placeOrigin.getDetails());
        data.put("domicilioLat", placeOrigin.getLat());
        data.put("domicilioLon", placeOrigin.getLng());
        data.put("clienteToken", newToken); //token del usuario
        data.put("clienteUid", mUser.getUid());
        data.put("chatEnable", true); //el movil trae el chat habilitado
        data.put("app_version", getVersion());
        data.put("conductorFemenino", mDriverFemale.isChecked());
        if(mPlaceDestination != null){
            // The destination text joins the address and number with a space, so "Main" and "120"
            // give "Main 120". With a null number, only the address is sent.
            data.put("destinationAddress", mPlaceDestination.getAddress() + (mPlaceDestination.getNumeration() != null ? " " +mPlaceDestination.getNumeration() : "" ));
            data.put("destinationLat", mPlaceDestination.getLat());
            data.put("destinationLng", mPlaceDestination.getLng());
        }

        // The continuation maps the callable's data map to its viaje_id as text, so a numeric 532
        // becomes "532". If the call failed, getResult throws inside the continuation, the
        // returned task fails, and tripDispatch takes its error branch.
        return mFunctions
                .getHttpsCallable("httpOnCallPasajerosViajeV2SetViaje")
                .withTimeout(60, TimeUnit.SECONDS)
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        Map<String, Object> result = (Map<String, Object>) task.getResult().getData();
                        String idTrip = String.valueOf(result.get("viaje_id"));
                        return idTrip;
                    }
                });
    }

    /**
     * Follows the same field-to-place steps as tripDispatch, but it shows the progress dialog
     * itself and needs no instance token. It is called only with a non-null mDateReservation,
     * which the confirmation dialog later formats.
     */
    private void tripReservation() {

        showProgressDialog(getString(R.string.progress_sending));

        //event check
        if(mPlaceOrigin.getAddress() != null &&  !mPlaceOrigin.getAddress().equals(mAddressField.getText().toString())){
            analyticsLogEvent("pasajero_cambio_calle", "El pasajero cambió el nombre de la calle");
        }
        if(mPlaceOrigin.getNumeration() != null &&  !mPlaceOrigin.getNumeration().equals(mNumerationField.getText().toString())){
            analyticsLogEvent("pasajero_cambio_numeracion", "El pasajero cambió la numeración de la calle");
        }
        mPlaceOrigin.setAddress(mAddressField.getText().toString().trim());
        mPlaceOrigin.setNumeration(mNumerationField.getText().toString().trim());
        mPlaceOrigin.setDetails(mIndicationsField.getText().toString().trim());
        if(mPlaceOrigin.getDetails() != null && !mPlaceOrigin.getDetails().isEmpty() )
            analyticsLogEvent("pasajero_agrego_indicaciones", "El pasajero agregó indicaciones para el conductor");
        reservarNuevoViaje(mPlaceOrigin, mDateReservation)
                .addOnCompleteListener(new OnCompleteListener<Map<String, Object>>() {
                    @Override
                    public void onComplete(@NonNull Task<Map<String, Object>> task) {
                        //esconder el progress dialog
                        hideProgressDialog();
                        // On success, the server's errorCode and errorMessage decide which dialog
                        // appears. A failed call is shown as error code 1 with a message from
                        // resources.
                        if (task.isSuccessful()) {
                            Log.d(TAG, "onComplete: " + String.valueOf(task.getResult()));
                            Map<String, Object> result = task.getResult();
                            //errorCode 0 reserva creada ok
                            dialogErrorReservation((int) result.get("errorCode"), (String) result.get("errorMessage"));

                        } else {
                            Exception e = task.getException();
                            if (e instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                FirebaseFunctionsException.Code code = ffe.getCode();
                                Object details = ffe.getDetails();
                            }

                            dialogErrorReservation(1, getString(R.string.error_reservation_function));
                        }
                    }
                });

    }

    /**
     * When errorCode is above 0 and the message is non-empty, it shows the server message and
     * stays on the screen. Otherwise it treats the reservation as created, so errorCode 0, or a
     * positive code with an empty or null message, leads to the confirmation dialog. Only that
     * dialog's OK button sets RESULT_OK with "reservation" and finishes.
     */
    private void dialogErrorReservation(int errorCode, String errorMessage) {
        //alert dialog informando el mensaje de error recibido
        if (errorMessage != null && !errorMessage.isEmpty() && errorCode > 0) {
            // 1. Instantiate an AlertDialog.Builder with its constructor
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(errorMessage)
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // 1. Instantiate an AlertDialog.Builder with its constructor
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // The confirmation text is a format string rendered as HTML. It is filled with the
            // street, the number and the reservation time as formatted by converteTimestamp.
            builder.setMessage(Html.fromHtml(String.format(getString(R.string.dialog_messsage_reservation), mPlaceOrigin.getAddress(), mPlaceOrigin.getNumeration(), converteTimestamp(mDateReservation.getTime()))))
                    .setTitle(getString(R.string.dialog_title_reservation))
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent data = new Intent();
                                    data.putExtra("result", "reservation");
                                    setResult(Activity.RESULT_OK, data);
                                    finish();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * The payload matches the dispatch one with three differences. Longitude goes under
     * domicilioLng, and there is no client token or destination. The reservation time and the zone
     * offset are added.
     */
    private Task<Map<String, Object>> reservarNuevoViaje(PlaceModel placeOrigin, Date dateReservation) {

        // getRawOffset is the zone's standard offset in milliseconds, without daylight saving.
        int time = new GregorianCalendar().getTimeZone().getRawOffset();
        Map<String, Object> data = new HashMap<>();
            data.put("apiKey", getString(R.string.ixvidex_api_key)); //API KEY
        data.put("clienteNombre", mUser.getDisplayName() != null ? mUser.getDisplayName() : "");
        data.put("telefono", mUser.getPhoneNumber() != null ? mUser.getPhoneNumber() : "");
        data.put("tipoCanalDespacho_id", 6);
        data.put("domicilioCalleNombre", placeOrigin.getAddress());
        data.put("domicilioNumero", placeOrigin.getNumeration());
        data.put("domicilioComentarios", placeOrigin.getDetails());
        data.put("domicilioLat", placeOrigin.getLat());
        data.put("domicilioLng", placeOrigin.getLng());
        data.put("clienteUid", mUser.getUid());
        data.put("fechaReserva", dateReservation.getTime()); //fecha en formato GMT timestampMillis;
        // Converting to hours truncates the offset. So -10800000 ms becomes -3, while a +5:30 zone
        // (19800000 ms) becomes 5.
        data.put("zonaHoraria", TimeUnit.HOURS.convert(time, TimeUnit.MILLISECONDS)); //offset de la zona horaria en horas
        data.put("chatEnable", true); //el movil trae el chat habilitado
        data.put("app_version", getVersion());
        data.put("conductorFemenino", mDriverFemale.isChecked());
        // Unlike the dispatch call, this returns the whole result map for dialogErrorReservation
        // to read.
        return mFunctions
                .getHttpsCallable("httpOnCallPasajerosReservasV2SetReserva")
                .withTimeout(60, TimeUnit.SECONDS)
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, Map<String, Object>>() {
                    @Override
                    public Map<String, Object> then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        Log.d(TAG, "Result: " + task.getResult().getData().toString());
                        Map<String, Object> result = (Map<String, Object>) task.getResult().getData();
                        return result;
                    }
                });
    }

    /**
     * Requires both mPlaceOrigin and mPlaceDestination; it is only called from onActivityResult
     * right after a destination is stored. The result values are read as Strings, Integers and a
     * Boolean.
     */
    private void calculatePrice() {
        showProgressDialog("Calculando precio...");
        LatLng origin = new LatLng(mPlaceOrigin.getLat(), mPlaceOrigin.getLng());
        LatLng destination = new LatLng(mPlaceDestination.getLat(), mPlaceDestination.getLng());
        calculateRidePrice(origin, destination)
                .addOnCompleteListener(new OnCompleteListener<Map<String, Object>>() {
                    @Override
                    public void onComplete(@NonNull Task<Map<String, Object>> task) {
                        hideProgressDialog();
                        if (task.isSuccessful()) {
                            Map<String, Object> result = task.getResult();
                            Log.d(TAG, "Result: " + result.toString());
                            String distance = (String) result.get("distance");
                            String duration = (String) result.get("duration");
                            Integer minPrice = (Integer) result.get("minPrice");
                            Integer maxPrice = (Integer) result.get("maxPrice");
                            Integer minDiscount = (Integer) result.get("minDiscount");
                            Integer maxDiscount = (Integer) result.get("maxDiscount");
                            Integer percentageDiscount = (Integer) result.get("percentageDiscount");
                            Boolean discount = ( Boolean ) result.get("discount");

                            TextView mPrice = findViewById(R.id.price);
                            TextView mTripInfo = findViewById(R.id.trip_info);
                            TextView mDicountPrice = findViewById(R.id.price_discount);

                            // One tenant is shown a single estimate: the average of min and max,
                            // raised to 5 when lower. For example, min 4 and max 5 average 4.5 and
                            // show as 5, while min 10 and max 14 show 12.
                            if (getString(R.string.tenant).equals("lasamericas")) {
                                if (discount != null && discount == true) {
                                    // The discounted estimate follows the same average-and-floor
                                    // rule, and its layout is shown only when discount is true.
                                    float priceDiscount = ((Float.valueOf(minDiscount) + Float.valueOf(maxDiscount)) / 2);
                                    float priceDiscountBasic = priceDiscount < 5 ? 5 : priceDiscount;
                                    mDicountPrice.setText(String.format(getString(R.string.price_currency_symbol_basic), priceDiscountBasic));
                                    // The formatted prices are also kept in preferences under
                                    // price and price_discount; deleting the destination empties
                                    // both.
                                    mPrefs.putString("price_discount", String.format(getString(R.string.price_currency_symbol_basic), priceDiscountBasic));
                                    mDiscountLayout.setVisibility(View.VISIBLE);
                                } else {
                                    mDiscountLayout.setVisibility(View.GONE);
                                }

                                float price = ((Float.valueOf(minPrice) + Float.valueOf(maxPrice)) / 2);
                                price = price < 5 ? 5 : price;
                                mPrice.setText(String.format(getString(R.string.price_currency_symbol_basic), price));
                                mPrefs.putString("price", String.format(getString(R.string.price_currency_symbol_basic), price));
                                mTripInfo.setText(String.format(getString(R.string.distance_duration), distance, duration));
                            } else {
                                // Every other tenant is shown min and max as a range using
                                // price_currency_symbol, for the discount as well.
                                if (discount != null && discount == true) {
                                    mDicountPrice.setText(String.format(getString(R.string.price_currency_symbol), minDiscount, maxDiscount));
                                    mPrefs.putString("price_discount", String.format(getString(R.string.price_currency_symbol), minDiscount, maxDiscount));
                                    mDiscountLayout.setVisibility(View.VISIBLE);
                                } else {
                                    mDiscountLayout.setVisibility(View.GONE);
                                }

                                mPrice.setText(String.format(getString(R.string.price_currency_symbol), minPrice, maxPrice));
                                mPrefs.putString("price", String.format(getString(R.string.price_currency_symbol), minPrice, maxPrice));
                                mTripInfo.setText(String.format(getString(R.string.distance_duration), distance, duration));
                            }

                            mTripPrice.setVisibility(View.VISIBLE);

                        } else {
                            // On failure only a warning is logged, and no view changes, so the
                            // price card keeps whatever visibility it had.
                            Exception e = task.getException();
                            if (e instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                FirebaseFunctionsException.Code code = ffe.getCode();
                                Object details = ffe.getDetails();
                            }
                            Log.w(TAG, "calculateRidePrice:onFailure", e);
                        }
                    }
                });
    }

    /**
     * Sends both coordinates, the API key and the user id to the estimate function; the
     * continuation returns the raw result map.
     */
    private Task<Map<String, Object>> calculateRidePrice(LatLng origin, LatLng destination) {
        Map<String, Object> data = new HashMap<>();
        data.put("apiKey", getString(R.string.ixvidex_api_key)); //API KEY
        data.put("originLat", origin.latitude);
        data.put("originLng", origin.longitude);
        data.put("destinationLat", destination.latitude);
        data.put("destinationLng", destination.longitude);
        data.put("uid", mUser.getUid());

        return mFunctions
                .getHttpsCallable("httpOnCallPasajerosViajeV2EstimarPrecioViaje")
                .withTimeout(60, TimeUnit.SECONDS)
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, Map<String, Object>>() {
                    @Override
                    public Map<String, Object> then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        Map<String, Object> result = (Map<String, Object>) task.getResult().getData();
                        return result;
                    }
                });
    }

    /**
     * Saves a new place, or decrements the counter of an existing one.
     */
    private void savePlace(PlaceModel placeModel) {
        if (isNew) {
            // A new place is appended under a generated key in the user's clientes_lugares list,
            // carrying the already trimmed fields.
            mDatabase
                    .child("clientes_lugares")
                    .child(mUser.getUid())
                    .push()
                    .setValue(placeModel);
        } else {
            // For an existing place, only its count field is rewritten, using the count carried by
            // the place object; the other stored fields are left as they were.
            mDatabase
                    .child("clientes_lugares")
                    .child(mUser.getUid())
                    .child(mKey)
                    .child("count")
                    .setValue(placeModel.getCount() - 1);
        }
    }

    /**
     * EasyPermissions calls this method again once the request made with REQUEST_CALL is granted,
     * so the call starts without a second tap.
     */
    @AfterPermissionGranted(REQUEST_CALL)
    public void accessCall() {

        String[] perms = {Manifest.permission.CALL_PHONE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            // Dials the phone_number resource, parsed as a URI, directly through ACTION_CALL
            // rather than opening the dialer.
            intent.setData(Uri.parse(getResources().getString(R.string.phone_number)));

            // Re-checks the grant with the platform API just before starting the call intent.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            startActivity(intent);
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_call),
                    REQUEST_CALL, Manifest.permission.CALL_PHONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Grants and denials reach onPermissionsGranted, onPermissionsDenied and the
        // AfterPermissionGranted method only through this forwarding.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Nothing to do here, because accessCall reruns through its annotation.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial sends the user to the app settings; an ordinary denial leaves
        // the screen unchanged.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // This will display a dialog directing them to enable the permission in app settings.
            new AppSettingsDialog.Builder(this).build().show();
        }
    }


    /**
     * Chains two tooltips starting 750 ms after creation. The number tip auto-hides after 2 s, and
     * its hide callback shows the destination tip for 4 s. That tip's hide callback raises the
     * per-user counter checked in onCreate.
     */
    private void viewTips() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //tip change numeration
                ViewTooltip
                        .on(TripActivity.this, mNumerationField)
                        .autoHide(true, 2000)
                        .corner(30)
                        .color(Color.parseColor("#11A788"))
                        .position(ViewTooltip.Position.BOTTOM)
                        .text(getString(R.string.tip_change_numeration))
                        .onHide(new ViewTooltip.ListenerHide() {
                            @Override
                            public void onHide(View view) {
                                //tip put the location destination
                                ViewTooltip
                                        .on(TripActivity.this, mDestination)
                                        .autoHide(true, 4000)
                                        .corner(30)
                                        .color(Color.parseColor("#11A788"))
                                        .position(ViewTooltip.Position.TOP)
                                        .text(getString(R.string.tip_price_calculate))
                                        .onHide(new ViewTooltip.ListenerHide() {
                                            @Override
                                            public void onHide(View view) {
                                                // Read-then-write of the counter, one step per
                                                // completed tooltip sequence.
                                                mPrefs.putInt(mUser.getUid() + "_tips_trip", mPrefs.getInt(mUser.getUid() + "_tips_trip") + 1);
                                            }
                                        })
                                        .show();
                            }
                        })
                        .show();
            }
        }, 750);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the destination picker's result is handled; any result code other than RESULT_OK
        // only logs.
        if (requestCode == DESTINATION_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // data is read without a null check, so a RESULT_OK reply must carry a
                // "destination" extra.
                mPlaceDestination = (PlaceModel) data.getSerializableExtra("destination");

                // Hides the picker button and shows the chosen address. The price is then
                // requested for every tenant except the two named in the check below.
                mDestination.setVisibility(View.GONE);
                mAddressDestinationField.setText(mPlaceDestination.getAddress());
                mDestinationLayout.setVisibility(View.VISIBLE);

                mNumerationDestinationField.requestFocus();
                mNumerationDestinationField.setText(mPlaceDestination.getNumeration() != null ? mPlaceDestination.getNumeration() : "");

                // Same rule as for the origin: a numeration equal to the address is shown as 0.
                if (mPlaceDestination.getAddress() != null && mPlaceDestination.getNumeration() != null) {
                    if (mPlaceDestination.getAddress().equals(mPlaceDestination.getNumeration())) {
                        mNumerationDestinationField.setText("0");
                    } else {
                        mNumerationDestinationField.setText(mPlaceDestination.getNumeration());
                    }
                }

                mNumerationDestinationField.setSelection(mNumerationDestinationField.getText().length()); //numeration cursor in the end of field text
                //Calculate price
                if(!getString(R.string.tenant).equals("viajerotaxi")  &&  !getString(R.string.tenant).equals("tutaxisanrafael"))
                    calculatePrice();
            } else {
                Log.d(TAG, "error en TripActivity" );
            }
        }
    }

    /**
     * The dialog only allows future times. A pick stores the date and swaps the dispatch button
     * for the reservation button, so the next confirm goes through tripReservation.
     */
    private void viewDate() {
        // One Date Picker
        new SingleDateAndTimePickerDialog.Builder(this)
                .backgroundColor(ContextCompat.getColor(this, R.color.colorBackground))
                .mainColor(ContextCompat.getColor(this, R.color.colorAccent))
                .titleTextColor(Color.WHITE)
                .mustBeOnFuture()
                .title(getString(R.string.select_date_time))
                .listener(new SingleDateAndTimePickerDialog.Listener() {
                    @Override
                    public void onDateSelected(Date date) {
                        mDispatchButton.setVisibility(View.GONE);
                        mReservationButton.setVisibility(View.VISIBLE);
                        mReservationText.setText(converteTimestamp(date.getTime()));
                        mReservationLayout.setVisibility(View.VISIBLE);
                        mReservation.setVisibility(View.GONE);
                        mDateReservation = date;
                    }
                }).display();
    }

    /**
     * Formats the date as GMT wall-clock text and parses it back in the device zone, which moves
     * the instant by the zone offset. For example, in a UTC-3 zone 10:00 local becomes 13:00
     * local. It also overwrites mDateReservation, and returns 0 when parsing fails.
     */
    private long convertGMTDate(Date date) {
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy:HH:mm:ss");
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy:HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {
            Date mGMT = formatter.parse(df.format(date));
            Log.d(TAG, "time in GMT : " + mGMT + "\n" + mGMT.getTime());
            mDateReservation = mGMT;
            return mGMT.getTime();

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Formats epoch milliseconds with weekday, date and time in the device locale, abbreviating
     * names. It is used for the reservation label and the confirmation dialog.
     */
    private CharSequence converteTimestamp(Long milliSeconds) {
        return DateUtils.formatDateTime(TripActivity.this, milliSeconds, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a progress dialog that is still showing when the activity ends while a call is
        // pending.
        hideProgressDialog();
    }

    /**
     * Every event carries a single description parameter alongside its name.
     */
    private void analyticsLogEvent(String event, String description){
        Bundle bundle = new Bundle();
        bundle.putString("description", description);
        mFirebaseAnalytics.logEvent(event, bundle);
    }


    /**
     * Returns the installed versionName, or an empty string if the package lookup fails; it is
     * sent as app_version.
     */
    private String getVersion(){
        String versionName = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Request code shared by the permission request and the AfterPermissionGranted annotation, so
     * the granted result reruns accessCall.
     */
    private static final int REQUEST_CALL = 204;
    /**
     * Rejects any inserted text that contains a UTF-16 surrogate, which covers characters outside
     * the Basic Multilingual Plane, such as most emoji. The whole inserted chunk is dropped, not
     * only the offending character.
     */
    public static InputFilter EMOJI_FILTER = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Scans only the newly inserted range from start to end. Returning null keeps the
            // input unchanged, while an empty string discards it.
            for (int index = start; index < end; index++) {

                int type = Character.getType(source.charAt(index));

                if (type == Character.SURROGATE) {
                    return "";
                }
            }
            return null;
        }
    };
}
