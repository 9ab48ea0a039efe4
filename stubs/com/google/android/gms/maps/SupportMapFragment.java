// Stand-in for com.google.android.gms.maps.SupportMapFragment (play-services-maps): the fragment
// that holds the map. Its view is a plain, empty FrameLayout; the GoogleMap stand-in keeps the
// map's state.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
    private GoogleMap mMap;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** The map exists from here on; callbacks asked for before are answered now. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMap = new GoogleMap(view);
        for (OnMapReadyCallback callback : mPendingCallbacks) {
            postMapReady(callback);
        }
        mPendingCallbacks.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMap = null;
    }

    /** Calls back on the main looper once the fragment's view, and with it the map, exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMap != null) {
            postMapReady(callback);
        } else {
            mPendingCallbacks.add(callback);
        }
    }

    private void postMapReady(final OnMapReadyCallback callback) {
        final GoogleMap map = mMap;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
                map.loaded();
            }
        });
    }
}
