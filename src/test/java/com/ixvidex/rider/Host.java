package com.ixvidex.rider;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.provider.FirebaseInitProvider;
import com.ixvidex.rider.client.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The host's part that the tests share: a fresh start with the stand-ins' servers empty. */
public final class Host {

    private Host() {
    }

    /**
     * Starts the manifest's provider (Robolectric starts none by itself), signs out, empties the
     * database and lets Firestore's reads and token requests through again.
     */
    public static void reset() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.ixvidex.rider.client.firebaseinitprovider");
        FirebaseFirestore.denyReads();
        FirebaseInstanceId.fail(null);
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference().removeValue();
        idle();
    }

    public static FirebaseUser signIn(String name, String phone, String email) {
        FirebaseUser user = FirebaseAuth.getInstance().signInWithProfile(name, phone, email, null);
        idle();
        return user;
    }

    /** tenants/samplefleet, where the app keeps its data. */
    public static DatabaseReference tenant() {
        return FirebaseDatabase.getInstance().getReference().child("tenants").child("samplefleet");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The value stored at ref now (null when there is none), read once. */
    public static Object read(DatabaseReference ref) {
        final Object[] value = new Object[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    /** The text of the activity's TextView with this id. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with this id under view (a list row, a tab). */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The first view under view, hidden ones included, whose text is text; null when none is. */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The shown views under view, view first and depth first; a hidden view hides its children. */
    public static List<View> shown(View view) {
        List<View> views = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return views;
        views.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views.addAll(shown(((ViewGroup) view).getChildAt(i)));
        }
        return views;
    }

    /** The texts of the shown text views under view, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        for (View shown : shown(view)) {
            if (shown instanceof TextView) out.append(((TextView) shown).getText()).append('\n');
        }
        return out.toString();
    }

    /** The map of the activity's map fragment (R.id.map), as the app gets it. */
    public static GoogleMap map(FragmentActivity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    /** Taps the positive button of the latest dialog (an AlertDialog) and idles. */
    public static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
