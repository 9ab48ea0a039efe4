// Stand-in for com.google.android.gms.maps.Projection (play-services-maps): turns map coordinates
// into pixels of the map's view for the camera as it was when GoogleMap.getProjection was called.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final CameraPosition mCamera;
    private final double mWorldSize;
    private final double mCenterX;
    private final double mCenterY;

    /**
     * Web Mercator: at zoom z the whole world is 256 * 2^z density-independent pixels square. The
     * camera target sits at the centre of the view's area left free by the padding.
     */
    Projection(CameraPosition camera, int width, int height, float density,
               int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        mCamera = camera;
        mWorldSize = 256.0d * density * Math.pow(2.0d, camera.zoom);
        mCenterX = paddingLeft + (width - paddingLeft - paddingRight) / 2.0d;
        mCenterY = paddingTop + (height - paddingTop - paddingBottom) / 2.0d;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - worldX(mCamera.target.longitude);
        // Go the short way round the 180th meridian.
        if (dx > mWorldSize / 2.0d) {
            dx -= mWorldSize;
        } else if (dx < -mWorldSize / 2.0d) {
            dx += mWorldSize;
        }
        double dy = worldY(location.latitude) - worldY(mCamera.target.latitude);
        return new Point((int) Math.round(mCenterX + dx), (int) Math.round(mCenterY + dy));
    }

    private double worldX(double longitude) {
        return (longitude + 180.0d) / 360.0d * mWorldSize;
    }

    private double worldY(double latitude) {
        // Web Mercator stops at about ±85.05 degrees, where the square world ends.
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878d, Math.min(85.05112878d, latitude))));
        return (0.5d - Math.log((1.0d + sin) / (1.0d - sin)) / (4.0d * Math.PI)) * mWorldSize;
    }
}
