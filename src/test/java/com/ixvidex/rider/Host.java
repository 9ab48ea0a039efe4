package com.ixvidex.rider;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

/** The host's part that the job tests share: a fresh start with the stand-ins' servers empty. */
public final class Host {

    private Host() {
    }

    /** Starts the manifest's provider (Robolectric starts none by itself), signs out, empties the database. */
    public static void reset() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.ixvidex.rider.client.firebaseinitprovider");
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
}
