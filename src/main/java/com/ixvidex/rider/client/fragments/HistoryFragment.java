/*
 * Shows the signed-in client's ride history from the Firebase Realtime Database through a
 * FirebaseUI recycler adapter. onCreate resolves the user and the tenant root. initUI builds a
 * single-column list, and newAdapter binds a query over that user's history node, so rows follow
 * changes in the database. The adapter's onDataChanged switches between the empty and list
 * layouts, and each row click opens RideDetailsActivity with the row's key and model. onStart and
 * onStop start and stop listening, alongside the lifecycle owner set in the adapter's options.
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

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.ixvidex.rider.client.R;
import com.ixvidex.rider.client.RideDetailsActivity;
import com.ixvidex.rider.client.models.HistoryModel;
import com.ixvidex.rider.client.viewholders.HistoryViewHolder;

/**
 * Fragmento que muestra el historial de viajes de un cliente.
 */
public class HistoryFragment extends Fragment
{

	private static final String TAG = HistoryFragment.class.getSimpleName();

	// Firebase
	private FirebaseUser mUser;
	// Firebase
	private DatabaseReference	mDatabase;
	// Layout
	private FirebaseRecyclerAdapter mAdapter;
	private LinearLayout mEmptyLayout;
	private ProgressBar mProgress;
	private RelativeLayout mRecyclerLayout;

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
		mUser = FirebaseAuth.getInstance().getCurrentUser();
		// Every path this fragment reads hangs under tenants/<tenant>, with the tenant id taken
		// from a string resource, so the query only reaches data of the tenant configured in
		// resources.
		mDatabase = FirebaseDatabase.getInstance().getReference().child("tenants").child(getString(R.string.tenant));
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
		Log.d(TAG, "initUI()");
		mProgress = view.findViewById(R.id.progressBar);
		RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
		mEmptyLayout = view.findViewById(R.id.empty_layout);
		mRecyclerLayout = view.findViewById(R.id.recycler_layout);

		// A single vertical span lays the rows out as a plain list.
		StaggeredGridLayoutManager linearLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setHasFixedSize(true);

		// newAdapter reads mDatabase and mUser, so it depends on onCreate having set them first.
		mAdapter = newAdapter();

		recyclerView.setAdapter(mAdapter);
	}

	/**
	 * Realtime Database ordering is ascending, so limitToFirst(50) keeps the 50 entries with the
	 * smallest fechaHoraCreado values; for a client with 70 rides, the 20 with the largest values
	 * are not shown. Each snapshot is decoded into a HistoryModel before onBindViewHolder receives
	 * it.
	 */
	private FirebaseRecyclerAdapter newAdapter()
	{
		// Setup our query
		Query query = mDatabase.child("clientes_historial")
			.child(mUser.getUid())
			.orderByChild("fechaHoraCreado")
			.limitToFirst(50);

		// Setup our view holder, and bind the data to callbacks
		FirebaseRecyclerOptions<HistoryModel> options = new FirebaseRecyclerOptions.Builder<HistoryModel>()
			.setQuery(query, HistoryModel.class)
			.setLifecycleOwner(getViewLifecycleOwner())
			.build();

		return new FirebaseRecyclerAdapter<HistoryModel, HistoryViewHolder>(options)
		{
			@Override
			public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
			{
				// Create a new instance of the ViewHolder using the
				// layout R.layout.item_ride_history for each item
				View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_ride_history, parent, false);

				return new HistoryViewHolder(view);
			}

			@Override
			protected void onBindViewHolder(HistoryViewHolder holder, int position, final HistoryModel model) {
				// The click listener is set again on every bind because holders are recycled
				// across positions; the model extra is the one captured at this bind, while the
				// key is resolved at click time.
				holder.bindToHistory(model, getActivity());
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intentDetails = new Intent(getActivity(), RideDetailsActivity.class);
						// The ride id is the database key of the item at this holder's current
						// position, read when the click happens.
						intentDetails.putExtra("viaje_id", getRef(holder.getAdapterPosition()).getKey());
						intentDetails.putExtra("ride", model);
						startActivity(intentDetails);

					}
				});
			}

			@Override
			public void onDataChanged() {
				super.onDataChanged();
				// Called after each change set; an empty history hides the list layout and shows
				// the empty one, and the progress bar is hidden in both cases once data has
				// arrived.
				mEmptyLayout.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
				mRecyclerLayout.setVisibility(getItemCount() == 0 ? View.GONE : View.VISIBLE);
				mProgress.setVisibility(ProgressBar.GONE);
			}

			@Override
			public void onError(DatabaseError error) {
				// Only the adapter's default handling runs here; no layout is switched on errors.
				super.onError(error);
			}
		};

	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The null check guards against a start in which no view, and therefore no adapter, has
		// been created.
		if (mAdapter != null)
		{
			mAdapter.startListening();
		}

	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (mAdapter != null)
		{
			mAdapter.stopListening();
		}
	}

}
