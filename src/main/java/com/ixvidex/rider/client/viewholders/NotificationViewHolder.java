/*
 * Fills one notification row with the title, message and relative age from a NotificationModel.
 * The sign of the stored timestamp is dropped before it is formatted, so a negative value shows
 * the same age as its positive form.
 */
package com.ixvidex.rider.client.viewholders;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvidex.rider.client.R;
import com.ixvidex.rider.client.models.NotificationModel;

public class NotificationViewHolder extends RecyclerView.ViewHolder {

    private TextView title;
    private TextView message;
    private TextView timestamp;
    public ImageView image;


    public NotificationViewHolder(@NonNull View itemView) {
        super(itemView);

        title = itemView.findViewById(R.id.title);
        message = itemView.findViewById(R.id.message);
        timestamp = itemView.findViewById(R.id.timestamp);
        image = itemView.findViewById(R.id.image);

    }

    public void bindToNotification(NotificationModel model){

        title.setText(model.getTitle());
        message.setText(model.getMessage());

        // A negative timestamp is negated first; for example, -5000 and 5000 both become 5000 ms
        // since the epoch.
        if (model.getTimestamp() < 0){
            timestamp.setText(converteTimestamp(model.getTimestamp()*-1));
        }else{
            timestamp.setText(converteTimestamp(model.getTimestamp()));
        }

    }


    /**
     * Builds text such as "5 minutes ago" relative to the current time, with spans measured no
     * finer than one second (1000 ms).
     */
    private CharSequence converteTimestamp(long timestamp) {
        return DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(),1000);
    }
}
