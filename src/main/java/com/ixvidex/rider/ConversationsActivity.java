/*
 * Shows up to 20 conversations that the signed-in user belongs to, read live from the tenant's
 * Firestore conversations collection, and opens MessagesActivity for the one picked. onCreate
 * prepares the user, the auth listener, the query-backed adapter and the list views, in that
 * order. onStart and onStop start and stop both the adapter's listening and the auth listener as a
 * pair. Selecting a row passes the conversation, ride and other member's ids on through the
 * Intent.
 */
package com.ixvidex.rider;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ixvidex.rider.adapters.ConversationAdapter;
import com.ixvidex.rider.client.R;
import com.ixvidex.rider.client.SignInActivity;
import com.ixvidex.rider.client.utils.PrefsUtil;
import com.ixvidex.rider.models.ConversationModel;

import java.util.Map;

public class ConversationsActivity extends AppCompatActivity implements ConversationAdapter.OnConversationSelectedListener {

    private static final String TAG = "ConversationsActivity";

    private PrefsUtil mPrefs;
    private FirebaseUser mUser;
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private ConversationAdapter mAdapter;
    private ProgressBar mProgress;
    private TextView mEmptyConversation;
    private RecyclerView mRecycler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversations);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Back button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The order matters: initAdapter needs mUser from initInstances, and initUI can attach the
        // adapter only after initAdapter has created it.
        initInstances();
        initListeners();
        initAdapter();
        initUI();
    }

    private void initInstances() {
        mPrefs = new PrefsUtil(this);
        mAuth = FirebaseAuth.getInstance();
        mUser = FirebaseAuth.getInstance().getCurrentUser();

        // finish() does not stop onCreate, so the rest of setup still runs; initAdapter then skips
        // because mUser is null, and the null checks in onStart and onStop prevent listening.
        if (mUser == null) {
            // Not signed in: go back to the sign-in screen
            startActivity(new Intent(this, SignInActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        } else {
            // Each user is subscribed to a messaging topic named by their uid.
            FirebaseMessaging.getInstance().subscribeToTopic(mUser.getUid());
        }
    }

    private void initListeners() {
        // The listener is only created here and is registered in onStart, so sign-outs are noticed
        // only while the screen is started.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                mUser = firebaseAuth.getCurrentUser();
                if (mUser == null) {
                    // Signed out: go back to the sign-in screen
                    startActivity(new Intent(ConversationsActivity.this, SignInActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                }
            }
        };
    }

    private void initAdapter() {
        if (mUser != null) {
            // The callbacks use views that initUI assigns later, which works because they fire
            // only after startListening in onStart.
            mAdapter = new ConversationAdapter(getQuery(), this, this) {
                @Override
                protected void onDataChanged() {
                    // Show/hide content if the query returns empty.
                    mEmptyConversation.setText(getString(R.string.aun_no_has_iniciado_una_conversacion));
                    // For example, with 0 items the empty-state text shows and the list hides, and
                    // with 3 items it is the other way round.
                    mEmptyConversation.setVisibility(getItemCount() > 0 ? View.GONE : View.VISIBLE);
                    mRecycler.setVisibility(getItemCount() > 0 ? View.VISIBLE : View.GONE);
                    mProgress.setVisibility(View.GONE);
                    notifyDataSetChanged();
                }

                @Override
                protected void onError(FirebaseFirestoreException e) {
                    // Errors reuse the empty-state text view to show the error message in place of
                    // the list.
                    mEmptyConversation.setText(getString(R.string.error_conversation));
                    mEmptyConversation.setVisibility(View.VISIBLE);
                    mRecycler.setVisibility(View.GONE);
                    mProgress.setVisibility(View.GONE);
                }
            };
        }
    }

    private void initUI() {
        mProgress = findViewById(R.id.progress);
        mRecycler = findViewById(R.id.recycler);
        mEmptyConversation = findViewById(R.id.emptyConversation);

        mRecycler.setLayoutManager(new LinearLayoutManager(this));
        mRecycler.setAdapter(mAdapter);
    }

    /**
     * Each conversation stores a numeric entry per member under members.<uid>. Only entries above
     * 0 match, and the newest-ranked come first, so a value of 5 lists before 3. The orderBy uses
     * the same field as the inequality because Firestore requires that.
     */
    private Query getQuery() {
        return FirebaseFirestore.getInstance()
                .collection("tenants")
                .document(getString(R.string.tenant))
                .collection("conversations")
                .whereGreaterThan("members." + mUser.getUid(), 0)
                .orderBy("members." + mUser.getUid(), Query.Direction.DESCENDING)
                .limit(20);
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

    @Override
    protected void onStart() {
        super.onStart();
        // Clears the stored current conversation id each time this list becomes visible.
        mPrefs.setCurrentConversationId("");
        if (mAdapter != null) {
            mAdapter.startListening();
        }

        if (mAuthListener != null) {
            mAuth.addAuthStateListener(mAuthListener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mAdapter != null) {
            mAdapter.stopListening();
        }

        // Removes the same listener that onStart added, keeping registrations balanced across
        // start and stop.
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    @Override
    public void onConversationSelected(DocumentSnapshot conversation, String displayName) {
        // toObject returns null when the snapshot has no data, which leads to the error toast
        // below.
        final ConversationModel contentModel = conversation.toObject(ConversationModel.class);
        if (contentModel != null) {
            Intent i = new Intent(ConversationsActivity.this, MessagesActivity.class);
            i.putExtra("conversationId", conversation.getId());
            i.putExtra("rideId", contentModel.getRideId());
            i.putExtra("displayName", displayName);
            Map<String, Long> members = contentModel.getMembers();
            // "userId" is overwritten for each member other than the current user, so with several
            // other members the last one iterated wins.
            for (Map.Entry<String, Long> entry : members.entrySet()) {
                if (!entry.getKey().equals(mUser.getUid())) {
                    i.putExtra("userId", entry.getKey());
                }
            }
            startActivity(i);
        } else {
            Toast.makeText(this, "Ocurrió un error, por favor intenta más tarde.", Toast.LENGTH_LONG)
                    .show();
        }
    }
}
