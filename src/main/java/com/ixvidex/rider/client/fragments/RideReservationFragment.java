/*
 * Shows the signed-in passenger's ride reservations page by page in a list, and lets them delete
 * one. onCreate stores the context, user and Functions client, then onCreateView builds the list
 * and asks a callable cloud function for page 1. Each page's "data" array is parsed into models
 * that are appended to mRides, which backs the adapter. mPage holds the next page to request and
 * mPages the total reported by the server. A confirmed delete calls a second function and, on
 * success, reloads from page 1; progress dialogs and analytics go through the host activity, cast
 * to RideHistoryActivity.
 */
package com.ixvidex.rider.client.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.gson.Gson;
import com.ixvidex.rider.client.R;
import com.ixvidex.rider.client.RideHistoryActivity;
import com.ixvidex.rider.client.adapters.RideReservationAdapter;
import com.ixvidex.rider.client.models.RideHistoryModel;
import com.ixvidex.rider.client.ui.EndlessRecyclerViewScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's row-selection listener and as the click listener for the retry button.
 */
public class RideReservationFragment extends Fragment implements RideReservationAdapter.OnRideSelectedListener, View.OnClickListener {
    private static final String TAG = "RideReservationFragment";

    private FirebaseFunctions mFunctions;
    private Context mContext;
    private FirebaseUser mUser;
    /**
     * Rows accumulated across every loaded page; handed to the adapter at construction, and each
     * change is followed by notifyDataSetChanged.
     */
    private ArrayList<RideHistoryModel> mRides;
    private ProgressBar mProgress;
    private RideReservationAdapter mAdapter;
    private LinearLayout mEmptyLayout;
    private RelativeLayout mRecyclerLayout;
    private LinearLayout mErrorLayout;
    private TextView mError;
    /**
     * Kept in a field so updateReservationList can reset its paging state after a delete.
     */
    private EndlessRecyclerViewScrollListener mScrollListener;

    /**
     * One-based number of the next page to fetch; it advances only when a call succeeds.
     */
    private int mPage = 1;
    /**
     * Total page count from the latest successful response; while it is 0 the scroll listener's
     * check fails, so scrolling requests nothing before the first page arrives.
     */
    private int mPages = 0;

    public RideReservationFragment() {}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so the context, user and Functions client are set before
        // initUI starts the first load.
        initInstances();
    }

    private void initInstances() {
        // This activity is the context for dialogs, toasts and date formatting, and the object
        // cast to RideHistoryActivity further down.
        mContext = getActivity();

        mUser = FirebaseAuth.getInstance().getCurrentUser();
        mFunctions = FirebaseFunctions.getInstance();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ride_reservation, container, false);

        initUI(view);

        return view;
    }

    private void initUI(View view) {
        mProgress = view.findViewById(R.id.progressBar);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        mEmptyLayout = view.findViewById(R.id.empty_layout);
        mRecyclerLayout = view.findViewById(R.id.recycler_layout);
        mErrorLayout = view.findViewById(R.id.error_layout);

        // The retry button is handled by this fragment's onClick.
        view.findViewById(R.id.retry).setOnClickListener(this);

        mError = view.findViewById(R.id.error);


        // A staggered grid with one vertical span lays the rows out as a plain vertical list.
        StaggeredGridLayoutManager linearLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);

        // The page argument supplied by the listener is ignored; paging follows mPage. For
        // example, with mPages 3, after pages 1 to 3 load mPage is 4, so 4 <= 3 fails and no more
        // requests go out.
        recyclerView.addOnScrollListener(mScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (mAdapter != null && mPage <= mPages)
                    loadReservation(mPage);
            }
        });

        // The list and adapter must exist before the first load, because populateRides appends to
        // mRides and notifies mAdapter.
        mRides = new ArrayList<>();
        mAdapter = new RideReservationAdapter(mRides, this, mContext);
        recyclerView.setAdapter(mAdapter);

        loadReservation(mPage);
    }


    private void loadReservation(int page) {
        // The spinner is shown for each request and hidden at the start of the completion
        // callback, whatever the outcome.
        mProgress.setVisibility(View.VISIBLE);
        rideReservationList(page).addOnCompleteListener(new OnCompleteListener<Map<String, Object>>() {
            @Override
            public void onComplete(@NonNull Task<Map<String, Object>> task) {
                mProgress.setVisibility(View.GONE);
                // A failed call shows the generic retry message in place of the list; mPage stays
                // unchanged, so a retry asks for the same page.
                if (!task.isSuccessful()) {
                    Exception e = task.getException();
                    mError.setText(R.string.por_favor_vuelve_a_intentar);
                    mEmptyLayout.setVisibility(View.GONE);
                    mErrorLayout.setVisibility(View.VISIBLE);
                    mRecyclerLayout.setVisibility(View.GONE);
                    Log.w(TAG, "rideHistory:onFailure", e);
                    return;

                } else {
                    // Advanced before parsing, so the next scroll or retry asks for the following
                    // page.
                    mPage++;
                    Log.d(TAG, "onComplete: " + String.valueOf(task.getResult()));
                    Map<String, Object> resp = task.getResult();

                    Gson gson = new Gson();
                    // The "data" value is serialized back to JSON text with Gson so populateRides
                    // can read it as an org.json array.
                    String json = gson.toJson(resp.get("data"));

                    populateRides(json);

                    // The server's page count is refreshed on every successful page.
                    mPages = (Integer) resp.get("pages");

                    // A call that succeeds can still carry an application error code and message,
                    // which errorMessage may show in place of the list.
                    int errorCode = (Integer) resp.get("errorCode");
                    String errorMessage = (String) resp.get("errorMessage");
                    errorMessage(errorCode, errorMessage);
                }
            }
        });

    }

    private void errorMessage(int errorCode, String errorMessage) {
        // Both conditions are required: a code of 0 or an empty message leaves the layouts as
        // populateRides set them.
        if (errorMessage != null && !errorMessage.isEmpty() && errorCode > 0) {
            mError.setText(errorMessage);
            mEmptyLayout.setVisibility(View.GONE);
            mErrorLayout.setVisibility(View.VISIBLE);
            mRecyclerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same condition as errorMessage, but it shows a modal dialog whose OK button only closes it.
     */
    private void dialogErrorLoadReservation(int errorCode, String errorMessage) {
        if (errorMessage != null && !errorMessage.isEmpty() && errorCode > 0) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(mContext);
            builder.setMessage(errorMessage)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }


    private void populateRides(String response) {
        try {
            // Each array element gives a reservation id, a timestamp and an address; the opt
            // getters return 0 or an empty string when a field is missing.
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                RideHistoryModel model = new RideHistoryModel(
                        jsonObject.optLong("reserva_id"),
                        jsonObject.optLong("timestamp"),
                        jsonObject.optString("direccion")
                );

                mRides.add(model);
            }
            // The check covers the whole accumulated list, so an empty later page still leaves the
            // earlier rows visible.
            if (mRides.size() == 0) {
                mEmptyLayout.setVisibility(View.VISIBLE);
                mErrorLayout.setVisibility(View.GONE);
                mRecyclerLayout.setVisibility(View.GONE);
            } else {
                mEmptyLayout.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.GONE);
                mRecyclerLayout.setVisibility(View.VISIBLE);
            }
            mAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private Task<Map<String, Object>> rideReservationList(int page) {
        // Create the arguments to the callable function.
        Map<String, Object> data = new HashMap<>();

        // The request carries the app's API key, the signed-in user's uid and the one-based page
        // number.
        data.put("apiKey", getString(R.string.ixvidex_api_key));
        data.put("uid",  mUser.getUid());
        data.put("page", page);


        // The continuation unwraps the callable result into a map. If the call failed, getResult
        // throws inside then, the returned task fails, and loadReservation takes its failure
        // branch.
        return mFunctions
                .getHttpsCallable("httpOnCallPasajerosReservasV2GetReservas")
                .withTimeout(60, TimeUnit.SECONDS)
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, Map<String, Object>>() {
                    @Override
                    public Map<String, Object> then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        Log.d(TAG, "Result: " + task.getResult().getData().toString());
                        return (Map<String, Object>) task.getResult().getData();
                    }
                });
    }

    private void eliminarReserva(long rideId) {
        // The host activity shows a progress dialog, which is hidden first thing in the completion
        // callback.
        showProgressDialog("Eliminando...");
        reservaEliminarViaje(rideId).addOnCompleteListener(new OnCompleteListener<Map<String, Object>>() {
            @Override
            public void onComplete(@NonNull Task<Map<String, Object>> task) {
                hideProgressDialog();

                if (!task.isSuccessful()) {
                    Exception e = task.getException();
                    if (e instanceof FirebaseFunctionsException) {
                        FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                        FirebaseFunctionsException.Code code = ffe.getCode();
                        Object details = ffe.getDetails();
                    }
                    Log.w(TAG, "eliminarReserva:onFailure", e);
                    // On failure the user gets a toast and the list is not reloaded.
                    Toast.makeText(mContext, R.string.por_favor_vuelve_a_intentar, Toast.LENGTH_LONG).show();
                } else {
                    Map<String, Object> resp = task.getResult();

                    // The response body is not read: any successful delete clears the list and
                    // reloads it from page 1.
                    updateReservationList();
                }
            }
        });
    }

    private void updateReservationList() {
        // Clearing and resetting to page 1 and the scroll listener must all happen before the
        // reload, or the new first page would be appended to the old rows and no later page asked.
        mRides.clear();
        mAdapter.notifyDataSetChanged();
        mPage = 1;
        mScrollListener.resetState();
        loadReservation(mPage);
    }

    private Task<Map<String, Object>> reservaEliminarViaje(long reservaId) {
        // Create the arguments to the callable function.
        Map<String, Object> data = new HashMap<>();
        data.put("apiKey", getString(R.string.ixvidex_api_key));
        // The reservation to delete is named only by its id, sent along with the API key.
        data.put("reserva_id", reservaId);

        return mFunctions
                .getHttpsCallable("httpOnCallPasajerosReservasV2DeleteReserva")
                .withTimeout(60, TimeUnit.SECONDS)
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, Map<String, Object>>() {
                    @Override
                    public Map<String, Object> then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        Log.d(TAG, "Result: " + task.getResult().getData().toString());
                        return (Map<String, Object>) task.getResult().getData();
                    }
                });
    }

    @Override
    public void onClick(View view) {
        // The retry button is the only id handled; other views fall through.
        switch (view.getId()){
            case R.id.retry:
                // Retry hides the error and shows the list area again. It then requests mPage,
                // which is the same page after a failed call but already the next page after a
                // server-reported error.
                mEmptyLayout.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.GONE);
                mRecyclerLayout.setVisibility(View.VISIBLE);

                loadReservation(mPage);

                break;
        }
    }

    @Override
    public void onRideSelected(RideHistoryModel ride) {
        // Selecting a row only opens the confirmation dialog; the analytics event is logged once
        // the dialog is on screen.
        Log.d(TAG, "onRideSelected: " +  ride.getRideId());
        dialogDelete(ride);

        analyticsLogEvent("click_eliminar_reserva_button", "Click en botón de eliminar reserva");

    }

    private void dialogDelete(RideHistoryModel rideHistoryModel) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getString(R.string.dialog_delete_reservation_title));
        // The format string is filled with the address and the formatted date, and the result is
        // parsed as HTML so markup in the string resource is rendered.
        builder.setMessage(Html.fromHtml(String.format(getString(R.string.dialog_delete_reservation_message),  rideHistoryModel.getAddress(), converteTimestamp(rideHistoryModel.getDate()))))
                .setPositiveButton(getString(R.string.yes_delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only the positive button starts the deletion; both buttons log their own
                        // analytics event.
                        eliminarReserva(rideHistoryModel.getRideId());

                        analyticsLogEvent("click_eliminar_reserva_si_dialog", "Click en botón de SI eliminar reserva");
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        analyticsLogEvent("click_eliminar_reserva_no_dialog", "Click en botón de NO eliminar reserva");
                    }
                });


        AlertDialog alert = builder.create();
        alert.show();
    }

    private CharSequence converteTimestamp(long timestamp){
        // Timestamps arrive in seconds and are converted to milliseconds for DateUtils; for
        // example, 1,500 seconds becomes 1,500,000 ms.
        long fecha  = timestamp * 1000L;

        // The weekday, date and time are shown in abbreviated form, using the device's locale and
        // time zone.
        CharSequence formattedDate = DateUtils.formatDateTime(mContext,
                fecha,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

        return formattedDate;
    }

    private void showProgressDialog(String message) {
        // Skipped while there is no context; otherwise the host activity must be a
        // RideHistoryActivity for the cast to succeed.
        if (mContext != null)
        ((RideHistoryActivity) mContext).showProgressDialog(message);
    }

    private void hideProgressDialog() {
        if (mContext != null)
            ((RideHistoryActivity) mContext).hideProgressDialog();
    }

    /**
     * Passes the event key and its description to the host activity's analytics method.
     */
    private void analyticsLogEvent(String key, String value) {
        ((RideHistoryActivity) mContext).analyticsLogEvent(key, value);
    }
}
