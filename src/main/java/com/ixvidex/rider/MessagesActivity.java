/*
 * Shows one chat conversation stored in Firestore and lets the signed-in user send text messages
 * to the other party named by the launching intent. onCreate reads the intent extras, builds a
 * MessageAdapter over the conversation's messages ordered by timestamp, and wires the list and the
 * send button. initInstances must run before initAdapter and initUI, because both read the
 * Firestore instance and conversation id it sets. onStart and onStop pair up the adapter's
 * listening, the stored current conversation id and an optional Realtime Database listener on the
 * ride, which hides the input once the ride record is empty or finished.
 */
package com.ixvidex.rider;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.ixvidex.rider.adapters.MessageAdapter;
import com.ixvidex.rider.client.R;
import com.ixvidex.rider.client.models.Trip;
import com.ixvidex.rider.client.services.MessagingService;
import com.ixvidex.rider.client.utils.ConstantsUtil;
import com.ixvidex.rider.client.utils.PrefsUtil;
import com.ixvidex.rider.models.MessageModel;
import com.ixvidex.rider.utils.SoundManager;

public class MessagesActivity extends AppCompatActivity implements MessageAdapter.OnMessageSelectedListener {

  private static final String TAG = MessagesActivity.class.getSimpleName();

  private FirebaseFirestore mFirestore;
  private DatabaseReference mDatabase;
  private FirebaseUser mUser;
  private NotificationManager mNotificationManager;
  private ValueEventListener mRideListener;

  private String mUserId;
  private String mUserName;
  private String mConversationId;
  /**
   * Item count seen by the previous onDataChanged. Zero means nothing has loaded yet, so the first
   * batch of messages never plays the incoming sound.
   */
  private int mMessagesCount = 0;
  private MessageAdapter mAdapter;

  private EditText mMessage;
  private RecyclerView mRecycler;
  private ProgressBar mProgress;
  private RelativeLayout mFieldContainer;
  private ImageView mSendText;
  private PrefsUtil mPrefs;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_messages);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setTitle(getIntent().getStringExtra("displayName"));
      // The %S conversion upper-cases its argument, so a ride id "ab12" shows as "#AB12" and a
      // missing extra shows as "#NULL".
      getSupportActionBar().setSubtitle(String.format("#%S", getIntent().getStringExtra("rideId")));
    }

    initInstances();
    initAdapter();
    initUI();
  }

  private void initInstances() {
    mPrefs = new PrefsUtil(this);
    mConversationId = getIntent().getStringExtra("conversationId");
    mUserId = getIntent().getStringExtra("userId");
    mUserName = getIntent().getStringExtra("displayName");
    mUser = FirebaseAuth.getInstance().getCurrentUser();
    mFirestore = FirebaseFirestore.getInstance();
    // Realtime Database root for this tenant; the ride listener reads from the viajes node under
    // it.
    mDatabase = FirebaseDatabase.getInstance()
        .getReference()
        .child("tenants")
        .child(getString(R.string.tenant));
    SoundManager.initialize(this);
    mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    if (mUser == null) {
      finish();
      return;
    }
  }


  private void initAdapter() {
    mAdapter = new MessageAdapter(getQuery(), this, MessagesActivity.this, mConversationId) {

      @Override
      protected void onDataChanged() {
        // Runs after every snapshot the adapter applies and scrolls toward the newest message,
        // which sits at the bottom because the query sorts ascending.
        mRecycler.smoothScrollToPosition(mAdapter.getItemCount());
        mProgress.setVisibility(View.GONE);

        Log.d(TAG, "onDataChanged: " + getItemCount());

        // The sound plays only when the count grew after an earlier load. For example, going from
        // 5 to 6 items reads item 5, the newest, and plays the sound if its receiver is the
        // current user. Going from 0 to 5 on the first load, or from 6 to 5 on a removal, only
        // records the new count.
        if (mMessagesCount > 0 && mMessagesCount < getItemCount()) {
          MessageModel message = getSnapshot(getItemCount() - 1).toObject(MessageModel.class);
          if (message != null) {
            if (message.getReceiver().equals(mUser.getUid())) {
              SoundManager.getInstance().playSound(R.raw.incoming, 0);
            }
          }

          mMessagesCount = getItemCount();
        } else {
          mMessagesCount = getItemCount();
        }
      }

      @Override
      protected void onError(FirebaseFirestoreException e) {
        mProgress.setVisibility(View.GONE);
        Toast.makeText(MessagesActivity.this, getString(R.string.error_messages), Toast.LENGTH_SHORT).show();
      }
    };
  }

  /**
   * Selects the messages subcollection of the conversation document in ascending timestamp order,
   * so the newest message is last and matches the stack-from-end layout.
   */
  private Query getQuery() {
    return mFirestore.collection("tenants")
        .document(getString(R.string.tenant))
        .collection("conversations")
        .document(mConversationId)
        .collection("messages")
        .orderBy("timestamp", Query.Direction.ASCENDING);
  }


  private void initUI() {
    mRecycler = findViewById(R.id.messages_list);
    mMessage = findViewById(R.id.field_message);
    mProgress = findViewById(R.id.progressBar);
    mSendText = findViewById(R.id.sendText);
    mFieldContainer = findViewById(R.id.fieldContainer);

    mSendText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isValid()) {
          sendMensage(mMessage.getText().toString());
        }
      }
    });

    LinearLayoutManager manager = new LinearLayoutManager(this);
    // Anchors the content to the bottom, as chats expect, so a short history sits just above the
    // input field.
    manager.setStackFromEnd(true);
    manager.setOrientation(RecyclerView.VERTICAL);
    manager.setSmoothScrollbarEnabled(true);
    mRecycler.setItemAnimator(new DefaultItemAnimator());
    mRecycler.setLayoutManager(manager);
    mRecycler.setAdapter(mAdapter);

    // When the intent marks the ride finished, the input is hidden and initListeners never runs,
    // so mRideListener stays null and onStart and onStop skip the ride listener.
    boolean isFinished = getIntent().getBooleanExtra("isFinished", false);
    if (isFinished) {
      mFieldContainer.setVisibility(View.GONE);
    } else {
      mFieldContainer.setVisibility(View.VISIBLE);
      initListeners();
    }
  }


  private void initListeners() {

    // The listener disables the field and the button and hides the input when the ride node has no
    // children, or when its estado_id equals ConstantsUtil.FINALIZADO. It never turns them back
    // on, so once a ride ends the input stays hidden for the life of the activity.
    mRideListener = new ValueEventListener() {
      @Override
      public void onDataChange(@NonNull DataSnapshot snapshot) {

        if (!snapshot.hasChildren()) {
          mMessage.setEnabled(false);
          mSendText.setEnabled(false);
          mFieldContainer.setVisibility(View.GONE);
          return;
        }

        Trip trip = snapshot.getValue(Trip.class);
        if (trip != null) {
          if (trip.getEstado_id() == ConstantsUtil.FINALIZADO) {
            mMessage.setEnabled(false);
            mSendText.setEnabled(false);
            mFieldContainer.setVisibility(View.GONE);
          }
        }
      }

      @Override
      public void onCancelled(@NonNull DatabaseError databaseError) {
        Log.d(TAG, "onCancelled: mTripListener - " + databaseError.toString());
      }
    };
  }

  /**
   * Attaches under tenants/<tenant>/viajes/<tripId>. onStart passes the conversation id as the
   * trip id, and onStop removes the listener from that same path.
   */
  private void setOnTripListener(String tripId) {
    mDatabase.child("viajes").child(tripId).addValueEventListener(mRideListener);
  }

  /**
   * Only an empty string is rejected; text made only of spaces passes and is sent.
   */
  private boolean isValid() {
    if (mMessage.getText().toString().isEmpty()) {
      Toast.makeText(MessagesActivity.this, getString(R.string.escribir_mensaje), Toast.LENGTH_SHORT).show();
      return false;
    }
    return true;
  }

  /**
   * Builds a text message with status 1 from the current user to mUserId, carrying both display
   * names, and adds it to the conversation's messages subcollection under a generated document id.
   */
  private void sendMensage(String messageText) {
    MessageModel message = new MessageModel();
    message.setText(messageText);
    message.setSender(mUser.getUid());
    message.setReceiver(mUserId);
    message.setType("text");
    message.setStatus(1L);
    message.setSenderName(mUser.getDisplayName());
    message.setReceiverName(mUserName);

    CollectionReference messageRef = mFirestore.collection("tenants")
        .document(getString(R.string.tenant))
        .collection("conversations")
        .document(mConversationId)
        .collection("messages");

    // The sound plays only after the write succeeds. The field is cleared at once without waiting
    // for the result, and a refused write puts the text back.
    messageRef.add(message).addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
      @Override
      public void onComplete(@NonNull Task<DocumentReference> task) {
        if (task.isSuccessful()) {
          SoundManager.getInstance().playSound(R.raw.send_message, 0);
        } else {
          mMessage.setText(messageText);
        }
      }
    });

    mMessage.setText("");
  }

  /**
   * Uses a dotted field path so that only the unseenCount entry inside the current user's map on
   * the conversation document is set to 0. A Firestore update fails if the document does not
   * exist, and either outcome is only logged.
   */
  private void resetUnseenCount() {
    DocumentReference conversationRef = mFirestore.collection("tenants")
        .document(getString(R.string.tenant))
        .collection("conversations")
        .document(mConversationId);

    conversationRef.update(mUser.getUid() + ".unseenCount", 0)
        .addOnSuccessListener(new OnSuccessListener<Void>() {
          @Override
          public void onSuccess(Void aVoid) {
            Log.d(TAG, "DocumentSnapshot successfully updated!");
          }
        })
        .addOnFailureListener(new OnFailureListener() {
          @Override
          public void onFailure(@NonNull Exception e) {
            Log.w(TAG, "Error updating document", e);
          }
        });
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
    if (mAdapter != null) {
      mAdapter.startListening();
    }

    // Clears the general messaging notification and the one whose id is the conversation id's
    // hashCode, so opening the chat removes its pending alerts.
    if (mNotificationManager != null) {
      mNotificationManager.cancel(MessagingService.NOTIFICATION_ID);
      mNotificationManager.cancel(mConversationId.hashCode());

      Log.d(TAG, "onStart() notificationId: " + mConversationId.hashCode());
    }

    // The current conversation id stays in preferences while the screen is visible; onStop and
    // onDestroy both reset it to an empty string.
    mPrefs.setCurrentConversationId(mConversationId);

    // A finished ride (isFinished) has no ride listener to attach, as onStop checks too.
    if (mRideListener != null) {
      setOnTripListener(mConversationId);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    if (mAdapter != null) {
      // The adapter's player is stopped before it stops listening, so playback does not continue
      // after the screen is left.
      mAdapter.stopPlayer();
      mAdapter.stopListening();
    }

    mPrefs.setCurrentConversationId("");

    if (mRideListener != null) {
      mDatabase.child("viajes").child(mConversationId).removeEventListener(mRideListener);
    }
  }

  @Override
  public void onMessageSelected(MessageModel message, View view, int position) {
    // Selecting a message only logs it.
    Log.d(TAG, "onMessageSelected()");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mPrefs.setCurrentConversationId("");
  }

  private void showDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setTitle("Viaje finalizado");
    builder.setCancelable(true);
    builder.setMessage(Html.fromHtml("El viaje <b>#" + mConversationId + "</b> fue finalizado. \n\n¡Muchas gracias por " +
        "utilizar el chat en tiempo real de " + getString(com.firebase.ui.auth.R.string.app_name) + "!"))
        .setPositiveButton("ENTENDIDO", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
          }
        });

    AlertDialog dialog = builder.create();
    dialog.show();
  }
}
