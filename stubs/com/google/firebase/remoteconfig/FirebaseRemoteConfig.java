/*
 * Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig).
 * The stand-in's server holds the values the host side (a test, or the start of a run) publishes:
 *     FirebaseRemoteConfig.publish(values);   // Map<String, String>, replaces the published ones
 * fetchAndActivate() takes the published values and activates them; its Task answers true when
 * that changed the active values. getString(key) answers the active value, else the default from
 * the XML that setDefaultsAsync(R.xml...) read (defaultsMap / entry / key, value), else "".
 * Reading the XML needs the application context that FirebaseInitProvider hands over.
 */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.provider.FirebaseInitProvider;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static final Map<String, String> sPublished = new HashMap<>();
    private static FirebaseRemoteConfig sInstance;

    private Map<String, String> mDefaults = new HashMap<>();
    private Map<String, String> mActive = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    /** Host side: the values on the stand-in's server, replacing those published before. */
    public static void publish(Map<String, String> values) {
        synchronized (sPublished) {
            sPublished.clear();
            sPublished.putAll(values);
        }
    }

    /** Every fetch reaches the stand-in's server, so the minimum fetch interval has no effect. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        if (settings == null) {
            throw new NullPointerException("settings");
        }
        return complete(null, null);
    }

    /** Replaces the defaults with the entries of the XML resource. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Context context = FirebaseInitProvider.getApplicationContext();
        if (context == null) {
            return complete(null, new IllegalStateException(
                    "No application context: FirebaseInitProvider has not started"));
        }
        Map<String, String> defaults = new HashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("value".equals(tag)) {
                        value = "";
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName())) {
                        if (key != null && value != null) {
                            defaults.put(key, value);
                        }
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            return complete(null, e);
        }
        synchronized (this) {
            mDefaults = defaults;
        }
        return complete(null, null);
    }

    /** Fetches the published values and activates them; true when the active values changed. */
    public Task<Boolean> fetchAndActivate() {
        final TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> fetched;
                synchronized (sPublished) {
                    fetched = new HashMap<>(sPublished);
                }
                boolean activated;
                synchronized (FirebaseRemoteConfig.this) {
                    activated = !fetched.equals(mActive);
                    mActive = fetched;
                }
                source.setResult(activated);
            }
        });
        return source.getTask();
    }

    public synchronized String getString(String key) {
        if (mActive.containsKey(key)) {
            return mActive.get(key);
        }
        if (mDefaults.containsKey(key)) {
            return mDefaults.get(key);
        }
        return "";
    }

    private static <T> Task<T> complete(final T result, final Exception error) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    source.setResult(result);
                } else {
                    source.setException(error);
                }
            }
        });
        return source.getTask();
    }
}
