/*
 * Checks under Robolectric that the payment-method screen, once created and idled, shows exactly
 * one visible text view with the cash string, and that this view reads "Efectivo".
 */
package com.ixvidex.rider;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.ixvidex.rider.client.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PaymentMethodActivityTest {

    @Before
    public void setUp() {
        // Runs before each test so that state one test sets up does not carry into the next.
        Host.reset();
    }

    @Test
    public void showsTheAppsPaymentMethod() {
        PaymentMethodActivity activity = Robolectric.buildActivity(PaymentMethodActivity.class).setup().get();
        Host.idle();

        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches every view under the decor view whose text contains the
        // string, ignoring case, so a count of 1 also shows that no other view repeats the label.
        activity.getWindow().getDecorView().findViewsWithText(found,
                activity.getString(R.string.payment_method_cash), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        assertEquals(View.VISIBLE, found.get(0).getVisibility());
        assertEquals("Efectivo", ((TextView) found.get(0)).getText().toString());
    }
}
