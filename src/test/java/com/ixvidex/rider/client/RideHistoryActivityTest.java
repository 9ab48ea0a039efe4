/*
 * Checks the ride history screen and its two tabs, trips and reservations, each filled page by
 * page from a Firebase callable. serve() installs a fake server per callable that records each
 * request in mCalls and answers by page number, and page() builds the answers. rows() lays a tab's
 * list out so its rows exist and, in the paging tests, so the end of the list comes into sight and
 * the next page is asked for. Tests cover paging, opening a ride, deleting a reservation after a
 * confirmation, error answers, failed calls with retry, an empty first page and calls failing
 * after the screen is gone.
 */
package com.ixvidex.rider.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.ixvidex.rider.Host;
import com.ixvidex.rider.client.fragments.RideHistoryFragment;
import com.ixvidex.rider.client.fragments.RideReservationFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RideHistoryActivityTest {

    /**
     * Callable names for the trips list, the reservations list and the reservation delete.
     */
    private static final String TRIPS = "httpOnCallPasajerosHistorialV2GetViajes";
    private static final String RESERVATIONS = "httpOnCallPasajerosReservasV2GetReservas";
    private static final String DELETE = "httpOnCallPasajerosReservasV2DeleteReserva";

    private String mUid;
    /** The data of each call the server got, by callable. */
    private final Map<String, List<Map<String, Object>>> mCalls = new HashMap<>();

    @Before
    public void setUp() {
        Host.reset();
        mUid = Host.signIn("Ana", "1122334455", null).getUid();
        // Handlers are set on the class, not per test, so a delete handler left by an earlier test
        // is cleared here.
        FirebaseFunctions.setHandler(DELETE, null);
    }

    /** The server: answers each page from its list (a null page fails the call). */
    private void serve(final String name, final int firstPage, final Map<String, Object>... pages) {
        mCalls.put(name, new ArrayList<Map<String, Object>>());
        FirebaseFunctions.setHandler(name, new FirebaseFunctions.CallableHandler() {
            @Override
            public Object call(Object data) throws FirebaseFunctionsException {
                // Recorded before answering, so failed calls are counted by pagesAsked too.
                mCalls.get(name).add((Map<String, Object>) data);
                // firstPage maps the request's page to an index: trips count from 0 and
                // reservations from 1, so serve(RESERVATIONS, 1, p) answers page 1 with p, while
                // page 2, past the list, fails.
                int page = (Integer) ((Map<String, Object>) data).get("page") - firstPage;
                if (page >= pages.length || pages[page] == null) {
                    throw new FirebaseFunctionsException("UNAVAILABLE", FirebaseFunctionsException.Code.UNAVAILABLE, null);
                }
                return pages[page];
            }
        });
    }

    private static Map<String, Object> page(int pages, int errorCode, String errorMessage, Object... idTimeAddress) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Values come in triples of id, seconds and address, so the array length must be a
        // multiple of three.
        for (int i = 0; i < idTimeAddress.length; i += 3) {
            Map<String, Object> row = new HashMap<>();
            row.put("viaje_id", idTimeAddress[i]);
            // The id goes under both viaje_id and reserva_id so one answer shape serves either
            // tab.
            row.put("reserva_id", idTimeAddress[i]);
            row.put("timestamp", idTimeAddress[i + 1]);
            row.put("direccion", idTimeAddress[i + 2]);
            rows.add(row);
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("data", rows);
        // pages is the server's page count; errorCode 0 means success, and the tests expect any
        // other code to show errorMessage.
        answer.put("pages", pages);
        answer.put("errorCode", errorCode);
        answer.put("errorMessage", errorMessage);
        return answer;
    }

    private List<Object> pagesAsked(String name) {
        List<Object> pages = new ArrayList<>();
        for (Map<String, Object> data : mCalls.get(name)) {
            // Every request must carry the signed-in user's uid; only the page numbers are
            // returned.
            assertEquals(mUid, data.get("uid"));
            pages.add(data.get("page"));
        }
        return pages;
    }

    private static RideHistoryActivity start() {
        RideHistoryActivity activity = Robolectric.buildActivity(RideHistoryActivity.class, new Intent()).setup().get();
        Host.idle();
        return activity;
    }

    /**
     * Finds the tab's fragment by class among the attached fragments and fails the test if none is
     * there.
     */
    private static View tab(RideHistoryActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The rows the list shows, as "address|date". */
    private static List<String> rows(View tab) {
        RecyclerView list = tab.findViewById(R.id.recyclerView);
        // Laying out at a fixed 480x2000 creates the visible row views, which are all
        // getChildCount counts.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.address)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.date)).getText());
        }
        return rows;
    }

    private static String date(long seconds) {
        // Dates as the rows are expected to show them, with seconds turned into milliseconds.
        return DateUtils.formatDateTime(org.robolectric.RuntimeEnvironment.getApplication(), seconds * 1000L,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY
                        | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
    }

    private static boolean shown(View tab, int id) {
        return tab.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String error(View tab) {
        return Host.text(tab, R.id.error);
    }

    @Test
    public void tripsLoadPageByPageAndATapOpensTheRideDetails() {
        serve(RESERVATIONS, 1, page(0, 0, ""));
        // Page 0 holds two trips and page 1 one, both answers saying pages=2.
        serve(TRIPS, 0, page(2, 0, "", 101L, 1500000000L, "Calle 1 100", 102L, 1500003600L, "Calle 2 200"),
                page(2, 0, "", 103L, 1500007200L, "Calle 3 300"));
        RideHistoryActivity activity = start();
        View trips = tab(activity, RideHistoryFragment.class);

        // The end of the first page is in sight: the next one loads.
        rows(trips);
        Host.idle();
        assertEquals(List.of("Calle 1 100|" + date(1500000000L), "Calle 2 200|" + date(1500003600L),
                "Calle 3 300|" + date(1500007200L)), rows(trips));
        // A further idle must ask for no page 2, since the answers reported only two pages.
        Host.idle();
        // Two pages on the server: pages 0 and 1 asked, no more.
        assertEquals(List.<Object>of(0, 1), pagesAsked(TRIPS));
        assertTrue(shown(trips, R.id.recycler_layout));

        ((RecyclerView) trips.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(RideDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("101", details.getStringExtra("viaje_id"));
        List<android.util.Pair<String, android.os.Bundle>> events = FirebaseAnalytics.getInstance(activity).getLoggedEvents();
        assertEquals("click_detalle_viaje_item", events.get(events.size() - 1).first);
    }

    @Test
    public void aReservationIsDeletedAfterAskingAndTheListReloads() {
        serve(TRIPS, 0, page(0, 0, ""));
        serve(RESERVATIONS, 1, page(1, 0, "", 7L, 1600000000L, "Av. Siempre Viva 742", 8L, 1600086400L, "Calle 9 900"));
        final List<Object> deleted = new ArrayList<>();
        // A one-element array so the anonymous handler can set a flag the test reads afterwards.
        final boolean[] progressShown = new boolean[1];
        FirebaseFunctions.setHandler(DELETE, new FirebaseFunctions.CallableHandler() {
            @Override
            public Object call(Object data) {
                deleted.add(((Map<String, Object>) data).get("reserva_id"));
                // The handler notes whether a ProgressDialog is showing while the delete call
                // runs.
                Dialog progress = ShadowDialog.getLatestDialog();
                progressShown[0] = progress instanceof ProgressDialog && progress.isShowing();
                // serve() also resets the recorded RESERVATIONS calls, so pagesAsked below sees
                // only the reload after the delete, [1], answered with reservation 8 alone.
                serve(RESERVATIONS, 1, page(1, 0, "", 8L, 1600086400L, "Calle 9 900"));
                return new HashMap<String, Object>();
            }
        });
        RideHistoryActivity activity = start();
        View reservations = tab(activity, RideReservationFragment.class);
        assertEquals(List.of("Av. Siempre Viva 742|" + date(1600000000L), "Calle 9 900|" + date(1600086400L)),
                rows(reservations));

        ((RecyclerView) reservations.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.delete).performClick();
        Host.idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_delete_reservation_title),
                ((TextView) ask.findViewById(R.id.alertTitle)).getText().toString());
        String message = ((TextView) ask.findViewById(android.R.id.message)).getText().toString();
        // The confirmation must name the reservation by address and date; the assertion message
        // shows the text if it does not.
        assertTrue(message, message.contains("Av. Siempre Viva 742") && message.contains(date(1600000000L)));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        assertEquals(List.<Object>of(7L), deleted);
        assertTrue(progressShown[0]);
        // No dialog may stay open once the delete and the reload have ended.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.<Object>of(1), pagesAsked(RESERVATIONS));
        assertEquals(List.of("Calle 9 900|" + date(1600086400L)), rows(reservations));
    }

    @Test
    public void afterADeleteTheReservationsLoadPageByPageAgain() {
        serve(TRIPS, 0, page(0, 0, ""));
        final List<Long> stored = new ArrayList<>();
        // Twelve reservations, five per page: (12 + 4) / 5 = 3 pages, and page p holds the ids
        // from (p - 1) * 5 + 1.
        for (long id = 1; id <= 12; id++) stored.add(id);
        // This handler is not installed through serve(), so its call list is created by hand.
        mCalls.put(RESERVATIONS, new ArrayList<Map<String, Object>>());
        FirebaseFunctions.setHandler(RESERVATIONS, data -> {
            mCalls.get(RESERVATIONS).add((Map<String, Object>) data);
            int from = ((Integer) ((Map<?, ?>) data).get("page") - 1) * 5;
            List<Object> rows = new ArrayList<>();
            for (Long id : stored.subList(from, Math.min(from + 5, stored.size()))) {
                rows.addAll(List.of(id, 1600000000L + id, "Calle " + id));
            }
            return page((stored.size() + 4) / 5, 0, "", rows.toArray());
        });
        FirebaseFunctions.setHandler(DELETE, data -> {
            // The id arrives as an Object, so List.remove(Object) removes it by value rather than
            // by index.
            stored.remove(((Map<?, ?>) data).get("reserva_id"));
            return new HashMap<String, Object>();
        });
        View reservations = tab(start(), RideReservationFragment.class);
        RecyclerView list = reservations.findViewById(R.id.recyclerView);
        // The first load asks for page 1; each layout-and-idle round brings the list's end into
        // sight and asks for the next page, up to page 3.
        for (int i = 0; i < 3; i++) {
            rows(reservations);
            Host.idle();
        }
        // Deletes reservation 1, leaving 11, which is still (11 + 4) / 5 = 3 pages.
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        Host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        for (int i = 0; i < 3; i++) {
            rows(reservations);
            Host.idle();
        }
        // The reload restarts at page 1 and pages through to 3 again, ending with all 11
        // reservations.
        assertEquals(List.<Object>of(1, 2, 3, 1, 2, 3), pagesAsked(RESERVATIONS));
        assertEquals(11, list.getAdapter().getItemCount());
    }

    @Test
    public void theServersErrorAnswerShowsItsMessage() {
        // Trips answer with errorCode 3 and a message; reservations answer with errorCode 0 and a
        // message that must be ignored.
        serve(TRIPS, 0, page(1, 3, "Servicio no disponible", 101L, 1500000000L, "Calle 1 100"));
        serve(RESERVATIONS, 1, page(1, 0, "ignorado", 7L, 1600000000L, "Calle 7"));
        RideHistoryActivity activity = start();

        View trips = tab(activity, RideHistoryFragment.class);
        assertTrue(shown(trips, R.id.error_layout));
        assertFalse(shown(trips, R.id.recycler_layout));
        assertEquals("Servicio no disponible", error(trips));
        // errorCode 0: the message is no error, the rows show.
        View reservations = tab(activity, RideReservationFragment.class);
        assertFalse(shown(reservations, R.id.error_layout));
        assertEquals(1, rows(reservations).size());
    }

    @Test
    public void aFailedCallShowsRetryWhichAsksForTheSamePageAgain() {
        final Map<String, Object> second = page(2, 0, "", 103L, 1500007200L, "Calle 3 300");
        // Trips: page 0 answers and page 1 fails; reservations: page 1 fails, so both tabs end on
        // their error layout with the generic retry text.
        serve(TRIPS, 0, page(2, 0, "", 101L, 1500000000L, "Calle 1 100"), null);
        serve(RESERVATIONS, 1, (Map<String, Object>) null);
        RideHistoryActivity activity = start();
        View trips = tab(activity, RideHistoryFragment.class);
        View reservations = tab(activity, RideReservationFragment.class);
        rows(trips);
        Host.idle();

        String retry = activity.getString(R.string.por_favor_vuelve_a_intentar);
        assertEquals(List.<Object>of(0, 1), pagesAsked(TRIPS));
        assertTrue(shown(trips, R.id.error_layout));
        assertEquals(retry, error(trips));
        assertTrue(shown(reservations, R.id.error_layout));
        assertEquals(retry, error(reservations));

        // Re-serving also clears the call records; trips now count from page 1, so the retried
        // page 1 gets second.
        serve(TRIPS, 1, second);
        serve(RESERVATIONS, 1, page(1, 0, "", 7L, 1600000000L, "Calle 7"));
        trips.findViewById(R.id.retry).performClick();
        reservations.findViewById(R.id.retry).performClick();
        Host.idle();
        // Retry asks only for the page that failed, and the trip already loaded stays in the list.
        assertEquals(List.<Object>of(1), pagesAsked(TRIPS));
        assertEquals(List.<Object>of(1), pagesAsked(RESERVATIONS));
        assertEquals(List.of("Calle 1 100|" + date(1500000000L), "Calle 3 300|" + date(1500007200L)), rows(trips));
        assertEquals(List.of("Calle 7|" + date(1600000000L)), rows(reservations));
    }

    @Test
    public void callsFailingAfterTheRiderLeftCrashNothing() {
        final ActivityController<RideHistoryActivity> screen = Robolectric.buildActivity(RideHistoryActivity.class, new Intent());
        // The first call destroys the screen and then fails; the isDestroyed check keeps the
        // second callable from tearing it down again.
        FirebaseFunctions.CallableHandler leaveThenFail = data -> {
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
            throw new FirebaseFunctionsException("UNAVAILABLE", FirebaseFunctionsException.Code.UNAVAILABLE, null);
        };
        FirebaseFunctions.setHandler(TRIPS, leaveThenFail);
        FirebaseFunctions.setHandler(RESERVATIONS, leaveThenFail);
        screen.setup();
        Host.idle();
        // Reaching this line without an exception is the point; the screen only has to end
        // destroyed.
        assertTrue(screen.get().isDestroyed());
    }

    @Test
    public void aDeleteWhoseReloadFailsLeavesNoStaleRowsForTheRetry() {
        serve(TRIPS, 0, page(0, 0, ""));
        serve(RESERVATIONS, 1, page(1, 0, "", 7L, 1600000000L, "Calle 7", 8L, 1600086400L, "Calle 8"));
        // The delete succeeds but swaps in a reservations handler that fails, so the reload after
        // it ends on the error layout.
        FirebaseFunctions.setHandler(DELETE, data -> {
            serve(RESERVATIONS, 1, (Map<String, Object>) null);
            return new HashMap<String, Object>();
        });
        View reservations = tab(start(), RideReservationFragment.class);
        rows(reservations);
        ((RecyclerView) reservations.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.delete).performClick();
        Host.idle();
        Host.confirm();
        assertTrue(shown(reservations, R.id.error_layout));

        // The retried page 1 now holds only reservation 8.
        serve(RESERVATIONS, 1, page(1, 0, "", 8L, 1600086400L, "Calle 8"));
        reservations.findViewById(R.id.retry).performClick();
        // While the retry is pending, the deleted reservation is not offered again.
        assertEquals(List.of(), rows(reservations));
        Host.idle();
        assertEquals(List.of("Calle 8|" + date(1600086400L)), rows(reservations));
    }

    @Test
    public void anEmptyFirstPageShowsTheEmptyText() {
        // Both tabs get pages=0 and no rows on their first page.
        serve(TRIPS, 0, page(0, 0, ""));
        serve(RESERVATIONS, 1, page(0, 0, ""));
        RideHistoryActivity activity = start();
        // In each tab the empty layout is shown while the list and error layouts stay hidden.
        for (View tab : new View[]{tab(activity, RideHistoryFragment.class), tab(activity, RideReservationFragment.class)}) {
            assertTrue(shown(tab, R.id.empty_layout));
            assertFalse(shown(tab, R.id.recycler_layout));
            assertFalse(shown(tab, R.id.error_layout));
        }
    }
}
