/*
 * Stand-in for Firebase's init provider (com.google.firebase.provider.FirebaseInitProvider): a
 * content provider declared in the manifest that the system creates when the app starts, before
 * any activity, and that hands the application context to the Firebase stand-ins needing one
 * (remote config reading its XML defaults, instance id keeping its token). It serves no data.
 * Robolectric creates manifest providers only when first asked for, so a test starts it with
 *     Robolectric.setupContentProvider(FirebaseInitProvider.class, "<package>.firebaseinitprovider");
 */
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class FirebaseInitProvider extends ContentProvider {

    private static Context sApplicationContext;

    /** The application context, or null before the provider has started. */
    public static synchronized Context getApplicationContext() {
        return sApplicationContext;
    }

    @Override
    public boolean onCreate() {
        synchronized (FirebaseInitProvider.class) {
            sApplicationContext = getContext().getApplicationContext();
        }
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
