// Stand-in for com.google.android.gms.maps.CameraUpdate (play-services-maps): a camera move for
// GoogleMap.moveCamera/animateCamera, made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition mPosition;

    CameraUpdate(CameraPosition position) {
        mPosition = position;
    }
}
