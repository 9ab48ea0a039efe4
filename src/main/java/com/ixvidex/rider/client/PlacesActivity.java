/*
 * Lists the places stored under clientes_lugares/<uid> in the tenant node, ordered by key, in a
 * one-column staggered grid. A FirebaseUI adapter bound to the activity lifecycle feeds the grid.
 * A value listener on the same node hides the progress bar and shows the empty container when the
 * node has no children. An adapter data observer then swaps between the empty and list containers
 * as items are inserted or removed. The value listener is detached in onDestroy.
 */
package com.ixvidex.rider.client;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.ixvidex.rider.client.models.PlaceModel;
import com.ixvidex.rider.client.viewholders.PlacesViewHolder;

/**
 * Shows the current user's saved places, switching between a list container and an empty-state
 * container.
 */
public class PlacesActivity extends AppCompatActivity {

    private FirebaseUser mUser;
    private DatabaseReference mDatabase;
    private ValueEventListener mPlacesListener;

    private FirebaseRecyclerAdapter<PlaceModel, PlacesViewHolder> mAdapter;
    private ProgressBar progressBar;
    /**
     * These two containers are always set to opposite visibilities, so exactly one of them is
     * shown.
     */
    private LinearLayout cointeinerEmpty;
    private RelativeLayout cointeinerRecycler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_places);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // A signed-in user is required, because getUid() is called on mUser in the next statement
        // without a check.
        mUser  = FirebaseAuth.getInstance().getCurrentUser();

        /*Referencias de la base de datos.*/
        mDatabase = FirebaseDatabase.getInstance().getReference().child("tenants").child(getString(R.string.tenant)).child("clientes_lugares").child(mUser.getUid());

        RecyclerView mRecycler = findViewById(R.id.recyclerView);
        progressBar = findViewById(R.id.progressBar);
        cointeinerEmpty = findViewById(R.id.cointeinerEmpty);
        cointeinerRecycler = findViewById(R.id.cointeinerRecycler);

        // A span count of 1 gives a single vertical column.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

        mRecycler.setItemAnimator(new DefaultItemAnimator());
        mRecycler.setLayoutManager(layoutManager);
        mRecycler.setHasFixedSize(true);

        // With this activity as lifecycle owner, the adapter starts listening in onStart and stops
        // in onStop, with no manual calls needed.
        FirebaseRecyclerOptions<PlaceModel> places = new FirebaseRecyclerOptions.Builder<PlaceModel>().setQuery(getQuery(mDatabase), PlaceModel.class).setLifecycleOwner(this).build();
        mAdapter = new FirebaseRecyclerAdapter<PlaceModel, PlacesViewHolder>(places) {
            @NonNull
            @Override
            public PlacesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lugares, parent, false);
                return new PlacesViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(@NonNull PlacesViewHolder holder, int position, @NonNull PlaceModel model) {
                holder.bindToPlaces(model);
            }
        };

        mRecycler.setAdapter(mAdapter);

        /*Verifico si tiene lugares*/
        mPlacesListener = mDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                progressBar.setVisibility(View.GONE);
                if (!snapshot.hasChildren()) {/*No tengo lugares agregados*/
                    cointeinerEmpty.setVisibility(View.VISIBLE);
                    cointeinerRecycler.setVisibility(View.GONE);
                }
                // Forces a full rebind of the visible items on each change, on top of the
                // adapter's own item updates.
                if (mAdapter != null) mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError error) {}
        });

        // Keeps the containers in step with the adapter's count. For example, the first place
        // arriving makes the count 1 and shows the list, and removing the last place makes the
        // count 0 and shows the empty view.
        RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                if(mAdapter.getItemCount() > 0){
                    cointeinerEmpty.setVisibility(View.GONE);
                    cointeinerRecycler.setVisibility(View.VISIBLE);
                }else{
                    cointeinerEmpty.setVisibility(View.VISIBLE);
                    cointeinerRecycler.setVisibility(View.GONE);
                }
            }
            @Override
            public void onItemRangeRemoved(int start, int end){
                if(mAdapter.getItemCount() == 0){
                    cointeinerEmpty.setVisibility(View.VISIBLE);
                    cointeinerRecycler.setVisibility(View.GONE);
                }else{
                    cointeinerEmpty.setVisibility(View.GONE);
                    cointeinerRecycler.setVisibility(View.VISIBLE);
                }
            }
        };

        // Registered once, after the adapter exists, so both callbacks can safely read mAdapter.
        mAdapter.registerAdapterDataObserver(dataObserver);

    }

    public Query getQuery(DatabaseReference databaseReference) {
        // Orders the places by their database keys.
        return databaseReference.orderByKey();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the same listener instance from the same reference it was added to in onCreate.
        mDatabase.removeEventListener(mPlacesListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
