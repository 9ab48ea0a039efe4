/*
 * Shows the signed-in client's ride history by paging through a callable Cloud Function rather
 * than reading a database directly. loadRides requests one page through rideHistory. On success it
 * appends the returned rides to mRides, which backs the RideHistoryAdapter, advances mPage and
 * records the total page count in mPages. The endless scroll listener requests the next page while
 * mPage is below mPages, and the retry button reloads the page that failed. Selecting a ride opens
 * RideDetailsActivity and logs an analytics event through the host activity.
 */
package com.ixvidex.rider.client.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import com.google.firebase.functions.HttpsCallableResult;
import com.google.gson.Gson;
import com.ixvidex.rider.client.R;
import com.ixvidex.rider.client.RideDetailsActivity;
import com.ixvidex.rider.client.RideHistoryActivity;
import com.ixvidex.rider.client.adapters.RideHistoryAdapter;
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
 * Fragmento que muestra el historial de viajes de un cliente.
 */
public class RideHistoryFragment extends Fragment implements
	View.OnClickListener,
	RideHistoryAdapter.OnRideSelectedListener
{

	private static final String TAG = RideHistoryFragment.class.getSimpleName();

	// Context
	private Context mContext;
	// Firebase
	private FirebaseUser mUser;
	// Firebase Functions
	private FirebaseFunctions mFunctions;
	// Layout
	private RideHistoryAdapter mAdapter;
	private LinearLayout mEmptyLayout;
	private LinearLayout mErrorLayout;
	private ProgressBar mProgress;
	private RelativeLayout mRecyclerLayout;
	/**
	 * Shows either the server's errorMessage or a generic retry text, depending on which path
	 * failed.
	 */
	private TextView mError;
	// Arrays
	private ArrayList<RideHistoryModel> mRides;
	// Variables
	private int mPage = 0;
	/**
	 * mPage is the next page to request and mPages the total from the latest response; both start
	 * at 0, so scrolling loads nothing until the first page has returned.
	 */
	private int mPages = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initInstances();
	}

	/**
	 * Inicializa variables
	 */
	private void initInstances()
	{
		// The host activity is kept for analyticsLogEvent, which casts it to RideHistoryActivity,
		// so this fragment must be hosted by that activity or the cast throws ClassCastException.
		mContext = getActivity();
		mUser = FirebaseAuth.getInstance().getCurrentUser();
		mFunctions = FirebaseFunctions.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_ride_history, container, false);
		initUI(view);
		return view;
	}

	private void initUI(View view)
	{
		mProgress = view.findViewById(R.id.progressBar);
		RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
		mEmptyLayout = view.findViewById(R.id.empty_layout);
		mRecyclerLayout = view.findViewById(R.id.recycler_layout);
		mErrorLayout = view.findViewById(R.id.error_layout);
		mError = view.findViewById(R.id.error);
		View retry = view.findViewById(R.id.retry);

		// Retry clicks are handled by this fragment's onClick.
		retry.setOnClickListener(this);

		StaggeredGridLayoutManager linearLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setHasFixedSize(true);

		recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager)
		{
			@Override
			public void onLoadMore(int page, int totalItemsCount, RecyclerView view)
			{
				// Triggered only when new data needs to be appended to the list. Pages count
				// from 0, so the last one is mPages - 1.
				if (mAdapter != null && mPage < mPages)
				{
					// Example: if the first response reports 3 pages, mPage is then 1, so
					// scrolling loads pages 1 and 2 and stops once mPage reaches 3.
					loadRides(mPage);
				}
			}
		});

		// The list is handed to the adapter and filled later by populateRides, which then calls
		// notifyDataSetChanged; the first page is requested right away.
		mRides = new ArrayList<>();
		mAdapter = new RideHistoryAdapter(mRides, this, getActivity());
		recyclerView.setAdapter(mAdapter);
		loadRides(mPage);
	}

	private void loadRides(int page)
	{
		mProgress.setVisibility(View.VISIBLE);
		rideHistory(page)
			.addOnCompleteListener(new OnCompleteListener<Map<String, Object>>()
			{
				@Override
				public void onComplete(@NonNull Task<Map<String, Object>> task)
				{
					mProgress.setVisibility(View.GONE);
					if (task.isSuccessful())
					{
						// The page advances only on success, so after a failure the retry button
						// requests the same page again.
						mPage++;
						// Task completed successfully
						Log.d(TAG, "onComplete: " + task.getResult());
						Map<String, Object> response = task.getResult();
						// The function's data value is serialized back to JSON with Gson so it can
						// be walked with org.json. populateRides runs before errorMessage because
						// it sets the layouts, and errorMessage must be able to override them.
						populateRides(new Gson().toJson(response.get("data")));
						// mPages is refreshed on every response, so the scroll limit follows the
						// latest total the server reports.
						mPages = (int) response.get("pages");
						errorMessage((int) response.get("errorCode"), (String) response.get("errorMessage"));

					} else
					{
						// Task failed with an exception
						Exception e = task.getException();
						// Any failure of the call, including the 60-second timeout, shows the
						// generic retry text in place of the list.
						mError.setText(R.string.por_favor_vuelve_a_intentar);
						mEmptyLayout.setVisibility(View.GONE);
						mErrorLayout.setVisibility(View.VISIBLE);
						mRecyclerLayout.setVisibility(View.GONE);
						Log.w(TAG, "rideHistory:onFailure", e);
					}
				}
			});
	}

	private void errorMessage(int errorCode, String errorMessage) {
		// A server message is shown only when it is non-empty and errorCode is positive; a code of
		// 0 or a null message keeps whatever layout populateRides chose.
		if (errorMessage != null && !errorMessage.isEmpty() && errorCode > 0) {
			mError.setText(errorMessage);
			mEmptyLayout.setVisibility(View.GONE);
			mErrorLayout.setVisibility(View.VISIBLE);
			mRecyclerLayout.setVisibility(View.GONE);
		}
	}

	private void populateRides(String rides)
	{
		try
		{
			// Rides from each page are appended without replacing earlier ones, so mRides holds
			// every page loaded so far.
			JSONArray json = new JSONArray(rides);

			for (int i = 0; i < json.length(); i++)
			{
				JSONObject jsonRide = json.getJSONObject(i);
				// The opt getters never throw on missing keys: an absent viaje_id or timestamp
				// becomes 0 and an absent direccion becomes an empty string.
				RideHistoryModel model = new RideHistoryModel(jsonRide.optLong("viaje_id"),
					jsonRide.optLong("timestamp"),
					jsonRide.optString("direccion"));
				mRides.add(model);
			}

			// Because mRides accumulates, the empty layout appears only when no page so far has
			// produced any ride.
			if (mRides.size() == 0) {
				mEmptyLayout.setVisibility(View.VISIBLE);
				mErrorLayout.setVisibility(View.GONE);
				mRecyclerLayout.setVisibility(View.GONE);
			}	else {
				mEmptyLayout.setVisibility(View.GONE);
				mErrorLayout.setVisibility(View.GONE);
				mRecyclerLayout.setVisibility(View.VISIBLE);
			}

			mAdapter.notifyDataSetChanged();
			Log.d(TAG, "onLoadMore: "  + mAdapter.getItemCount());

		} catch (JSONException e)
		{
			// On malformed JSON the exception is only logged; rides parsed before the bad element
			// stay in mRides, but the layouts and the adapter are not refreshed.
			e.printStackTrace();
		}
	}


	private Task<Map<String, Object>> rideHistory(int pag) {
		Map<String, Object> data = new HashMap<>();
		// The callable receives the API key from resources, the user's uid and the zero-based page
		// number.
		data.put("apiKey", getString(R.string.ixvidex_api_key));
		data.put("uid", mUser.getUid());
		data.put("page", pag);

		return mFunctions
			.getHttpsCallable("httpOnCallPasajerosHistorialV2GetViajes")
			.withTimeout(60, TimeUnit.SECONDS)
			.call(data)
			.continueWith(new Continuation<HttpsCallableResult, Map<String, Object>>() {
				@Override
				public Map<String, Object> then(@NonNull Task<HttpsCallableResult> task) throws Exception {
					// This continuation runs on either success or failure, but if the task
					// has failed then getResult() will throw an Exception which will be
					// propagated down.
					Log.d(TAG, "Result: " + task.getResult().getData().toString());
					// loadRides reads data, pages, errorCode and errorMessage from the map
					// returned here.
					return (Map<String, Object>) task.getResult().getData();
				}
			});
	}


	@Override
	public void onRideSelected(long viajeId) {
		Log.d(TAG, "onRideSelected: " + viajeId);
		Intent intentDetails = new Intent(getActivity(), RideDetailsActivity.class);
		// The id is a numeric value sent as a string under viaje_id, and no ride model is passed,
		// so RideDetailsActivity gets only the id from this screen.
		intentDetails.putExtra("viaje_id", String.valueOf(viajeId));
		startActivity(intentDetails);
		analyticsLogEvent("click_detalle_viaje_item", "Click en item historial de viaje para visualizar detalles");
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.retry) {
			mEmptyLayout.setVisibility(View.GONE);
			mErrorLayout.setVisibility(View.GONE);
			// The list layout is shown again before reloading, so the outcome of the retried page
			// decides the final layout; loadRides re-requests mPage, which is still the page that
			// failed.
			mRecyclerLayout.setVisibility(View.VISIBLE);

			loadRides(mPage);
		}
	}

	/**
	 * Envía un evento de analítica a través de la actividad contenedora.
	 *
	 * @param event       nombre del evento
	 * @param description descripción del evento
	 */
	private void analyticsLogEvent(String event, String description) {
		((RideHistoryActivity) mContext).analyticsLogEvent(event, description);
	}
}
