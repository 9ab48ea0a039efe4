/*
 * List adapter for upcoming ride reservations, drawn from a list of ride-history models. Each row
 * is inflated from item_ride_reservation and shows an address and a date. The date is stored in
 * seconds and formatted after conversion to milliseconds. Only the row's delete icon reacts to
 * taps, and it hands the full ride model to the listener. What that does with the ride is left to
 * the listener.
 */
package com.ixvidex.rider.client.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvidex.rider.client.R;
import com.ixvidex.rider.client.models.RideHistoryModel;

import java.util.ArrayList;

/**
 * Extension of a {@link RecyclerView.Adapter} to show the details of each ride.
 */
public class RideReservationAdapter extends RecyclerView.Adapter<RideReservationAdapter.ViewHolder> {

    public interface OnRideSelectedListener {
        /**
         * Gets the whole model, so the handler has the ride id, address and date.
         */
        void onRideSelected(RideHistoryModel ride);
    }

    /**
     * Held as given; removing a ride after a delete tap needs a notify call on this adapter.
     */
    private ArrayList<RideHistoryModel> mRides;

    private RideReservationAdapter.OnRideSelectedListener mListener;

    private Context mContext;

    public RideReservationAdapter(ArrayList<RideHistoryModel> data, OnRideSelectedListener itemClickListener, Context context) {
        mRides = data;
        mListener = itemClickListener;
        mContext = context;
    }

    @Override
    public RideReservationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new RideReservationAdapter.ViewHolder(inflater.inflate(R.layout.item_ride_reservation, parent, false));
    }

    @Override
    public void onBindViewHolder(final RideReservationAdapter.ViewHolder holder, int position) {
        final RideHistoryModel ride = mRides.get(position);

        holder.mAddress.setText(ride.getAddress());
        holder.mDate.setText(converteTimestamp(ride.getDate()));

        // Only the delete icon is clickable, not the row, and its handler is reset per bind to
        // match the ride now shown.
        holder.mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Called without a null check, so a listener must be supplied.
                mListener.onRideSelected(ride);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mRides.size();
    }

    /**
     * Seconds are scaled to milliseconds as a long, e.g. 60 s becomes 60,000 ms.
     */
    private CharSequence converteTimestamp(long seconds) {
        return DateUtils.formatDateTime(mContext, seconds * 1000,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY |
                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
    }

    /**
     * ViewHolder class to setup cell reservation item.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView mAddress;
        private TextView mDate;
        /**
         * Delete icon whose click handler onBindViewHolder sets for each ride.
         */
        private ImageView mDelete;

        public ViewHolder(View itemView) {
            super(itemView);

            mAddress = itemView.findViewById(R.id.address);
            mDate = itemView.findViewById(R.id.date);
            mDelete = itemView.findViewById(R.id.delete);
        }

    }

}
