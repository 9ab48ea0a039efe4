/*
 * Checks the ride details screen: a fixed HistoryModel is either passed whole in the "ride" extra
 * or stored under clientes_historial for the signed-in uid and id 55, and both ways must render
 * the same timeline and map. shown() turns the timeline rows and the camera target into strings,
 * and expected() builds the strings they must equal, so a single assertEquals compares the whole
 * screen.
 */
package com.ixvidex.rider.client;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.ixvidex.rider.Host;
import com.ixvidex.rider.client.models.HistoryModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RideDetailsActivityTest {

    private String mUid;

    @Before
    public void setUp() {
        Host.reset();
        mUid = Host.signIn("Ana", "1122334455", null).getUid();
    }

    private static HistoryModel ride() {
        HistoryModel ride = new HistoryModel();
        // Accepted is 120 s and finished 1,800 s after created, so the three rows carry
        // 1500000000, 1500000120 and 1500001800 seconds in expected().
        ride.setFechaHoraCreado(new Date(1500000000000L));
        ride.setFechaHoraAceptado(new Date(1500000120000L));
        ride.setFechaHoraFinalizado(new Date(1500001800000L));
        ride.setDomicilioCalleNombre("Calle 1 100");
        ride.setChoferNombre("Juan");
        ride.setMovilModelo("Corolla");
        ride.setMovilPatente("AB123CD");
        ride.setDomicilioLat(-34.6);
        ride.setDomicilioLng(-58.4);
        return ride;
    }

    /** The timeline's rows as "title|description|date" and the map's camera target. */
    private static List<String> shown(RideDetailsActivity activity) {
        ListView timeline = activity.findViewById(R.id.timeline);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < timeline.getAdapter().getCount(); i++) {
            // getView with a null convert view builds a fresh row for each position, so the
            // ListView needs no layout before reading.
            View row = timeline.getAdapter().getView(i, null, timeline);
            TextView desc = row.findViewById(R.id.crowDesc);
            rows.add(((TextView) row.findViewById(R.id.crowTitle)).getText() + "|"
                    + (desc.getVisibility() == View.VISIBLE ? desc.getText() : "-") + "|"
                    + ((TextView) row.findViewById(R.id.crowDate)).getText());
        }
        LatLng target = Host.map(activity).getCameraPosition().target;
        rows.add(target.latitude + "," + target.longitude);
        return rows;
    }

    private static List<String> expected(RideDetailsActivity activity) {
        // The accepted row's description joins driver name, car model and plate on two lines; the
        // finished row has none.
        return List.of(
                activity.getString(R.string.timeline_created) + "|Calle 1 100|" + date(activity, 1500000000L),
                activity.getString(R.string.timeline_accepted) + "|Chofer: Juan\nMóvil: Corolla AB123CD|" + date(activity, 1500000120L),
                activity.getString(R.string.timeline_finished) + "|-|" + date(activity, 1500001800L),
                "-34.6,-58.4");
    }

    private static String date(RideDetailsActivity activity, long seconds) {
        // The same flags serve every row, with seconds turned into milliseconds for DateUtils.
        return DateUtils.formatDateTime(activity, seconds * 1000L, DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL).toString();
    }

    @Test
    public void theRideExtraShowsItsTimelineAndPickup() {
        Intent intent = new Intent().putExtra("viaje_id", "55").putExtra("ride", ride());
        RideDetailsActivity activity = Robolectric.buildActivity(RideDetailsActivity.class, intent).setup().get();
        Host.idle();
        assertEquals(expected(activity), shown(activity));
    }

    @Test
    public void onlyTheRideIdReadsTheRideFromTheHistory() {
        // Only viaje_id is sent, so the ride must come from this stored copy under the signed-in
        // uid.
        Host.tenant().child("clientes_historial").child(mUid).child("55").setValue(ride());
        Intent intent = new Intent().putExtra("viaje_id", "55");
        RideDetailsActivity activity = Robolectric.buildActivity(RideDetailsActivity.class, intent).setup().get();
        Host.idle();
        assertEquals(expected(activity), shown(activity));
    }
}
