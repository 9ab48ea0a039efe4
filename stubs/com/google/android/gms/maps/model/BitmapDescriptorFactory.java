// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (play-services-maps):
// makes the BitmapDescriptors that MarkerOptions.icon takes.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("image must not be null");
        }
        // Keeps no image, unlike the library's descriptor, which shows it.
        return new BitmapDescriptor();
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}
