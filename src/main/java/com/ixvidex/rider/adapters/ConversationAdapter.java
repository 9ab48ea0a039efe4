/*
 * Turns the documents of a Firestore query into list rows. Each row shows the other member's name,
 * the last message, the signed-in user's unseen count, a timestamp and an optional media icon. The
 * adapter reads the current user once, at construction. It skips binding until both a user and
 * document data exist, then hands each snapshot to the view holder. The holder reads per-member
 * maps stored in the document under each member's user ID to pick the name and count, and wires a
 * row click back to the listener with the snapshot and that name.
 */
package com.ixvidex.rider.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.ixvidex.rider.client.R;
import com.ixvidex.rider.models.ConversationDataModel;
import com.ixvidex.rider.models.ConversationModel;

import java.util.Map;

public class ConversationAdapter extends FirestoreAdapter<ConversationAdapter.ViewHolder> {

    /**
     * Receives row clicks; when it is null, clicks do nothing.
     */
    private OnConversationSelectedListener mListener;
    private Context mContext;
    private FirebaseUser mUser;

    public interface OnConversationSelectedListener {
        void onConversationSelected(DocumentSnapshot snapshot, String displayName);
    }

    protected ConversationAdapter(Query query, OnConversationSelectedListener listener, Context context) {
        super(query);
        mListener = listener;
        mContext = context;
        // Read only here, so a sign-in or sign-out after construction is not seen by this adapter.
        mUser = FirebaseAuth.getInstance().getCurrentUser();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row view itself.
        return new ViewHolder(inflater.inflate(R.layout.item_conversation, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Without a user there is no ID to tell the sender and the other members apart, and
        // without data there are no member maps; the row then keeps whatever an earlier bind put
        // in it.
        if(mUser == null || getSnapshot(position).getData() == null){
            return;
        }
        holder.bind(getSnapshot(position), mListener, mContext, mUser);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView displayName, displayMessage, unseenCount, lastMessageTimestamp;
        private ImageView displayType;
        /**
         * Kept on the holder so the click listener reads the name from the most recent bind.
         */
        private ConversationDataModel mConversationDataModel;

        ViewHolder(View itemView) {
            super(itemView);
            displayName = itemView.findViewById(R.id.displayName);
            displayMessage = itemView.findViewById(R.id.displayMessage);
            unseenCount = itemView.findViewById(R.id.unseenCount);
            lastMessageTimestamp = itemView.findViewById(R.id.lastMessageTimestamp);
            displayType = itemView.findViewById(R.id.displayType);
        }

        void bind(final DocumentSnapshot snapshot, final OnConversationSelectedListener listener, final Context context, final FirebaseUser user) {
            ConversationModel conversationModel = snapshot.toObject(ConversationModel.class);
            mConversationDataModel = getMemberData(snapshot, conversationModel, user.getUid());
            displayName.setText(String.format("%s", mConversationDataModel.getDisplayName() != null ? mConversationDataModel.getDisplayName() : "Sin nombre para mostrar"));
            // The sender field is compared with the user ID, and the user's own messages get the
            // "Tú:" prefix.
            if (user.getUid().equals(conversationModel.getSender())) {
                displayMessage.setText(String.format("Tú: %s", conversationModel.getDisplayMessage()));
            } else {
                displayMessage.setText(conversationModel.getDisplayMessage());
            }
            unseenCount.setText(String.valueOf(mConversationDataModel.getUnseenCount()));
            // INVISIBLE keeps the badge's space, so rows with and without unseen messages line up
            // the same.
            unseenCount.setVisibility(mConversationDataModel.getUnseenCount() > 0 ? View.VISIBLE : View.INVISIBLE);
            // The stored date is passed as milliseconds since the epoch.
            lastMessageTimestamp.setText(converteTimestamp(context, conversationModel.getLastMessageTimestamp().getTime()));
            // Only "audio" shows an icon, the microphone; "text", any other type, null and empty
            // all hide it with GONE.
            if (conversationModel.getDisplayType() == null || conversationModel.getDisplayType().isEmpty()) {
                displayType.setVisibility(View.GONE);
            } else {
                switch (conversationModel.getDisplayType()) {
                    case "text":
                        displayType.setVisibility(View.GONE);
                        break;
                    case "audio":
                        displayType.setImageResource(R.drawable.ic_microphone_white_18dp);
                        displayType.setVisibility(View.VISIBLE);
                        break;
                    default:
                        displayType.setVisibility(View.GONE);
                        break;
                }
            }
            // A new listener replaces the old one on every bind, so a recycled row reports the
            // snapshot it shows now.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onConversationSelected(snapshot, mConversationDataModel.getDisplayName());
                    }
                }
            });
        }

        /**
         * Walks the members map, whose keys are user IDs, and skips the signed-in user. For each
         * other member it reads the document field named by that ID as a map and takes its
         * displayName. It reads unseenCount from the map under the user's own ID. With several
         * other members, the last one iterated sets the name. Example: members {A, B} and uid A
         * give the name from field B's displayName and the count from field A's unseenCount. Each
         * member ID is expected to have a map field in the document.
         */
        private ConversationDataModel getMemberData(DocumentSnapshot snapshot, ConversationModel conversationModel, String uid) {
            ConversationDataModel conversationDataModel = new ConversationDataModel();
            for (Map.Entry<String, Long> entry : conversationModel.getMembers().entrySet()) {
                String key = entry.getKey();
                if (key.equals(uid)) {
                    continue;
                }
                Map<String, Object> fields = snapshot.getData();
                if (fields != null) {
                    Map<String,Object> rider = (Map<String,Object>) fields.get(key);
                    Map<String,Object> loggedRider = (Map<String,Object>) fields.get(uid);
                    conversationDataModel.setDisplayName((String) rider.get("displayName"));
                    // When the user's own map has no unseenCount, the model keeps its default
                    // count.
                    if (loggedRider.get("unseenCount") != null)
                        conversationDataModel.setUnseenCount((Long) loggedRider.get("unseenCount"));
                }
            }
            return conversationDataModel;
        }

        /**
         * The flags are distinct bits, so adding them gives the same value as OR-ing them. The
         * system formats the time with an abbreviated weekday for the device locale.
         */
        private CharSequence converteTimestamp(Context context, long mSec) {
            return DateUtils.formatDateTime(context, mSec, DateUtils.FORMAT_ABBREV_ALL + DateUtils.FORMAT_SHOW_WEEKDAY + DateUtils.FORMAT_SHOW_TIME);
        }
    }
}
