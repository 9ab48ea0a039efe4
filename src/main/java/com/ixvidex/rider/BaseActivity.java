/*
 * Keeps one blocking progress dialog for the activity and returns the signed-in Firebase user, or
 * null when no one is signed in.
 */
package com.ixvidex.rider;

import android.app.ProgressDialog;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class BaseActivity extends AppCompatActivity {

    private ProgressDialog mProgressDialog;

    public BaseActivity() {}

    /**
     * The message is set only when the dialog is created, so a second call before
     * hideProgressDialog shows the earlier message again.
     */
    public void showProgressDialog(String message) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(message);
        }

        mProgressDialog.show();
    }

    /**
     * Both branches clear the field, so the next showProgressDialog always builds a new dialog
     * with its own message.
     */
    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        } else {
            mProgressDialog = null;
        }
    }

    public FirebaseUser getFirebaseUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

}
