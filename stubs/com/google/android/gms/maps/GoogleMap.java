// Stand-in for com.google.android.gms.maps.GoogleMap (play-services-maps). The real map is drawn by
// Google Play services; this one draws nothing but keeps the camera and padding and calls its
// listeners on the main looper as the real map does.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONException;


public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        /** The user moved the map with a gesture. */
        int REASON_GESTURE = 1;
        /** The app moved it with moveCamera or animateCamera. */
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final View mView;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();

    private CameraPosition mCamera = new CameraPosition(new LatLng(0.0d, 0.0d), 0.0f);
    private boolean mCameraMoving;
    private boolean mLoaded;
    private int mCameraMoveCount;
    private OnCameraIdleListener mOnCameraIdleListener;
    private OnCameraMoveStartedListener mOnCameraMoveStartedListener;
    private OnMapLoadedCallback mOnMapLoadedCallback;

    private int mPaddingLeft;
    private int mPaddingTop;
    private int mPaddingRight;
    private int mPaddingBottom;

    /** Made by SupportMapFragment for its view. */
    GoogleMap(View mapView) {
        mView = mapView;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        moveCameraTo(update.mPosition);
    }

    /**
     * The stand-in has no frames to animate through, so the camera is at its new position at once;
     * the listeners are still called afterwards, as at the end of a real animation.
     */
    public void animateCamera(CameraUpdate update) {
        moveCameraTo(update.mPosition);
    }

    /**
     * The move-started listener hears of a move only when the camera was idle. A move that starts
     * before the previous one has become idle takes its place, and only the last one ends in
     * onCameraIdle.
     */
    private void moveCameraTo(CameraPosition position) {
        mCamera = position;
        final int move = ++mCameraMoveCount;
        if (!mCameraMoving) {
            mCameraMoving = true;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mOnCameraMoveStartedListener != null) {
                        mOnCameraMoveStartedListener.onCameraMoveStarted(
                                OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
                    }
                }
            });
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (move != mCameraMoveCount) {
                            return;
                        }
                        mCameraMoving = false;
                        if (mOnCameraIdleListener != null) {
                            mOnCameraIdleListener.onCameraIdle();
                        }
                    }
                });
            }
        });
    }

    /**
     * Called by SupportMapFragment after the first onMapReady: as the real map does once it has
     * loaded, it reports the camera idle once (unless a move is on its way, which ends in its own).
     */
    void loaded() {
        if (mLoaded) {
            return;
        }
        mLoaded = true;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mCameraMoving && mOnCameraIdleListener != null) {
                    mOnCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        mOnCameraMoveStartedListener = listener;
    }

    /**
     * The stand-in map is loaded as soon as it is ready, so the callback is called once, on the
     * main looper, right after it is set.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mOnMapLoadedCallback = callback;
        if (callback != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    OnMapLoadedCallback pending = mOnMapLoadedCallback;
                    if (pending != null) {
                        mOnMapLoadedCallback = null;
                        pending.onMapLoaded();
                    }
                }
            });
        }
    }

    /** A snapshot for the current camera, view size and padding. */
    public Projection getProjection() {
        return new Projection(mCamera, mView.getWidth(), mView.getHeight(),
                mView.getResources().getDisplayMetrics().density,
                mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
    }

    /**
     * Returns whether the style parsed: a style is a JSON array of styling rules. Null removes the
     * style.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style == null) {
            return true;
        }
        if (style.getJson() == null) {
            return false;
        }
        try {
            new JSONArray(style.getJson());
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    public void setMapType(int type) {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /** Turning the my-location layer on needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled) {
            Context context = mView.getContext();
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION"
                        + " or ACCESS_COARSE_LOCATION");
            }
        }
    }

    /** Space in pixels kept free at the map's edges; the camera target is centred in the rest. */
    public void setPadding(int left, int top, int right, int bottom) {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options);
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle(options);
    }

    /** Removes every marker and circle: the stand-in keeps none. */
    public void clear() {
    }
}
