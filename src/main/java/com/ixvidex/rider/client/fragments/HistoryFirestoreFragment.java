/*
 * Shows the signed-in client's ride history from Firestore as a single-column list, loaded ten
 * rides at a time. onCreate captures the current user, whose uid is part of every query. initUI
 * wires the layout, a HistoryPagingAdapter built on the first-page query, and an endless scroll
 * listener that asks the adapter for the next page, starting after its last snapshot. The
 * adapter's onDataChanged and onError callbacks switch between the empty, list and error layouts,
 * and selecting a row opens RideDetailsActivity.
 */
package com.ixvidex.rider.client.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.ixvidex.rider.client.R;
import com.ixvidex.rider.client.RideDetailsActivity;
import com.ixvidex.rider.client.adapters.HistoryPagingAdapter;
import com.ixvidex.rider.client.models.HistoryModel;
import com.ixvidex.rider.client.ui.EndlessRecyclerViewScrollListener;

/**
 * Fragmento que muestra el historial de viajes de un cliente.
 */
public class HistoryFirestoreFragment extends Fragment implements
	HistoryPagingAdapter.OnRideSelectedListener
{

	private static final String TAG = HistoryFirestoreFragment.class.getSimpleName();
	// Firebase
	private FirebaseUser mUser;
	// Layout
	private HistoryPagingAdapter mAdapter;
	private LinearLayout mEmptyLayout;
	private LinearLayout mErrorLayout;
	private ProgressBar mProgress;
	private RelativeLayout mRecyclerLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initInstances();
	}

	/**
	 * Inicializa variables
	 */
	private void initInstances() {
		// Read once at creation; getQuery calls getUid on it, so a signed-in user must exist
		// before this fragment is created.
		mUser = FirebaseAuth.getInstance().getCurrentUser();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_history_firestore, container, false);
		initUI(view);
		return view;
	}

	private void initUI(View view) {
		Log.d(TAG, "initUI()");
		mProgress = view.findViewById(R.id.progressBar);
		RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
		mEmptyLayout = view.findViewById(R.id.empty_layout);
		mRecyclerLayout = view.findViewById(R.id.recycler_layout);
		mErrorLayout = view.findViewById(R.id.error_layout);


		// One span in vertical orientation makes the staggered grid behave as a plain
		// single-column list.
		StaggeredGridLayoutManager linearLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setHasFixedSize(true);

		recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager) {
			@Override
			public void onLoadMore(int page, int totalItemsCount, RecyclerView view) { // Triggered only when new data needs to be appended to the list
				// The null check covers scroll events that arrive before the adapter, created
				// further down, is assigned. Each page is the same ordered query resumed after the
				// last loaded document, so with ten per page the second call fetches documents 11
				// to 20. The progress bar shown here is hidden again in onDataChanged.
				if (mAdapter != null) {
					Query nextQuery = getQuery().startAfter(mAdapter.getLastSnapshot());
					mAdapter.nextPage(nextQuery);
					mProgress.setVisibility(View.VISIBLE);
				}
			}
		});

		mAdapter = new HistoryPagingAdapter(getQuery(), this, getActivity()) {
			@Override
			protected void onDataChanged() {
				// Runs after each load, when getItemCount includes every page loaded so far, so
				// the empty layout appears only when no rides have loaded at all.
				mEmptyLayout.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
				mRecyclerLayout.setVisibility(getItemCount() == 0 ? View.GONE : View.VISIBLE);
				mErrorLayout.setVisibility(View.GONE);
				mProgress.setVisibility(ProgressBar.GONE);

			}

			@Override
			protected void onError(FirebaseFirestoreException e) {
				mEmptyLayout.setVisibility(View.GONE);
				mRecyclerLayout.setVisibility(View.GONE);
				mErrorLayout.setVisibility(View.VISIBLE);
			}

		};
		mAdapter.get();

		recyclerView.setAdapter(mAdapter);
	}


	/**
	 * Newest rides come first by fechaHoraCreado, at most ten per page; the first page and every
	 * later page derive from this query, so changing the order or the limit changes paging for
	 * both.
	 */
	private Query getQuery() {
		return FirebaseFirestore.getInstance()
			.collection("clientes")
			.document(mUser.getUid())
			.collection("viajes")
			.orderBy("fechaHoraCreado", Query.Direction.DESCENDING)
			.limit(10);
	}

	@Override
	public void onRideSelected(DocumentSnapshot snapshot) {
		// The document id travels as viaje_id and the decoded model as ride, the same extra keys
		// HistoryFragment uses, so RideDetailsActivity receives the same shape from either screen.
		HistoryModel ride = snapshot.toObject(HistoryModel.class);
		Intent intentDetails = new Intent(getActivity(), RideDetailsActivity.class);
		intentDetails.putExtra("viaje_id", snapshot.getId());
		intentDetails.putExtra("ride", ride);
		startActivity(intentDetails);
	}
}
