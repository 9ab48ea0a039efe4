/*
 * Gives activities a shared, non-cancelable progress dialog and the signed-in user's ID from
 * Firebase Auth.
 */
package com.ixvidex.rider.client;

import android.app.ProgressDialog;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;

public class BaseActivity extends AppCompatActivity {

    private ProgressDialog mProgressDialog;

    public void showProgressDialog(String message) {
        // The message is set only when the dialog is built, so a second call while one exists
        // shows the old text; hideProgressDialog clears the field so the next call builds a fresh
        // one.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(message);
        }
        mProgressDialog.show();
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        } else {
            mProgressDialog = null;
        }
    }

    public String getUid() {
        // Needs a signed-in user, because getCurrentUser returns null otherwise.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

}
