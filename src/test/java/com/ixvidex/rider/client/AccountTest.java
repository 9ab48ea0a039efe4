/*
 * Drives the sign-in, profile and sign-out screens under Robolectric and checks where each one
 * leads. Every test starts from Host.reset, so there is no user and the database is empty. Where
 * the app went next is read from the activity's shadow (getNextStartedActivity), the saved profile
 * with Host.read, and the profile-done flag from PrefsUtil, where it is stored under the user's
 * uid. That flag decides whether a signed-in user is sent to UserActivity or to MapsActivity.
 */
package com.ixvidex.rider.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.ixvidex.rider.Host;
import com.ixvidex.rider.MainActivity;
import com.ixvidex.rider.client.utils.PrefsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Sign in, complete the profile, sign out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        // Runs before each test so that a user, a record or a flag left by one test cannot change
        // where the next one lands.
        Host.reset();
    }

    @Test
    public void signInGoesToProfileUntilTheFlagIsSetThenToTheMap() {
        Activity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.sign_in).performClick();
        // The sign-in finishes on the main looper, so the current user exists only after idling.
        Host.idle();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertNotNull(user);
        // A new uid has no flag yet, so the app opens the profile screen and not the map.
        assertEquals(UserActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        assertTrue(signIn.isFinishing());

        // Setting the flag is enough: a fresh SignInActivity with the same user then goes straight
        // to MapsActivity.
        new PrefsUtil(RuntimeEnvironment.getApplication()).putBoolean(user.getUid(), true);
        Activity again = Robolectric.buildActivity(SignInActivity.class).setup().get();
        assertEquals(MapsActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileIsSavedWithTheFlagAndTheMapOpens() {
        // The account has no phone, so the phone field starts empty and can be edited; the name
        // field is filled from the account.
        FirebaseUser user = Host.signIn("Ana", null, "ana@example.com");
        UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        EditText name = activity.findViewById(R.id.name);
        assertEquals("Ana", name.getText().toString());
        name.setText("Ana María");
        ((EditText) activity.findViewById(R.id.phone_number)).setText("26412345678");
        activity.findViewById(R.id.fab).performClick();
        // Idling lets the profile update and the database write finish before anything is read.
        Host.idle();

        assertEquals("Ana María", user.getDisplayName());
        // The record sits at tenants/samplefleet/clientes_moviles/<uid>; its email comes from the
        // account, because the screen has no email field.
        Map<?, ?> saved = (Map<?, ?>) Host.read(Host.tenant().child("clientes_moviles/" + user.getUid()));
        assertEquals("Ana María", saved.get("nombre"));
        assertEquals("26412345678", saved.get("telefono"));
        assertEquals("ana@example.com", saved.get("email"));
        // The flag is set as part of saving, which is why later sign-ins skip the profile screen.
        assertTrue(new PrefsUtil(activity).getBoolean(user.getUid()));
        assertEquals(MapsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileValidation() {
        Host.signIn("", null, null);
        UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        EditText name = activity.findViewById(R.id.name);
        EditText phone = activity.findViewById(R.id.phone_number);
        TextInputLayout nameTil = activity.findViewById(R.id.name_til);
        TextInputLayout phoneTil = activity.findViewById(R.id.phone_til);

        activity.findViewById(R.id.fab).performClick();
        // Only the name is checked first; the phone error appears at 515, once a name is given.
        assertEquals(activity.getString(R.string.fullname_empty), nameTil.getError());
        name.setText("Ana");
        activity.findViewById(R.id.fab).performClick();
        assertNull(nameTil.getError());
        assertEquals(activity.getString(R.string.phone_number_empty), phoneTil.getError());
        phone.setText("1234567");
        activity.findViewById(R.id.fab).performClick();
        // A seven-digit number is rejected as invalid, while the eleven-digit number used in the
        // save test passes.
        assertEquals(activity.getString(R.string.phone_number_invalid), phoneTil.getError());
        Host.idle();
        // Three failed saves, and none of them opened another screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An account with a number is not asked for one: the field stays disabled and saving goes on.
        Host.signIn("Luis", "+5492641234567", null);
        UserActivity withPhone = Robolectric.buildActivity(UserActivity.class).setup().get();
        assertFalse(withPhone.findViewById(R.id.phone_number).isEnabled());
        withPhone.findViewById(R.id.fab).performClick();
        Host.idle();
        // With a number on the account, saving needs no typed number and gives no phone error.
        assertNull(((TextInputLayout) withPhone.findViewById(R.id.phone_til)).getError());
        assertEquals(MapsActivity.class.getName(), shadowOf(withPhone).getNextStartedActivity().getComponent().getClassName());

        // Without a signed-in user the screen goes to sign-in.
        FirebaseAuth.getInstance().signOut();
        UserActivity signedOut = Robolectric.buildActivity(UserActivity.class).setup().get();
        assertEquals(SignInActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());
        // The screen both starts SignInActivity and finishes itself.
        assertTrue(signedOut.isFinishing());
    }

    @Test
    public void signOutFromEitherDrawerLandsOnSignIn() {
        // The same sign-out steps run on both screens that have the navigation drawer.
        for (Class<? extends Activity> home : new Class[]{MapsActivity.class, MainActivity.class}) {
            // Each round signs in again, because the round before it ended signed out.
            FirebaseUser user = Host.signIn("Ana", "2641234567", null);
            new PrefsUtil(RuntimeEnvironment.getApplication()).putBoolean(user.getUid(), true);
            Activity activity = Robolectric.buildActivity(home).setup().get();
            // Drains every start queued while the screen loaded, so that the start read at 550 is
            // the one caused by signing out.
            Host.idle();
            while (shadowOf(activity).getNextStartedActivity() != null) ;

            ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_signout, 0);
            Host.idle();
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }
}
