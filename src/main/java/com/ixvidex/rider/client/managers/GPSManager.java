package com.ixvidex.rider.client.managers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

/**
 * Checks the GPS provider for an activity and, when it is off, asks the user to switch it on in
 * the system's location settings. The activity must implement GpsStatusDetectorCallBack and pass
 * its results on to checkOnActivityResult.
 */
public class GPSManager {

    /**
     * Request code for the location settings screen. checkOnActivityResult answers only this one.
     */
    public static final int GPS_SETTINGS_REQUEST_CODE = 2404;

    public interface GpsStatusDetectorCallBack {
        void onGpsSettingStatus(boolean enabled);

        void onGpsAlertCanceledByUser();
    }

    private Activity mActivity;
    private GpsStatusDetectorCallBack mCallBack;
    private AlertDialog mDialog;

    /**
     * Throws ClassCastException when the activity does not implement GpsStatusDetectorCallBack.
     */
    public GPSManager(Activity activity) {
        mActivity = activity;
        mCallBack = (GpsStatusDetectorCallBack) activity;
    }

    public boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // No LocationManager counts as GPS disabled. Network-based location does not count.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * With GPS on, reports true at once. With GPS off, shows the dialog, unless it is already
     * showing: its OK opens the location settings for a result, its cancel reports
     * onGpsAlertCanceledByUser.
     */
    public void checkGpsStatus() {
        if (isGpsEnabled(mActivity)) {
            mCallBack.onGpsSettingStatus(true);
            return;
        }
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }
        mDialog = new AlertDialog.Builder(mActivity)
                .setTitle("GPS desactivado")
                .setMessage("Necesitamos que actives el GPS de tu dispositivo para ofrecerte un mejor servicio.")
                .setCancelable(false)
                .setPositiveButton("ACTIVAR GPS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mActivity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                GPS_SETTINGS_REQUEST_CODE);
                    }
                })
                .setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mCallBack.onGpsAlertCanceledByUser();
                    }
                })
                .create();
        mDialog.show();
    }

    /**
     * Back from the location settings, reports whether GPS is on now. Other request codes are
     * ignored, and the result code is not used, since the settings screen does not set one.
     */
    public void checkOnActivityResult(int requestCode, int resultCode) {
        if (requestCode == GPS_SETTINGS_REQUEST_CODE) {
            mCallBack.onGpsSettingStatus(isGpsEnabled(mActivity));
        }
    }
}
