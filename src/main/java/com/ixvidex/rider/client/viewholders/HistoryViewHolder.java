/*
 * Binds one history row by showing the model's street name in the address view. The stored context
 * is needed by the timestamp formatter, so that formatter can run only after bindToHistory has set
 * it.
 */
package com.ixvidex.rider.client.viewholders;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvidex.rider.client.R;
import com.ixvidex.rider.client.models.HistoryModel;

public class HistoryViewHolder extends RecyclerView.ViewHolder {

    private TextView mDate;
    private TextView mAddress;
    private Context mContext;

    /**
     * Looks up both views once so that later binds only set text.
     */
    public HistoryViewHolder(@NonNull View itemView) {
        super(itemView);
        mAddress = itemView.findViewById(R.id.address);
        mDate = itemView.findViewById(R.id.date);
    }

    public void bindToHistory(HistoryModel model, Context context){

        mContext = context;
        mAddress.setText(model.getDomicilioCalleNombre());
    }

    /**
     * Formats epoch milliseconds as abbreviated weekday, date and time in the locale that mContext
     * gives.
     */
    private CharSequence converteTimestamp(long dateLong) {
        return DateUtils.formatDateTime(mContext, dateLong,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    }
}
