/*
 * Tests the conversation list screen under Robolectric, using Firestore documents written directly
 * by each test. Each test resets the shared host state, writes conversations through
 * conversation(), builds the activity and lets settle() run the main looper before reading rows.
 * The tests cover the sign-in redirect, the topic subscription, ordering and the 20-row cap, and
 * which member each row field comes from. They also check the extras passed when a row opens the
 * chat and the error shown when reads are refused.
 */
package com.ixvidex.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ixvidex.rider.client.R;
import com.ixvidex.rider.client.SignInActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConversationsActivityTest {

    @Before
    public void setUp() {
        // Runs before every test so a signed-in user or a refused read left by an earlier test
        // cannot leak into this one.
        Host.reset();
    }

    private static void settle() {
        // Advances the paused main looper by 50 ms of clock so snapshot callbacks and RecyclerView
        // layout posted to it have run before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The server's copy of a conversation between the user and a driver "d" + id, who has 7 unseen. */
    private static void conversation(String id, String uid, long rank, String sender, String name, long unseen, String type) {
        // A null name leaves displayName out of the driver's entry so the row's fallback label can
        // be checked. The driver's unseenCount of 7 differs from the user's own, so a row showing
        // 7 would mean the wrong member was read.
        Map<String, Object> driver = name == null ? Map.of("unseenCount", 7L) : Map.of("displayName", name, "unseenCount", 7L);
        // members maps both ids to rank, which the list sorts by, highest first. A rank of 0 is
        // left out of the list, as the second test shows.
        FirebaseFirestore.getInstance().collection("tenants/samplefleet/conversations").document(id).set(Map.of(
                "members", Map.of(uid, rank, "d" + id, rank), "d" + id, driver,
                uid, Map.of("displayName", "Ana", "unseenCount", unseen), "displayMessage", "hola", "sender", sender,
                "displayType", type, "lastMessageTimestamp", new Date(), "rideId", "r" + id));
    }

    private static View row(ConversationsActivity activity, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // works only for rows on screen after settle.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void signedOutGoesToSignIn() {
        ConversationsActivity activity = Robolectric.buildActivity(ConversationsActivity.class).setup().get();
        assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listsOwnConversationsHighestFirstAndOpensOne() {
        FirebaseUser me = Host.signIn("Ana", "1122334455", null);
        ConversationsActivity activity = Robolectric.buildActivity(ConversationsActivity.class).setup().get();
        settle();
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains(me.getUid()));
        TextView empty = activity.findViewById(R.id.emptyConversation);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.aun_no_has_iniciado_una_conversacion), empty.getText().toString());

        // nanoTime gives this test's document ids a fresh prefix so they don't overwrite documents
        // left in Firestore by earlier tests.
        String base = "c" + System.nanoTime();
        for (int i = 1; i <= 21; i++) {
            conversation(base + i, me.getUid(), i, "d" + base + i, "Pedro" + i, 0, "text");
        }
        settle();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(View.GONE, empty.getVisibility());
        // Ranks 1 to 21 give 20 rows: the query is capped at 20 and, being highest first, drops
        // rank 1.
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals("Pedro21", Host.text(row(activity, 0), R.id.displayName));
        assertEquals("Pedro20", Host.text(row(activity, 1), R.id.displayName));

        // Opening the top row passes the chat the conversation id, the "r"-prefixed ride id, the
        // other member's name and that member's id as userId.
        row(activity, 0).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(base + 21, chat.getStringExtra("conversationId"));
        assertEquals("r" + base + 21, chat.getStringExtra("rideId"));
        assertEquals("Pedro21", chat.getStringExtra("displayName"));
        assertEquals("d" + base + 21, chat.getStringExtra("userId"));
    }

    @Test
    public void rowTakesNameFromOtherMemberAndUnseenFromOwn() {
        FirebaseUser me = Host.signIn("Ana", "1122334455", null);
        String base = "c" + System.nanoTime();
        // Conversation x is sent by the user with rank 2, y comes from the driver with no name and
        // 3 unseen, and z has rank 0.
        conversation(base + "x", me.getUid(), 2, me.getUid(), "Pedro", 0, "audio");
        conversation(base + "y", me.getUid(), 1, "d" + base + "y", null, 3, "text");
        conversation(base + "z", me.getUid(), 0, me.getUid(), "Luis", 1, "text");
        ConversationsActivity activity = Robolectric.buildActivity(ConversationsActivity.class).setup().get();
        settle();
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());

        View own = row(activity, 0);
        assertEquals("Pedro", Host.text(own, R.id.displayName));
        // A message the user sent gets the "Tú: " prefix. An unseenCount of 0 makes the badge
        // invisible rather than gone, and displayType audio shows the type icon.
        assertEquals("Tú: hola", Host.text(own, R.id.displayMessage));
        assertEquals(View.INVISIBLE, own.findViewById(R.id.unseenCount).getVisibility());
        assertEquals(View.VISIBLE, own.findViewById(R.id.displayType).getVisibility());
        assertFalse(Host.text(own, R.id.lastMessageTimestamp).isEmpty());

        View theirs = row(activity, 1);
        assertEquals("Sin nombre para mostrar", Host.text(theirs, R.id.displayName));
        assertEquals("hola", Host.text(theirs, R.id.displayMessage));
        // The badge reads the user's own unseenCount of 3, not the driver's 7, and type text hides
        // the icon.
        assertEquals("3", Host.text(theirs, R.id.unseenCount));
        assertEquals(View.VISIBLE, theirs.findViewById(R.id.unseenCount).getVisibility());
        assertEquals(View.GONE, theirs.findViewById(R.id.displayType).getVisibility());
    }

    @Test
    public void aRefusedListShowsItsError() {
        Host.signIn("Ana", "1122334455", null);
        // Reads of the conversations collection fail, so the list's error path puts the error text
        // in the empty view.
        FirebaseFirestore.denyReads("tenants/samplefleet/conversations");
        ConversationsActivity activity = Robolectric.buildActivity(ConversationsActivity.class).setup().get();
        settle();
        assertEquals(activity.getString(R.string.error_conversation), Host.text(activity, R.id.emptyConversation));
    }
}
