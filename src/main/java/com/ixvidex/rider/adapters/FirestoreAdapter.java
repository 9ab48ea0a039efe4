package com.ixvidex.rider.adapters;

import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;

/**
 * Base adapter that follows a Firestore query live. Subclasses create and bind rows and read them
 * through getSnapshot.
 */
public abstract class FirestoreAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private static final String TAG = FirestoreAdapter.class.getSimpleName();

    private Query mQuery;
    private ListenerRegistration mRegistration;
    private ArrayList<DocumentSnapshot> mSnapshots;

    public FirestoreAdapter(Query query) {
        mSnapshots = new ArrayList<>();
        mQuery = query;
    }

    /**
     * Attaches the snapshot listener once; a second call while listening does nothing. Each
     * snapshot replaces the rows with the query's documents in query order.
     */
    public void startListening() {
        if (mRegistration == null) {
            mRegistration = mQuery.addSnapshotListener(new EventListener<QuerySnapshot>() {
                @Override
                public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException e) {
                    if (e != null) {
                        Log.w(TAG, "onEvent:error", e);
                        onError(e);
                        return;
                    }
                    mSnapshots.clear();
                    for (QueryDocumentSnapshot document : snapshots) {
                        mSnapshots.add(document);
                    }
                    notifyDataSetChanged();
                    onDataChanged();
                }
            });
        }
    }

    /**
     * Detaches the listener. The rows already loaded stay until the next snapshot after
     * startListening.
     */
    public void stopListening() {
        if (mRegistration != null) {
            mRegistration.remove();
            mRegistration = null;
        }
    }

    @Override
    public int getItemCount() {
        return mSnapshots.size();
    }

    public DocumentSnapshot getSnapshot(int index) {
        return mSnapshots.get(index);
    }

    protected void onDataChanged() {

    }

    protected void onError(FirebaseFirestoreException e) {

    }

}
