// Stand-in for the Realtime Database's value listener (com.google.firebase.database.ValueEventListener),
// called by the in-memory Store on the main looper.
package com.google.firebase.database;

import androidx.annotation.NonNull;

public interface ValueEventListener {
    void onDataChange(@NonNull DataSnapshot snapshot);

    void onCancelled(@NonNull DatabaseError error);
}
