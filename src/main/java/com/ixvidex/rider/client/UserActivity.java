/*
 * Lets a signed-in user enter their full name and, when the account has no phone number, a phone
 * number, then saves them. onCreate reads the current auth user and shows the form only when there
 * is one; otherwise it sends the user to sign-in. Tapping the button runs validateForm, then
 * updateProfile, which writes the display name to the auth account. Only if that succeeds does
 * saveUser store a record for the user under this tenant's "clientes_moviles" node. After that it
 * sets a preference flag keyed by the uid and opens the map screen.
 */
package com.ixvidex.rider.client;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.ixvidex.rider.client.models.UserModel;
import com.ixvidex.rider.client.utils.PrefsUtil;

public class UserActivity extends BaseActivity {

    private static final String TAG = UserActivity.class.getSimpleName();

    /**
     * Current auth user, read once in startInstances; every method after onCreate's null check
     * assumes it is non-null.
     */
    private FirebaseUser mUser;

    // Firebase
    private DatabaseReference mDatabase;

    // Preferences
    private PrefsUtil mPrefs;

    private EditText mNameField;
    private EditText mPhoneField;
    private TextInputLayout mNameTil;
    private TextInputLayout mPhoneTil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Must run before the null check below, because it is what sets mUser.
        startInstances();

        if (mUser != null) {
            startViews();
        } else {
            // Clear-top plus finish() leaves this screen off the back stack, so Back from sign-in
            // does not return to a form with no user.
            startActivity(new Intent(this, SignInActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }
    }


    private void startInstances() {
        mPrefs = new PrefsUtil(this);
        // All writes go under tenants/<tenant string resource>, so the tenant string chosen for
        // the build picks the subtree.
        mDatabase = FirebaseDatabase.getInstance()
                .getReference()
                .child("tenants")
                .child(getString(R.string.tenant));
        mUser = FirebaseAuth.getInstance().getCurrentUser();
    }

    private void startViews() {
        mNameField = findViewById(R.id.name);
        mPhoneField = findViewById(R.id.phone_number);

        mNameField.setFilters(new InputFilter[]{EMOJI_FILTER});
        mPhoneField.setFilters(new InputFilter[]{EMOJI_FILTER});

        mNameTil = findViewById(R.id.name_til);
        mPhoneTil = findViewById(R.id.phone_til);

        if (mUser.getDisplayName() != null) {
            mNameField.setText(mUser.getDisplayName());
        }

        // A phone number from the auth account wins and is shown as is; the field is enabled only
        // when the account has none.
        if (mUser.getPhoneNumber() != null && !mUser.getPhoneNumber().isEmpty()) {
            mPhoneField.setText(mUser.getPhoneNumber());
        } else {
            mPhoneField.setEnabled(true);
        }

        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateForm()) {
                    updateProfile();
                }
            }
        });
    }

    /**
     * Clears both errors first so a fixed field loses its old message, and stops at the first
     * failure. The phone is checked only when the account has no number, and must then have at
     * least 8 characters: "1234567" (7) shows the invalid error, "12345678" passes.
     */
    private boolean validateForm() {
        mNameTil.setError(null);
        mPhoneTil.setError(null);

        if (TextUtils.isEmpty(mNameField.getText().toString())) {
            mNameTil.setError(getString(R.string.fullname_empty));
            return false;
        } else if (mUser.getPhoneNumber() == null || mUser.getPhoneNumber().isEmpty()) {
            if (TextUtils.isEmpty(mPhoneField.getText().toString())) {
                mPhoneTil.setError(getString(R.string.phone_number_empty));
                return false;
            } else if (mPhoneField.getText().toString().length() < 8) {
                mPhoneTil.setError(getString(R.string.phone_number_invalid));
                return false;
            }
        }

        return true;
    }

    private void updateProfile() {
        // Each completion path hides this dialog again, here on failure or in saveUser.
        showProgressDialog(getString(R.string.progress_actualizando));

        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                .setDisplayName(mNameField.getText().toString())
                .build();

        // The database write is chained after the name update, so a failed update never writes the
        // record; the error is shown under the phone field.
        mUser.updateProfile(profileUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    saveUser();
                } else {
                    mPhoneTil.setError(getString(R.string.error_profile_update));
                    hideProgressDialog();
                }
            }
        });
    }

    private void saveUser() {
        UserModel model = new UserModel();
        model.setNombre(mNameField.getText().toString());

        // Same rule as the form: the account's number is preferred over typed text.
        if (this.mUser.getPhoneNumber() != null && !this.mUser.getPhoneNumber().isEmpty()) {
            model.setTelefono(this.mUser.getPhoneNumber());
        } else {
            model.setTelefono(mPhoneField.getText().toString());
        }

        // Email is set only when the account has a non-empty one; otherwise the model keeps its
        // default.
        if (this.mUser.getEmail() != null && !this.mUser.getEmail().isEmpty()) {
            model.setEmail(this.mUser.getEmail());
        }

        // setValue replaces the whole node at clientes_moviles/<uid> with this model.
        mDatabase.child("clientes_moviles").child(this.mUser.getUid()).setValue(model)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "User saved on server successfully!");
                            // The uid-keyed flag is written only after the server confirms the
                            // save.
                            mPrefs.putBoolean(mUser.getUid(), true);
                            hideProgressDialog();
                            startActivity(new Intent(UserActivity.this, MapsActivity.class));
                            finish();
                        } else {
                            mPhoneTil.setError(getString(R.string.error_profile_update));
                            hideProgressDialog();
                        }
                    }
                });
    }

    /**
     * Rejects an entire inserted chunk if any char in it is a UTF-16 surrogate, i.e. part of a
     * character outside the Basic Multilingual Plane, as many emoji are. Returning "" drops the
     * insert; null keeps it unchanged. Pasting "Ana😀" inserts nothing, since the emoji adds two
     * surrogate chars.
     */
    public static InputFilter EMOJI_FILTER = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            for (int index = start; index < end; index++) {

                int type = Character.getType(source.charAt(index));

                if (type == Character.SURROGATE) {
                    return "";
                }
            }
            return null;
        }
    };
}
