/*
 * Base RecyclerView adapter that fills one growing list from a Firestore query. Nothing loads
 * until get() runs the current query and appends every returned document. nextPage swaps in a new
 * query and fetches again, so later pages add to the rows already shown. Subclasses read rows
 * through getSnapshot and may override onDataChanged and onError to react after each fetch.
 */
package com.ixvidex.rider.client.adapters;

import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;

public abstract class FirestorePagingAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private static final String TAG = FirestorePagingAdapter.class.getSimpleName();

    private Query mQuery;
    /**
     * Only ever appended to; running the same query twice adds its documents twice.
     */
    private ArrayList<DocumentSnapshot> mSnapshots;

    public FirestorePagingAdapter(Query query) {
        mSnapshots = new ArrayList<>();
        mQuery = query;
    }

    @Override
    public int getItemCount() {
        return mSnapshots.size();
    }

    public DocumentSnapshot getSnapshot(int index) {
        return mSnapshots.get(index);
    }

    /**
     * Requires at least one loaded row; on an empty list the index is -1 and get throws.
     */
    public DocumentSnapshot getLastSnapshot() {
        return mSnapshots.get(getItemCount() - 1);
    }

    public void nextPage(Query queryNextPage) {
        // The stored query is replaced, so any later get() reruns this page, not the first.
        mQuery = queryNextPage;
        get();
    }

    public void get() {
        // With a null query this is a no-op and neither hook is called.
        if (mQuery != null) {
            mQuery.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(Task<QuerySnapshot> task) {
                    if (task.isSuccessful()) {
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            mSnapshots.add(document);
                        }
                    } else {
                        Log.d(TAG, "Error getting documents: ", task.getException());
                        onError((FirebaseFirestoreException) task.getException());
                    }
                    // Runs after success and failure alike, so onDataChanged also fires after an
                    // error.
                    notifyDataSetChanged();
                    onDataChanged();
                }
            });
        }
    }

    protected void onDataChanged() {

    }

    protected void onError(FirebaseFirestoreException e) {

    }

}
