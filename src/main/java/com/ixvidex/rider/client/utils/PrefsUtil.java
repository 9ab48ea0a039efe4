/*
 * Typed wrapper around one private SharedPreferences file named by ConstantsUtil.PREFS. It has
 * named getters and setters for trip, version and notification settings, plus generic key-based
 * accessors. Each setter starts its own edit and applies it, so the in-memory value changes at
 * once and the disk write happens in the background. When a key is unset, the getters return a
 * fixed default: an empty string, 0, false or 0.0f, except the seconds setting.
 */
package com.ixvidex.rider.client.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvidex.rider.client.models.GlobalNotificationModel;

public class PrefsUtil {
    private SharedPreferences mPrefs;

    public PrefsUtil(Context context){
        mPrefs = context.getSharedPreferences(ConstantsUtil.PREFS,
            Context.MODE_PRIVATE);
    }

    public void updateTrip(String id) {
        mPrefs.edit().putString(ConstantsUtil.PREFS_VIAJE_ID, id).apply();
    }

    /**
     * An unset trip reads as an empty string, not null.
     */
    public String getTrip() { return mPrefs.getString(ConstantsUtil.PREFS_VIAJE_ID,""); }

    public void updateTimestampUpdate(long timestamp){
        mPrefs.edit().putLong(ConstantsUtil.TIMESTAMP_UPDATE, timestamp).apply();
    }

    public long getTimestampUpdate(){
        return mPrefs.getLong(ConstantsUtil.TIMESTAMP_UPDATE, 0);
    }

    public void updateVersionMin(long version){
        mPrefs.edit().putLong(ConstantsUtil.VERSION_MIN, version).apply();
    }

    public long getVersionMin(){
        return mPrefs.getLong(ConstantsUtil.VERSION_MIN, 0);
    }

    public void updateDaysToUpdate(long version){
        mPrefs.edit().putLong(ConstantsUtil.DAYS_TO_UPDATE, version).apply();
    }

    public long getDaysToUpdate(){
        return mPrefs.getLong(ConstantsUtil.DAYS_TO_UPDATE, 0);
    }

    /**
     * Writes the flag, message and title under three keys, each in its own edit. A null argument
     * throws before anything is written.
     */
    public void updateGlobalNotification(GlobalNotificationModel globalNotification){
        mPrefs.edit().putBoolean(ConstantsUtil.PREFS_GLOBAL_NOTIFICATION,globalNotification.isNotification()).apply();
        mPrefs.edit().putString(ConstantsUtil.PREFS_GLOBAL_NOTIFICATION_MESSAGE,globalNotification.getMessage()).apply();
        mPrefs.edit().putString(ConstantsUtil.PREFS_GLOBAL_NOTIFICATION_TITLE,globalNotification.getTitle()).apply();

    }

    /**
     * Rebuilds the model from the three keys, defaulting to false and empty strings, so it never
     * returns null.
     */
    public GlobalNotificationModel getGlobalNotification(){
        GlobalNotificationModel globalNotification = new GlobalNotificationModel(
                mPrefs.getBoolean(ConstantsUtil.PREFS_GLOBAL_NOTIFICATION,false),
                mPrefs.getString(ConstantsUtil.PREFS_GLOBAL_NOTIFICATION_MESSAGE,""),
                mPrefs.getString(ConstantsUtil.PREFS_GLOBAL_NOTIFICATION_TITLE,""));
        return globalNotification;
    }

    public void updateSeconds(long seconds){
        mPrefs.edit().putLong(ConstantsUtil.SECONDS_TO_UPDATE, seconds).apply();
    }

    public long getSeconds(){
        // Defaults to 30 when unset, unlike the other numeric getters here, which default to 0.
        return mPrefs.getLong(ConstantsUtil.SECONDS_TO_UPDATE, 30);

    }

    public void putString(String key, String value){
        mPrefs.edit().putString(key, value).apply();
    }

    /**
     * The one-argument put methods store the type's zero value instead of removing the key, so the
     * matching getter returns the same value as for an unset key.
     */
    public void putString(String key){
        mPrefs.edit().putString(key, "").apply();
    }

    public String getString(String key){
        return mPrefs.getString(key, "");
    }

    public String getString(String key,String defaultValue){
        return mPrefs.getString(key, defaultValue);
    }

    public void putInt(String key, int value){
        mPrefs.edit().putInt(key, value).apply();
    }

    public void putInt(String key){
        mPrefs.edit().putInt(key, 0).apply();
    }

    /**
     * SharedPreferences throws ClassCastException if the key holds a value of another type, so
     * each key must be read with the type it was written with.
     */
    public int getInt(String key){
        return mPrefs.getInt(key, 0);
    }

    public void putBoolean(String key, boolean value){
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public void putBoolean(String key){
        mPrefs.edit().putBoolean(key, false).apply();
    }

    public boolean getBoolean(String key){
        return mPrefs.getBoolean(key, false);
    }

    public void putFloat(String key, float value){
        mPrefs.edit().putFloat(key, value).apply();
    }

    public void putFloat(String key){
        mPrefs.edit().putFloat(key, 0.0f).apply();
    }

    public float getFloat(String key){
        return mPrefs.getFloat(key, 0.0f);
    }

    public void putLong(String key, long value){
        mPrefs.edit().putLong(key, value).apply();
    }

    public void putLong(String key){
        mPrefs.edit().putLong(key, 0L).apply();
    }

    public long getLong(String key){
        return mPrefs.getLong(key, 0);
    }

    /**
     * Removes every key in this file, including the trip, version, notification and conversation
     * values.
     */
    public void clear(){
        mPrefs.edit().clear().apply();
    }

    public void setCurrentConversationId(String currentConversationId){
        // This key and block_driver are written as literals here rather than taken from
        // ConstantsUtil.
        mPrefs.edit().putString("currentConversationId", currentConversationId).apply();
    }

    public String getCurrenConversationId(){
        return mPrefs.getString("currentConversationId", "");
    }


    public void updateLockDriver(boolean status) {
        mPrefs.edit().putBoolean("block_driver", status).apply();
    }
    public boolean getLockDriver(){
        return mPrefs.getBoolean("block_driver", false);
    }

}
