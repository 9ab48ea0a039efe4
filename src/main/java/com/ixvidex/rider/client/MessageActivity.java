/*
 * Shows one chat conversation between the signed-in user and the contact whose id, name and type
 * arrive as intent extras. Messages live under message/<own uid>/<contact id> inside the tenant
 * node, and the list shows only the newest 50. A FirebaseUI adapter tied to this activity's
 * lifecycle fills the list, while a separate value listener on the same node scrolls down and
 * hides the progress bar on each change. Sending writes both copies of the message and both room
 * summaries in one multi-path update. onCreate must run first, because it sets the user, database
 * reference and contact id that sendMensage and onDestroy depend on.
 */
package com.ixvidex.rider.client;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.ixvidex.rider.client.models.Mensaje;
import com.ixvidex.rider.client.viewholders.MessageViewHolder;

import java.util.HashMap;
import java.util.Map;

public class MessageActivity extends AppCompatActivity{

    /**
     * Intent extras read once in onCreate: name is the contact's display name, id the contact's
     * key used as a path segment, and type is copied into the user's own room entry.
     */
    private String name;
    private String id;
    private String type;

    DatabaseReference mDatabase;
    private FirebaseUser mUser;

    private RecyclerView mRecycler;
    private FirebaseRecyclerAdapter<Mensaje, MessageViewHolder> mAdapter;

    private EditText message;
    private ProgressBar progressBar;
    private ValueEventListener mMessagesListener;

    /**
     * Drops the whole inserted chunk if any of its chars is a UTF-16 surrogate, which means any
     * character outside the Basic Multilingual Plane, such as most emoji. Returning "" replaces
     * the insertion with nothing, and returning null keeps it as typed. For example, typing "hi"
     * passes, but pasting "ok😀" inserts nothing, not even "ok".
     */
    public static InputFilter EMOJI_FILTER = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            for (int index = start; index < end; index++) {

                // This local shadows the type field; it holds the Unicode category of one char.
                int type = Character.getType(source.charAt(index));

                if (type == Character.SURROGATE) {
                    return "";
                }
            }
            return null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        // Set up Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        name = getIntent().getStringExtra("name");
        id = getIntent().getStringExtra("id");
        type = getIntent().getStringExtra("type");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(name);
        }

        // A signed-in user is required, because mUser.getUid() is dereferenced below without a
        // check.
        mUser  = FirebaseAuth.getInstance().getCurrentUser();
        // Every path used by this activity is relative to tenants/<tenant resource string>.
        // keepSynced keeps that subtree mirrored in the local cache.
        mDatabase = FirebaseDatabase.getInstance().getReference().child("tenants").child(getString(R.string.tenant));
        mDatabase.keepSynced(true);

        mRecycler = findViewById(R.id.messages_list);

        message = findViewById(R.id.field_message);
        message.setFilters(new InputFilter[] { EMOJI_FILTER });

        progressBar = findViewById(R.id.progressBar);

        ImageView _send = findViewById(R.id.send_message);
        _send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMensage();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Fills the list from the bottom, so the newest messages sit next to the input field.
        layoutManager.setStackFromEnd(true);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setSmoothScrollbarEnabled(true);

        mRecycler.setItemAnimator(new DefaultItemAnimator());
        mRecycler.setLayoutManager(layoutManager);
        mRecycler.setHasFixedSize(true);

        // Bound to this activity's lifecycle: it listens between onStart and onStop.
        FirebaseRecyclerOptions<Mensaje> options = new FirebaseRecyclerOptions.Builder<Mensaje>()
                .setQuery(getQuery(mDatabase.child("message").child(mUser.getUid()).child(id)), Mensaje.class)
                .setLifecycleOwner(this)
                .build();

        mAdapter = new FirebaseRecyclerAdapter<Mensaje, MessageViewHolder>(options) {
            @NonNull
            @Override
            public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
                return new MessageViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(@NonNull MessageViewHolder holder, int position, @NonNull Mensaje model) {
                holder.bindToMessage(model);
            }
        };

        mRecycler.setAdapter(mAdapter);

        // Listens to the unlimited node rather than the 50-item query. It fires once with the
        // initial data and then on every change, scrolling toward the newest item. The handle is
        // kept so onDestroy can detach this listener; the adapter detaches itself through its
        // lifecycle owner.
        mMessagesListener = mDatabase.child("message").child(mUser.getUid()).child(id).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                mRecycler.smoothScrollToPosition(mAdapter.getItemCount());
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(MessageActivity.this, getString(R.string.ocurri_un_error), Toast.LENGTH_LONG).show();
            }
        });

    }

    public Query getQuery(DatabaseReference databaseReference) {
        // With no orderBy, limitToLast takes the last 50 children by key, and because push keys
        // grow with time these are the 50 newest messages.
        return databaseReference.limitToLast(50);
    }

    /**
     * Does nothing when the field is empty or holds only spaces; otherwise writes the message to
     * both sides of the conversation and then clears the field.
     */
    public void sendMensage(){

        if(!message.getText().toString().trim().equals("")){

            // push().getKey() only generates a key on the client without writing anything. The
            // same key is used in both copies, so the two sides store the message under one id.
            String ref = mDatabase.child("message").child(mUser.getUid()).child(id).push().getKey();

            Map<String, Object> childUpdates = new HashMap<>();

            // The user's own copy uses the three-argument Mensaje, while the contact's copy uses
            // the six-argument one, which also carries the contact id, the sender's display name
            // and type.
            childUpdates.put("/message/"+mUser.getUid()+"/" + id + "/" + ref, new Mensaje(mUser.getUid(), message.getText().toString().trim(),false));
            childUpdates.put("/message/" + id + "/" + mUser.getUid() + "/" + ref, new Mensaje(mUser.getUid(), message.getText().toString().trim(), id, mUser.getDisplayName(), type,false));

            // The user's room entry takes the type received from the intent, and the contact's
            // entry always gets the fixed value "clientes_moviles".
            childUpdates.put("/room/"+mUser.getUid()+"/" + id + "/type", type);
            childUpdates.put("/room/"+id+"/"+mUser.getUid()+"/type", "clientes_moviles");

            childUpdates.put("/room/"+mUser.getUid()+"/" + id + "/u", message.getText().toString().trim());
            // t is the negated send time, so ascending order lists the latest room first: a
            // message at 2000 ms stores -2000, which sorts before an earlier one at 1000 ms stored
            // as -1000.
            childUpdates.put("/room/"+mUser.getUid()+"/" + id + "/t", (System.currentTimeMillis()*-1));
            // Each side's room entry stores the other party's name: the contact's name here, and
            // the user's display name in the contact's entry.
            childUpdates.put("/room/"+mUser.getUid()+"/" + id + "/n", name);

            childUpdates.put("/room/"+id+"/"+mUser.getUid()+"/u", message.getText().toString().trim());
            childUpdates.put("/room/"+id+"/"+mUser.getUid()+"/t", (System.currentTimeMillis()*-1));
            childUpdates.put("/room/"+id+"/"+mUser.getUid()+"/n", mUser.getDisplayName());

            // All ten paths go in a single updateChildren call, so they are applied together. No
            // completion listener is attached, so the field is cleared at once whatever the
            // write's outcome.
            mDatabase.updateChildren(childUpdates);

            message.setText("");

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Must target the same path the listener was added to in onCreate, otherwise the removal
        // matches nothing.
        mDatabase.child("message").child(mUser.getUid()).child(id).removeEventListener(mMessagesListener);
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

        // The toolbar's up arrow closes this screen instead of navigating to a parent activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
