// Stand-in for com.google.android.gms.maps.UiSettings (play-services-maps): which of the map's
// own controls are shown. The stand-in map draws none, so it only keeps the settings.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mCompassEnabled = true;
    private boolean mMyLocationButtonEnabled = true;
    private boolean mZoomControlsEnabled = true;
    private boolean mMapToolbarEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
    }
}
