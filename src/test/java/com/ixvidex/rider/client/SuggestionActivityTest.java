/*
 * Checks SuggestionActivity's send button against the Host database. A non-empty suggestion is
 * trimmed and written once under the tenant's sugerencias node with the signed-in user's uid and
 * name, followed by a toast and finish. Text that is blank after trimming only sets the layout's
 * error. Each test starts from Host.reset, so the node is empty at the start.
 */
package com.ixvidex.rider.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseUser;
import com.ixvidex.rider.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SuggestionActivityTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void aSuggestionIsPushedWithTheUserAndTheScreenCloses() {
        FirebaseUser user = Host.signIn("Ana", "1155550000", "ana@example.com");
        SuggestionActivity activity = Robolectric.buildActivity(SuggestionActivity.class).setup().get();

        ((EditText) activity.findViewById(R.id.suggestion)).setText("  Más autos de noche  ");
        activity.findViewById(R.id.send).performClick();
        Host.idle();

        // The one suggestion sits under a key the test does not know, so it is taken as the single
        // value of the map.
        Map<?, ?> suggestions = (Map<?, ?>) Host.read(Host.tenant().child("sugerencias"));
        assertEquals(1, suggestions.size());
        Map<?, ?> sent = (Map<?, ?>) suggestions.values().iterator().next();
        assertEquals("Más autos de noche", sent.get("sugerencia"));
        assertEquals(user.getUid(), sent.get("uid"));
        assertEquals("Ana", sent.get("nombre"));
        assertEquals(activity.getString(R.string.suggestion_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptySuggestionShowsItsErrorAndSendsNothing() {
        Host.signIn("Ana", "1155550000", "ana@example.com");
        SuggestionActivity activity = Robolectric.buildActivity(SuggestionActivity.class).setup().get();

        ((EditText) activity.findViewById(R.id.suggestion)).setText("   ");
        activity.findViewById(R.id.send).performClick();
        Host.idle();

        TextInputLayout til = activity.findViewById(R.id.suggestion_til);
        assertEquals(activity.getString(R.string.suggestion_empty), String.valueOf(til.getError()));
        // null means the sugerencias node was never written at all.
        assertNull(Host.read(Host.tenant().child("sugerencias")));
        assertFalse(activity.isFinishing());
    }
}
