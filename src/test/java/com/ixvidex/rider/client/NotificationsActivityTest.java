/*
 * Checks the notifications screen: each test resets Host and signs a user in, may write
 * notifications under clientes_notificaciones for that user's uid, then starts
 * NotificationsActivity and reads its views. Every write and the activity start are followed by
 * Host.idle() before any view is read. One test expects two rows, newest first, with a relative
 * time; the other expects only the empty text when nothing is stored.
 */
package com.ixvidex.rider.client;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.ixvidex.rider.Host;
import com.ixvidex.rider.client.models.NotificationModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void listsTheUsersNotificationsNewestFirst() {
        FirebaseUser user = Host.signIn("Ana", "1155550000", "ana@example.com");
        DatabaseReference list = Host.tenant().child("clientes_notificaciones").child(user.getUid());
        long now = System.currentTimeMillis();
        // Timestamps are stored negated: the day-old one gets -(now - 93,600,000) and the
        // three-hour-old one -(now - 10,800,000), which is smaller, so ascending order on this
        // field puts the newest first, as the checks on the first child expect.
        list.push().setValue(notification("Vieja", "hace un día", -(now - 26 * 3600_000L)));
        list.push().setValue(notification("Nueva", "hace tres horas", -(now - 3 * 3600_000L)));
        Host.idle();

        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        Host.idle();

        RecyclerView recycler = activity.findViewById(R.id.recyclerView);
        // A RecyclerView adds child views only when laid out, so it is measured and laid out at a
        // fixed 1080x1920 before getChildCount and getChildAt are read.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        assertEquals(View.VISIBLE, recycler.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(2, recycler.getChildCount());
        View first = recycler.getChildAt(0);
        assertEquals("Nueva", Host.text(first, R.id.title));
        assertEquals("hace tres horas", Host.text(first, R.id.message));
        assertEquals("3 hours ago", Host.text(first, R.id.timestamp));
        assertEquals("Vieja", Host.text(recycler.getChildAt(1), R.id.title));
    }

    @Test
    public void noNotificationsShowsTheEmptyText() {
        Host.signIn("Ana", "1155550000", "ana@example.com");
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        Host.idle();

        TextView empty = activity.findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.notifications_empty), empty.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.recyclerView).getVisibility());
    }

    /**
     * Fills only title, message and timestamp; every other field keeps its default.
     */
    private static NotificationModel notification(String title, String message, long timestamp) {
        NotificationModel model = new NotificationModel();
        model.setTitle(title);
        model.setMessage(message);
        model.setTimestamp(timestamp);
        return model;
    }
}
