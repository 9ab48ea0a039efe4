/*
 * Collects a suggestion and writes it to the Realtime Database. onCreate keeps a reference to the
 * tenant node and the current user, and the send button runs sendSuggestion. sendSuggestion
 * validates the text, builds a map with the text, uid and name, and pushes it. The progress dialog
 * covers the write; success shows a toast and closes the screen, while failure shows a toast and
 * keeps the typed text.
 */
package com.ixvidex.rider.client;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.ixvidex.rider.client.utils.ConstantsUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the user's suggestion: the text, the uid and the name are pushed under
 * tenants/<tenant>/sugerencias.
 */
public class SuggestionActivity extends BaseActivity {

    private DatabaseReference mDatabase;
    private FirebaseUser mUser;

    private EditText mSuggestion;
    private TextInputLayout mSuggestionTil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mDatabase = FirebaseDatabase.getInstance()
                .getReference()
                .child("tenants")
                .child(getString(R.string.tenant));
        // Read once at creation; sendSuggestion uses its uid and display name.
        mUser = FirebaseAuth.getInstance().getCurrentUser();

        mSuggestion = findViewById(R.id.suggestion);
        mSuggestionTil = findViewById(R.id.suggestion_til);

        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSuggestion();
            }
        });
    }

    private void sendSuggestion() {
        // Clears the error from an earlier attempt so that only the current result is shown.
        mSuggestionTil.setError(null);
        // trim makes input of only spaces count as empty, so it shows the error instead of being
        // sent.
        String text = mSuggestion.getText().toString().trim();

        if (TextUtils.isEmpty(text)) {
            mSuggestionTil.setError(getString(R.string.suggestion_empty));
            return;
        }

        Map<String, Object> suggestion = new HashMap<>();
        suggestion.put("sugerencia", text);
        suggestion.put("uid", mUser.getUid());
        // A null display name becomes an empty string, so the "nombre" child is always written.
        suggestion.put("nombre", mUser.getDisplayName() != null ? mUser.getDisplayName() : "");

        showProgressDialog(getString(R.string.progress_sending));
        // push() creates a new child with a unique, time-ordered key, so each send adds an entry
        // and never overwrites an earlier one.
        mDatabase.child(ConstantsUtil.SUGERENCIAS).push().setValue(suggestion)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Hidden first, on both outcomes.
                        hideProgressDialog();
                        if (task.isSuccessful()) {
                            Toast.makeText(SuggestionActivity.this, getString(R.string.suggestion_sent), Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            // On failure the activity stays open with the text still in the field,
                            // so sending again retries it.
                            Toast.makeText(SuggestionActivity.this, getString(R.string.ocurri_un_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
