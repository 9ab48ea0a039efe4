/*
 * Checks MessageActivity under Robolectric against chat records kept under the tenant's message
 * and room nodes for the signed-in rider and a driver. The first test seeds 51 messages and checks
 * that the list shows the newest 50 on the correct sides. It then checks that an empty send writes
 * nothing and a real one writes a trimmed copy for each side and a room entry for each. The second
 * test destroys the screen and checks that a later message no longer changes its views.
 */
package com.ixvidex.rider.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.ixvidex.rider.Host;
import com.ixvidex.rider.client.models.Mensaje;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    /**
     * The holder exists only for laid-out positions, so tests scroll and run the main looper
     * first; otherwise this throws NullPointerException.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void driverChatListsTheFiftyNewestAndSendsBothCopiesAndRooms() {
        FirebaseUser me = Host.signIn("Ana", "1122334455", null);
        DatabaseReference mine = Host.tenant().child("message").child(me.getUid()).child("drv");
        for (int i = 0; i < 50; i++) {
            // Zero-padded keys k00 to k49 sort in write order before k50, the driver's message, so
            // m0 is the oldest of the 51.
            mine.child(String.format("k%02d", i)).setValue(new Mensaje(me.getUid(), "m" + i, false));
        }
        mine.child("k50").setValue(new Mensaje("drv", "Llego en 5", "x", "Pedro", "chofer", false));
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class)
                .putExtra("name", "Pedro").putExtra("id", "drv").putExtra("type", "chofer");
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, push).setup().get();
        // Running the main looper for 50 ms lets posted work run, so the list can fill and the
        // progress bar hide before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

        RecyclerView list = activity.findViewById(R.id.messages_list);
        assertEquals(50, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        // The 50 newest: the driver's last message, and from m1 on.
        list.scrollToPosition(49);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View last = row(list, 49);
        assertEquals("Llego en 5", ((TextView) last.findViewById(R.id.message_left)).getText().toString());
        assertEquals(View.GONE, last.findViewById(R.id.message_right).getVisibility());
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View first = row(list, 0);
        // The first row is m1, since m0 falls outside the newest 50; own messages use the right
        // view and the driver's use the left.
        assertEquals("m1", ((TextView) first.findViewById(R.id.message_right)).getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.message_left).getVisibility());

        DatabaseReference theirs = Host.tenant().child("message").child("drv").child(me.getUid());
        activity.findViewById(R.id.send_message).performClick();
        Host.idle();
        // Sending with an empty field writes nothing to the driver's copy.
        assertNull(Host.read(theirs));

        EditText field = activity.findViewById(R.id.field_message);
        field.setText(" Voy ");
        activity.findViewById(R.id.send_message).performClick();
        assertEquals("", field.getText().toString());
        // The driver's copy holds only the one sent message, so the first value is it.
        Map<?, ?> sent = (Map<?, ?>) ((Map<?, ?>) Host.read(theirs)).values().iterator().next();
        assertEquals("Voy", sent.get("m"));
        assertEquals("Ana", sent.get("name"));
        assertEquals(me.getUid(), sent.get("id"));
        // 51 seeded messages plus the rider's own copy of the sent one.
        assertEquals(51 + 1, ((Map<?, ?>) Host.read(mine)).size());
        Map<?, ?> room = (Map<?, ?>) Host.read(Host.tenant().child("room").child(me.getUid()).child("drv"));
        assertEquals("Voy", room.get("u"));
        assertEquals("Pedro", room.get("n"));
        assertEquals("chofer", room.get("type"));
        Map<?, ?> theirRoom = (Map<?, ?>) Host.read(Host.tenant().child("room").child("drv").child(me.getUid()));
        // Each side's room takes the other side's name; the rider's room takes the type from the
        // intent and the driver's room a fixed type.
        assertEquals("clientes_moviles", theirRoom.get("type"));
        assertEquals("Ana", theirRoom.get("n"));
    }

    @Test
    public void aClosedChatListensNoMore() {
        FirebaseUser me = Host.signIn("Ana", "1122334455", null);
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class)
                .putExtra("name", "Pedro").putExtra("id", "drv").putExtra("type", "chofer");
        // The screen is set up and then fully destroyed before any message arrives.
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, push).setup().pause().stop().destroy().get();
        // Whether the closed screen's listener still runs shows on its progress bar.
        activity.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        Host.tenant().child("message").child(me.getUid()).child("drv").push().setValue(new Mensaje("drv", "Hola", false));
        Host.idle();
        // The bar is still visible, so the destroyed screen's listener did not run.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
    }
}
