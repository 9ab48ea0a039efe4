package com.ixvidex.rider.client.viewholders;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.ixvidex.rider.client.R;
import com.ixvidex.rider.client.models.Mensaje;

public class MessageViewHolder extends RecyclerView.ViewHolder{

    private TextView messageLeft;
    private TextView timestampLeft;
    private TextView messageRight;
    private TextView timestampRight;

    /**
     * Read once when the holder is created, not on each bind.
     */
    private FirebaseUser mUser = FirebaseAuth.getInstance().getCurrentUser();


    public MessageViewHolder(@NonNull View itemView) {
        super(itemView);

        messageLeft = itemView.findViewById(R.id.message_left);
        messageRight = itemView.findViewById(R.id.message_right);
    }

    /**
     * A message whose id equals the current user's uid goes to the right-hand view. Every other
     * message goes to the left. The other side is hidden, since holders are reused.
     */
    public void bindToMessage(Mensaje mensaje){
        boolean own = mUser.getUid().equals(mensaje.getId());
        messageRight.setVisibility(own ? View.VISIBLE : View.GONE);
        messageLeft.setVisibility(own ? View.GONE : View.VISIBLE);
        if (own){
            messageRight.setText(mensaje.getM());
        }else{
            messageLeft.setText(mensaje.getM());
        }
    }

    /**
     * The stored value is negated before the span is computed, so -5000 becomes 5000 ms.
     */
    private CharSequence converteTimestamp(Long mili) {
        return DateUtils.getRelativeTimeSpanString(mili*-1, System.currentTimeMillis(),1000);
    }
}
