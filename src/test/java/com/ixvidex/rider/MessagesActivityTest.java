/*
 * Tests the chat screen under Robolectric. setUp resets the host, signs a user in and picks a
 * fresh conversation id, whose driver is "d" plus that id. write() puts messages straight into the
 * conversation's Firestore messages collection, ride() puts the ride's state into the realtime
 * database, and start() opens the activity with the extras the conversation list passes. The tests
 * cover read marking and sending, status icons and view types, image and location rows, and
 * voice-note download, caching, seeking and the single shared player. They also check how an ended
 * or finished ride turns the input off.
 */
package com.ixvidex.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.ixvidex.rider.client.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest {

    /**
     * An android.resource URI to a drawable packaged in the app lets Glide load a real image from
     * local resources.
     */
    private static final Map<String, Object> IMAGE = Map.of("url", "android.resource://com.ixvidex.rider.client/" + R.drawable.icon_car);
    private static final Map<String, Object> LOCATION = Map.of("latitude", 19.43, "longitude", -99.13);
    /**
     * The voice-note folder under external storage. A note whose file is already here shows play
     * without being downloaded.
     */
    private final File notes = new File(Environment.getExternalStorageDirectory(), "Sample Rides/Voice Notes");
    private FirebaseUser me;
    private String conv;
    private String driver;
    private ActivityController<MessagesActivity> controller;

    @Before
    public void setUp() {
        Host.reset();
        me = Host.signIn("Ana", "1122334455", null);
        // nanoTime keeps each test's conversation, messages and storage paths apart from those of
        // earlier tests.
        conv = "c" + System.nanoTime();
        driver = "d" + conv;
    }

    /** The driver's app (or this user's own) writes a message; a null time is a pending server timestamp. */
    private void write(String id, String sender, String kind, long status, Long time, Object part) {
        Map<String, Object> m = new HashMap<>();
        m.put("sender", sender);
        // The receiver is always the other party, so one helper writes messages from both sides of
        // the chat.
        m.put("receiver", sender.equals(driver) ? me.getUid() : driver);
        m.put("type", kind);
        m.put("status", status);
        m.put("timestamp", time == null ? null : new Date(time));
        // The payload is stored under the key named by the kind: text, image, audio or location.
        m.put(kind, part);
        FirebaseFirestore.getInstance().collection("tenants/samplefleet/conversations/" + conv + "/messages").document(id).set(m);
    }

    private void ride(int estado) {
        // The screen reads this ride through the rideId extra, which start() sets to conv. An
        // estado_id of 4 keeps the input open and 6 closes it.
        Host.tenant().child("viajes").child(conv).setValue(Map.of("estado_id", estado));
    }

    private MessagesActivity start(boolean finished) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class)
                .putExtra("conversationId", conv).putExtra("rideId", conv)
                .putExtra("displayName", "Pedro").putExtra("userId", driver);
        // isFinished is added only when asked for, so it is absent in the normal case.
        if (finished) intent.putExtra("isFinished", true);
        // The controller is kept so a test can pause and stop the most recently started activity.
        controller = Robolectric.buildActivity(MessagesActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static View row(MessagesActivity activity, int position) {
        return ((RecyclerView) activity.findViewById(R.id.messages_list)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row) {
        return Host.text(row, R.id.text);
    }

    private static boolean shows(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Map<String, Object> stored(String text) {
        final List<Map<String, Object>> found = new ArrayList<>();
        FirebaseFirestore.getInstance().collection("tenants/samplefleet/conversations/" + conv + "/messages").get()
                .addOnSuccessListener(q -> {
                    for (DocumentSnapshot d : q) if (text.equals(d.getData().get("text"))) found.add(d.getData());
                });
        Host.idle();
        // Throws when no stored message has this text, so the test fails at the lookup.
        return found.get(0);
    }

    @Test
    public void chatListsMarksReadAndSends() {
        ride(4);
        write("m1", driver, "text", 1, 1000L, "Hola");
        MessagesActivity activity = start(false);
        assertEquals("Hola", text(row(activity, 0)));
        // Opening the chat raised the driver's message from status 1 to 3 in Firestore.
        assertEquals(3L, stored("Hola").get("status"));

        EditText field = activity.findViewById(R.id.field_message);
        activity.findViewById(R.id.sendText).performClick();
        settle();
        // Sending with an empty field only shows a toast.
        assertEquals(activity.getString(R.string.escribir_mensaje), ShadowToast.getTextOfLatestToast());
        field.setText("Estoy afuera");
        activity.findViewById(R.id.sendText).performClick();
        // The field is cleared at once, before the looper runs the write's callbacks.
        assertEquals("", field.getText().toString());
        settle();
        Map<String, Object> sent = stored("Estoy afuera");
        // A sent message starts at status 1 and carries both names: the user's from the profile
        // and the driver's from the displayName extra.
        assertEquals(Arrays.asList(me.getUid(), driver, "text", 1L, "Ana", "Pedro"), Arrays.asList(sent.get("sender"),
                sent.get("receiver"), sent.get("type"), sent.get("status"), sent.get("senderName"), sent.get("receiverName")));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.messages_list)).getAdapter().getItemCount());
        assertEquals("Estoy afuera", text(row(activity, 1)));

        // A later timestamp puts the new message last, and the live listener delivers it without
        // reopening the screen.
        write("m3", driver, "text", 1, System.currentTimeMillis() + 1000, "Sí");
        settle();
        assertEquals("Sí", text(row(activity, 2)));
    }

    private static void assertStatus(View row, int icon, String color) {
        ImageView status = row.findViewById(R.id.status);
        assertEquals(icon, shadowOf(status.getDrawable()).getCreatedFromResId());
        // Both the icon's source resource and its SRC_ATOP tint are checked, because statuses 2
        // and 3 share an icon and differ only in tint.
        assertEquals(new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP), status.getColorFilter());
    }

    @Test
    public void ownStatusIconsAndViewTypeBySideAndKind() {
        ride(4);
        String mine = me.getUid();
        // A null timestamp, still waiting for the server, shows the clock. Status 1 shows one
        // check, and statuses 2 and 3 show a double check.
        write("a", mine, "text", 1, null, "reloj");
        write("b", mine, "text", 1, 1000L, "uno");
        write("c", mine, "text", 2, 2000L, "dos");
        write("d", mine, "text", 3, 3000L, "tres");
        MessagesActivity activity = start(false);
        assertStatus(row(activity, 0), R.drawable.ic_clock_outline_white_18dp, "#4A000000");
        assertStatus(row(activity, 1), R.drawable.ic_check_white_18dp, "#4A000000");
        assertStatus(row(activity, 2), R.drawable.ic_check_all_white_18dp, "#4A000000");
        assertStatus(row(activity, 3), R.drawable.ic_check_all_white_18dp, "#5AB4F2");

        // The location rows name a Google host: their requests stay paused, never sent.
        Glide.with(activity).pauseRequests();
        String[] kinds = {"text", "image", "audio", "location"};
        Object[] parts = {"x", IMAGE, Map.of("name", "none.3gp"), LOCATION};
        for (int i = 0; i < 8; i++) {
            // The first four messages come from the driver and the last four are the user's, one
            // of each kind. Times after 3000 put them at positions 4 to 11.
            write("k" + i, i < 4 ? driver : mine, kinds[i % 4], 3, 4000L + i, parts[i % 4]);
        }
        settle();
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.messages_list)).getAdapter();
        // The view type is the kind's number (text 1, image 2, audio 3, location 4), positive for
        // the other party and negative for the user's own messages.
        int[] types = {1, 2, 3, 4, -1, -2, -3, -4};
        for (int i = 0; i < 8; i++) {
            assertEquals(types[i], adapter.getItemViewType(4 + i));
        }
    }

    @Test
    public void imageLoadsAndLocationOpensMapsOnlyWhenOneResolves() throws Exception {
        ride(4);
        write("i", driver, "image", 3, 1000L, IMAGE);
        MessagesActivity activity = start(false);
        View progress = row(activity, 0).findViewById(R.id.progress);
        // Glide decodes off the main thread, so this polls up to 200 times with a 10 ms sleep,
        // about two seconds, until the progress view hides.
        for (int i = 0; i < 200 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            settle();
        }
        assertEquals(View.GONE, progress.getVisibility());
        assertNotNull(((ImageView) row(activity, 0).findViewById(R.id.image)).getDrawable());

        Glide.with(activity).pauseRequests();
        write("l", driver, "location", 3, 2000L, LOCATION);
        settle();
        View row = row(activity, 1);
        row.performClick();
        // With no app able to open a geo intent, the click starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(maps, geo);
        row.performClick();
        // Once a Maps activity with a VIEW filter for the geo scheme is registered, the click
        // opens the point at zoom 16.
        assertEquals("geo:19.43,-99.13?z=16", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private void upload(String name) {
        // Puts three bytes at the note's storage path so downloading that name succeeds.
        FirebaseStorage.getInstance().getReference().child("conversations/" + conv + "/" + name).putBytes(new byte[]{1, 2, 3});
        // The media info gives the cached file a 1000 ms duration, so seek positions and
        // completion can be measured.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(notes, name).getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void audioDownloadsKeepsInsideItsFolderAndSharesOnePlayer() throws Exception {
        ride(4);
        final List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the screen creates is collected in creation order, so players.get(n)
        // is the (n+1)-th one created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        String one = conv + "a.3gp", two = conv + "b.3gp", kept = conv + "c.3gp";
        upload(one);
        notes.mkdirs();
        new File(notes, kept).createNewFile();
        write("a1", driver, "audio", 3, 1000L, Map.of("name", one));
        write("a2", driver, "audio", 3, 2000L, Map.of("name", two));
        // A name leading out of the voice-notes folder is kept inside it: the cached file is found.
        write("a3", driver, "audio", 3, 3000L, Map.of("name", "../" + kept));
        MessagesActivity activity = start(false);
        View first = row(activity, 0), second = row(activity, 1);
        // The first note exists only in storage and is downloaded at bind. The second exists
        // nowhere, so its download fails and leaves the download button.
        assertTrue(shows(first, R.id.play) && !shows(first, R.id.progress));
        assertTrue(shows(second, R.id.download) && !shows(second, R.id.play));
        assertTrue(shows(row(activity, 2), R.id.play) && !shows(row(activity, 2), R.id.download));

        // The holder is reused for the cached note before its own download fails: it keeps the
        // note's look, and the reuse back starts its own download again.
        RecyclerView.ViewHolder reused = ((RecyclerView) activity.findViewById(R.id.messages_list)).findViewHolderForAdapterPosition(1);
        RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(R.id.messages_list)).getAdapter();
        second.findViewById(R.id.download).performClick();
        adapter.bindViewHolder(reused, 0);
        settle();
        // The late failure of the second note's download did not change the holder now showing the
        // cached note.
        assertTrue(shows(second, R.id.play) && !shows(second, R.id.download));
        adapter.bindViewHolder(reused, 1);

        // Once the file exists, a retry shows progress while it downloads and play once it lands.
        upload(two);
        second.findViewById(R.id.download).performClick();
        assertTrue(shows(second, R.id.progress));
        settle();
        assertTrue(shows(second, R.id.play));

        first.findViewById(R.id.play).performClick();
        assertTrue(players.get(0).isPlaying() && shows(first, R.id.pause));
        SeekBar seek = first.findViewById(R.id.seek);
        float x = seek.getWidth() / 2f;
        // A tap at half the bar's width seeks to about 500 of 1000 ms; the accepted range allows
        // for rounding.
        seek.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        seek.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
        Host.idle();
        int at = players.get(0).getCurrentPosition();
        assertTrue("at " + at, at > 300 && at < 700);
        first.findViewById(R.id.pause).performClick();
        assertFalse(players.get(0).isPlaying());
        assertTrue(shows(first, R.id.play));

        second.findViewById(R.id.play).performClick();
        // Starting another note ends the first player, so only one plays at a time.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(players.get(1).isPlaying() && shows(second, R.id.pause));
        // Two seconds outlasts the 1000 ms note, so completion releases the player and brings back
        // the play button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        assertTrue(shows(second, R.id.play));

        // A cached note that can't be read is not played: its player is let go at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(new File(notes, kept).getPath()), new IOException("corrupt"));
        row(activity, 2).findViewById(R.id.play).performClick();
        // The third player fails on the corrupt file and ends at once, and the row keeps its play
        // button.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(2)).getState());
        assertTrue(shows(row(activity, 2), R.id.play));

        first.findViewById(R.id.play).performClick();
        // Playing the first note again creates a fourth player, and pausing and stopping the
        // activity releases it.
        controller.pause().stop();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(3)).getState());
    }

    @Test
    public void rideEndHidesInputAndFinishedRideOpensReadOnly() {
        ride(4);
        write("m", driver, "text", 3, 1000L, "Hola");
        MessagesActivity activity = start(false);
        View container = activity.findViewById(R.id.fieldContainer);
        assertEquals(View.VISIBLE, container.getVisibility());
        ride(6);
        settle();
        // State 6 hides the input and disables both the field and the send button.
        assertEquals(View.GONE, container.getVisibility());
        assertFalse(activity.findViewById(R.id.field_message).isEnabled());
        assertFalse(activity.findViewById(R.id.sendText).isEnabled());

        Host.tenant().child("viajes").child(conv).removeValue();
        // With no ride record at all, a newly opened screen shows no input.
        assertEquals(View.GONE, start(false).findViewById(R.id.fieldContainer).getVisibility());

        ride(4);
        // The isFinished extra hides the input even while the ride is active, and the messages are
        // still listed.
        activity = start(true);
        assertEquals(View.GONE, activity.findViewById(R.id.fieldContainer).getVisibility());
        assertEquals("Hola", text(row(activity, 0)));
        controller.pause().stop();
    }
}
