/*
 * Shows a live list of the signed-in user's notifications from the Realtime Database. onCreate
 * first sends a user who is not signed in to SignInActivity. Otherwise it builds the query, wraps
 * it in a FirebaseRecyclerAdapter and attaches that adapter to the RecyclerView. The adapter binds
 * each NotificationModel through NotificationViewHolder. After each data change it switches
 * between the list and the empty message and hides the progress bar.
 */
package com.ixvidex.rider.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.ixvidex.rider.client.models.NotificationModel;
import com.ixvidex.rider.client.viewholders.NotificationViewHolder;

/**
 * Lists the user's notifications from tenants/<tenant>/clientes_notificaciones/<uid>. They are
 * stored with a negated timestamp, so ordering by it ascending shows the newest first.
 */
public class NotificationsActivity extends AppCompatActivity {

    private FirebaseRecyclerAdapter<NotificationModel, NotificationViewHolder> mAdapter;
    private RecyclerView mRecycler;
    private TextView mEmpty;
    private ProgressBar mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Without a user there is no uid to query, so SignInActivity is opened and this screen
        // finishes; the early return keeps the rest of onCreate, including the adapter, from
        // running.
        if (user == null) {
            startActivity(new Intent(this, SignInActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return;
        }

        // These views are assigned before the adapter is built because its onDataChanged reads
        // them.
        mRecycler = findViewById(R.id.recyclerView);
        mEmpty = findViewById(R.id.empty);
        mProgress = findViewById(R.id.progressBar);

        // orderByChild sorts on each notification's "timestamp" child; in Realtime Database
        // ordering, children that lack it come first.
        Query query = FirebaseDatabase.getInstance().getReference()
                .child("tenants")
                .child(getString(R.string.tenant))
                .child("clientes_notificaciones")
                .child(user.getUid())
                .orderByChild("timestamp");

        // Bound to this activity's lifecycle: it listens between onStart and onStop.
        FirebaseRecyclerOptions<NotificationModel> options = new FirebaseRecyclerOptions.Builder<NotificationModel>()
                .setQuery(query, NotificationModel.class)
                .setLifecycleOwner(this)
                .build();

        mAdapter = new FirebaseRecyclerAdapter<NotificationModel, NotificationViewHolder>(options) {
            @NonNull
            @Override
            public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // attachToRoot is false: the RecyclerView adds the row itself, while parent still
                // supplies the layout params.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
                return new NotificationViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(@NonNull NotificationViewHolder holder, int position, @NonNull NotificationModel model) {
                holder.bindToNotification(model);
            }

            // FirebaseRecyclerAdapter calls this after the initial load and after each later batch
            // of changes, so the progress bar goes away once data has arrived, even when there is
            // none; for example, zero notifications shows mEmpty and hides the list.
            @Override
            public void onDataChanged() {
                super.onDataChanged();
                mEmpty.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
                mRecycler.setVisibility(getItemCount() == 0 ? View.GONE : View.VISIBLE);
                mProgress.setVisibility(View.GONE);
            }
        };

        mRecycler.setLayoutManager(new LinearLayoutManager(this));
        mRecycler.setAdapter(mAdapter);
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
