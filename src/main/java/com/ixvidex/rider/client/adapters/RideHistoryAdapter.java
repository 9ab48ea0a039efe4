/*
 * List adapter for a fixed list of ride-history models held in memory. Each row is inflated from
 * item_ride_history and shows the ride's address and its date. The date is stored in seconds and
 * converted to milliseconds for formatting. A tap anywhere on the row reports that ride's numeric
 * id to the listener.
 */
package com.ixvidex.rider.client.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvidex.rider.client.R;
import com.ixvidex.rider.client.models.RideHistoryModel;

import java.util.ArrayList;

/**
 * Extension of a {@link RecyclerView.Adapter} to show the details of each ride.
 */
public class RideHistoryAdapter extends RecyclerView.Adapter<RideHistoryAdapter.ViewHolder> {

    public interface OnRideSelectedListener {
        /**
         * Only the numeric ride id is passed, not the model.
         */
        void onRideSelected(long rideId);
    }

    /**
     * The caller's list is kept as given, so the caller must notify the adapter after changing it.
     */
    private ArrayList<RideHistoryModel> mRides;

    private OnRideSelectedListener mListener;

    private Context mContext;

    public RideHistoryAdapter(ArrayList<RideHistoryModel> data, OnRideSelectedListener itemClickListener, Context context) {
        mRides = data;
        mListener = itemClickListener;
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(R.layout.item_ride_history, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final RideHistoryModel ride = mRides.get(position);

        holder.mAddress.setText(ride.getAddress());
        holder.mDate.setText(converteTimestamp(ride.getDate()));

        // Replaced on each bind so a recycled row reports the ride it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No null check here, so a non-null listener is required before any row is tapped.
                mListener.onRideSelected(ride.getRideId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mRides.size();
    }

    /**
     * Dates are stored in seconds; multiplying by 1000 as a long gives the milliseconds DateUtils
     * expects, e.g. 1,700,000,000 s becomes 1,700,000,000,000 ms.
     */
    private CharSequence converteTimestamp(long seconds) {
        return DateUtils.formatDateTime(mContext, seconds * 1000,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY |
                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
    }

    /**
     * ViewHolder class to setup cell history item.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Private, but the outer adapter can still set these directly because the holder is nested
         * in it.
         */
        private TextView mAddress;
        private TextView mDate;

        public ViewHolder(View itemView) {
            super(itemView);

            mAddress = itemView.findViewById(R.id.address);
            mDate = itemView.findViewById(R.id.date);
        }

    }

}
