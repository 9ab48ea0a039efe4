/*
 * Holds the two text views of a room row and fills them from a Room on each bind. No other state
 * is kept, so each rebind fully overwrites both texts.
 */
package com.ixvidex.rider.client.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvidex.rider.client.R;
import com.ixvidex.rider.client.models.Room;

public class RoomViewHolder extends RecyclerView.ViewHolder {

    private TextView name;
    private TextView last;

    public RoomViewHolder(@NonNull View itemView) {
        super(itemView);

        name = itemView.findViewById(R.id.name);
        last = itemView.findViewById(R.id.last);
    }

    public void bindToRoom(Room room){
        name.setText(room.getN());
        last.setText(room.getU());
    }
}
