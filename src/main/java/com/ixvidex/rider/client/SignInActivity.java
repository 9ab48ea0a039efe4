/*
 * Decides where the app starts. A user who is already signed in is routed at once; otherwise a
 * button signs in anonymously and routes on success. Routing opens UserActivity or MapsActivity
 * according to a stored flag and then finishes this activity.
 */
package com.ixvidex.rider.client;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.ixvidex.rider.client.utils.PrefsUtil;

/**
 * Launcher. A signed-in user goes on at once; otherwise the button signs in anonymously. Going on
 * opens UserActivity while the profile flag (stored by UserActivity under the uid) is unset, else
 * MapsActivity.
 */
public class SignInActivity extends BaseActivity {

    private static final String TAG = SignInActivity.class.getSimpleName();

    private FirebaseAuth mAuth;
    private PrefsUtil mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        mAuth = FirebaseAuth.getInstance();
        mPrefs = new PrefsUtil(this);

        // Returning here skips wiring the button, since goOn has already finished this activity.
        if (mAuth.getCurrentUser() != null) {
            goOn(mAuth.getCurrentUser());
            return;
        }

        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    private void signIn() {
        // The dialog is hidden in the completion listener on success and on failure alike.
        showProgressDialog(getString(R.string.progress_sign_in));
        // Passing this activity scopes the listener to it: the listener is removed when the
        // activity stops, so no result is handled after that.
        mAuth.signInAnonymously().addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                hideProgressDialog();
                if (task.isSuccessful()) {
                    goOn(task.getResult().getUser());
                } else {
                    Log.w(TAG, "signInAnonymously:failure", task.getException());
                    // On failure the screen stays open and the button can be pressed again.
                    Toast.makeText(SignInActivity.this, getString(R.string.error_sign_in), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The flag is the one UserActivity sets once the profile is saved.
     */
    private void goOn(FirebaseUser user) {
        if (mPrefs.getBoolean(user.getUid())) {
            startActivity(new Intent(this, MapsActivity.class));
        } else {
            startActivity(new Intent(this, UserActivity.class));
        }
        // finish() removes this screen from the back stack, so Back from the next screen does not
        // return to sign-in.
        finish();
    }
}
