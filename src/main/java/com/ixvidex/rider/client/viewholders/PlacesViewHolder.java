/*
 * Shows a saved place as its address followed by its number, plus the details line, which falls
 * back to a fixed placeholder text when no details exist.
 */
package com.ixvidex.rider.client.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvidex.rider.client.R;
import com.ixvidex.rider.client.models.PlaceModel;

public class PlacesViewHolder extends RecyclerView.ViewHolder {

    private TextView address;
    private TextView details;
    public ImageView delete;

    public PlacesViewHolder(@NonNull View itemView) {
        super(itemView);

        address = itemView.findViewById(R.id.address);
        details = itemView.findViewById(R.id.details);
        delete = itemView.findViewById(R.id.delete);
    }

    public void bindToPlaces(PlaceModel model){

        // String.format prints a null part as the text "null", so a missing number still shows a
        // suffix.
        address.setText(String.format("%s %s", model.getAddress(), model.getNumeration()));
        // Both null and empty details take the placeholder, so a reused holder never keeps an
        // earlier row's text.
        if (model.getDetails() == null || model.getDetails().isEmpty()){
            details.setText("Sin indicaciones para el conductor");
        }else{
            details.setText(model.getDetails());
        }


    }
}
