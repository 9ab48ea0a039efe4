/*
 * Checks the saved-places screen: setUp resets Host, signs a user in and keeps the reference under
 * clientes_lugares for that uid, which each test writes to directly. PlacesActivity is expected to
 * show one of cointeinerRecycler and cointeinerEmpty with the other GONE, and to follow additions
 * and removals while it is open. The last test destroys the screen before a removal and checks
 * that the empty container stays hidden.
 */
package com.ixvidex.rider.client;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.ixvidex.rider.Host;
import com.ixvidex.rider.client.models.PlaceModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlacesActivityTest {

    private FirebaseUser mUser;
    private DatabaseReference mPlaces;

    @Before
    public void setUp() {
        Host.reset();
        mUser = Host.signIn("Ana", "1155550000", "ana@example.com");
        // Where TripActivity saves a place.
        mPlaces = Host.tenant().child("clientes_lugares").child(mUser.getUid());
    }

    @Test
    public void listsTheSavedPlaces() {
        mPlaces.push().setValue(new PlaceModel("Av. Corrientes", "1234", "Portón verde", -34.60, -58.38, 0));
        // This place has empty details, so its row is expected to show the fixed fallback text
        // checked below instead of a blank.
        mPlaces.push().setValue(new PlaceModel("Florida", "50", "", -34.61, -58.37, -2));
        Host.idle();

        PlacesActivity activity = Robolectric.buildActivity(PlacesActivity.class).setup().get();
        Host.idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.cointeinerRecycler).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cointeinerEmpty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        RecyclerView recycler = activity.findViewById(R.id.recyclerView);
        // Laid out at a fixed size so the RecyclerView creates its two child rows before they are
        // counted.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        assertEquals(2, recycler.getChildCount());
        // Each row joins street and number into one address text, with a single space between
        // them.
        assertEquals("Av. Corrientes 1234", Host.text(recycler.getChildAt(0), R.id.address));
        assertEquals("Portón verde", Host.text(recycler.getChildAt(0), R.id.details));
        assertEquals("Florida 50", Host.text(recycler.getChildAt(1), R.id.address));
        assertEquals("Sin indicaciones para el conductor", Host.text(recycler.getChildAt(1), R.id.details));
    }

    @Test
    public void switchesBetweenTheEmptyAndTheListContainers() {
        // No place is written before the start, so the screen opens on the empty container.
        PlacesActivity activity = Robolectric.buildActivity(PlacesActivity.class).setup().get();
        Host.idle();
        View empty = activity.findViewById(R.id.cointeinerEmpty);
        View list = activity.findViewById(R.id.cointeinerRecycler);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        DatabaseReference place = mPlaces.push();
        place.setValue(new PlaceModel("Florida", "50", "", -34.61, -58.37, 0));
        Host.idle();
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());

        // Removing the only place must bring back the empty container, so the screen follows
        // removals as well as additions.
        place.removeValue();
        Host.idle();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void aClosedScreenHearsNoMoreOfThePlaces() {
        DatabaseReference place = mPlaces.push();
        place.setValue(new PlaceModel("Florida", "50", "", -34.61, -58.37, 0));
        ActivityController<PlacesActivity> screen = Robolectric.buildActivity(PlacesActivity.class).setup();
        Host.idle();
        // The screen is torn down while a place still exists; the removal after it must not reach
        // the destroyed activity, so the empty container stays GONE as it was.
        screen.pause().stop().destroy();
        place.removeValue();
        Host.idle();
        assertEquals(View.GONE, screen.get().findViewById(R.id.cointeinerEmpty).getVisibility());
    }
}
