/*
 * Firestore paging adapter for ride-history rows. Each row is inflated from item_ride_history and
 * bound from a document converted to HistoryModel. The row shows the street name and the creation
 * time, formatted with the context passed in. A click hands the raw document snapshot to the
 * listener. The constructor is protected, so only subclasses or classes in this package can create
 * it.
 */
package com.ixvidex.rider.client.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.ixvidex.rider.client.R;
import com.ixvidex.rider.client.models.HistoryModel;

public class HistoryPagingAdapter extends FirestorePagingAdapter<HistoryPagingAdapter.ViewHolder> {

    public interface OnRideSelectedListener {
        /**
         * Receives the whole snapshot rather than the model, so the caller can read its id or
         * other fields.
         */
        void onRideSelected(DocumentSnapshot rideHistory);
    }

    private OnRideSelectedListener mListener;
    /**
     * Passed into every bind, where the view holder uses it to format dates.
     */
    private Context mContext;

    protected HistoryPagingAdapter(Query query, OnRideSelectedListener itemClickListener, Context context) {
        super(query);
        mListener = itemClickListener;
        mContext = context;
    }

    @Override
    public HistoryPagingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new HistoryPagingAdapter.ViewHolder(inflater.inflate(R.layout.item_ride_history, parent, false));
    }

    @Override
    public void onBindViewHolder(final HistoryPagingAdapter.ViewHolder holder, int position) {
        holder.bind(getSnapshot(position), mListener, mContext);
    }

    /**
     * ViewHolder class to setup cell history item.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView mAddress;
        private TextView mDate;
        /**
         * Set in bind, so converteTimestamp works only after bind has run.
         */
        private Context mContext;

        ViewHolder(View itemView) {
            super(itemView);

            mAddress = itemView.findViewById(R.id.address);
            mDate = itemView.findViewById(R.id.date);
        }

        void bind(final DocumentSnapshot ride, final OnRideSelectedListener listener, Context context) {
            HistoryModel rideHistory = ride.toObject(HistoryModel.class);

            mContext = context;
            // If the document does not convert, both texts keep whatever a recycled holder last
            // showed.
            if (rideHistory != null) {
                mAddress.setText(rideHistory.getDomicilioCalleNombre());
                // Passed straight on as milliseconds, with no scaling, unlike the seconds-based
                // adapters.
                mDate.setText(converteTimestamp(rideHistory.getFechaHoraCreado().getTime()));
            }

            // Reset on every bind so a recycled row reports its current ride; a null listener
            // makes clicks do nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRideSelected(ride);
                    }
                }
            });
        }

        private CharSequence converteTimestamp(long mills) {
            // Weekday, date and time with abbreviated names, in the device's locale and time zone.
            return DateUtils.formatDateTime(mContext, mills,
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY |
                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
        }

    }

}
