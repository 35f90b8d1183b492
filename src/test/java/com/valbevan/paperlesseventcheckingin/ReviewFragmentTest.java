/*
 * Tests the review screen. It covers filtering by event, event date and search text, and the
 * pending and checked-in counts. It also covers long-press check-in and check-out, and checks that
 * the chosen event survives the activity being recreated. The list is laid out by hand so its rows
 * can be found and pressed.
 */
package com.valbevan.paperlesseventcheckingin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valbevan.paperlesseventcheckingin.Models.Event;
import com.valbevan.paperlesseventcheckingin.Models.Guest;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ReviewFragmentTest extends AppTest {

    private void event(String eventId, String name, Date date) {
        // The key joins the event id and the date in milliseconds, so one event on two days gives
        // two rows.
        Event event = realm.createObject(Event.class, eventId + "-" + date.getTime());
        event.setEventId(eventId);
        event.setEventName(name);
        event.setEventDate(date);
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Robolectric runs no layout pass here. Measuring and laying out at 1000 by 2000 binds the
        // visible rows; without it, no view holder is found for a position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private void longPress(int position) {
        list().findViewHolderForAdapterPosition(position).itemView.performLongClick();
        // Idling lets the toast and the counts update before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void filtersCountsAndLongPressChecksIn() throws Exception {
        Date day1 = today();
        Date day2 = new Date(day1.getTime() + 86400000L);
        event("E1", "Gala", day1);
        event("E1", "Gala", day2);
        event("E2", "Lunch", day1);
        Guest ann = guest("E1", day1, "1001", "Ann");
        guest("E1", day2, "1002", "Bob");
        guest("E2", day1, "2001", "Cy").setCheckedIn(true);
        control();
        launch();
        open(R.id.navigation_review);

        // With no filter, codes 1001 and 1002 are pending and 2001 is checked in: three rows in
        // all.
        assertEquals("2", text(R.id.tvPedningCount));
        assertEquals("1", text(R.id.tvCheckedInCount));
        assertEquals(3, list().getAdapter().getItemCount());

        Spinner spEvent = activity.findViewById(R.id.spEvent);
        // Entries read id-name. Position 1 is the first event, and position 0 is not an event.
        assertEquals("E1-Gala", spEvent.getItemAtPosition(1));
        spEvent.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list().getAdapter().getItemCount());
        // Only the two E1 guests remain, and neither of them is checked in.
        assertEquals("0", text(R.id.tvCheckedInCount));
        Spinner spEventDate = activity.findViewById(R.id.spEventDate);
        // Two E1 dates plus the leading entry make three.
        assertEquals(3, spEventDate.getCount());

        ((EditText) activity.findViewById(R.id.etSearch)).setText("AN");
        // The search ignores case, and AN matches one row.
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Ann", ((TextView) list().getChildAt(0).findViewById(R.id.tvName)).getText().toString());

        longPress(0);
        assertTrue(ann.isCheckedIn());
        assertEquals(1, ann.getInOuts().size());
        assertEquals("Guest Ann has been checked in", ShadowToast.getTextOfLatestToast());
        // The counts follow the event filter: one E1 guest pending and one checked in.
        assertEquals("1", text(R.id.tvPedningCount));
        assertEquals("1", text(R.id.tvCheckedInCount));

        ((EditText) activity.findViewById(R.id.etSearch)).setText("1001");
        // Searching by code finds the same guest. Without unchecking allowed, the long press
        // refuses and records no action.
        longPress(0);
        assertTrue(ann.isCheckedIn());
        assertEquals("Guest Ann can't be checked out", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ann.getInOuts().size());
    }

    @Test
    public void longPressChecksOutWhenUncheckingIsAllowed() throws Exception {
        Guest ann = guest("E1", today(), "1001", "Ann");
        ann.setCheckedIn(true);
        ann.setCheckedIngDate(new Date());
        control().setUncheckingAllowed(true);
        launch();
        open(R.id.navigation_review);

        longPress(0);
        assertFalse(ann.isCheckedIn());
        // The guest was seeded with no actions, so the first action recorded is the check-out.
        assertFalse(ann.getInOuts().get(0).isCheckingIn());
        assertEquals("Guest Ann has been checked out", ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(R.id.tvPedningCount));
    }

    @Test
    public void eventChosenBeforeARotationStaysChosen() throws Exception {
        event("E1", "Gala", today());
        event("E2", "Lunch", today());
        guest("E1", today(), "1001", "Ann");
        guest("E2", today(), "2001", "Cy");
        control();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        open(R.id.navigation_review);
        ((Spinner) activity.findViewById(R.id.spEvent)).setSelection(2);
        // Idling applies the selection of position 2, the second event, before the activity is
        // recreated.
        shadowOf(Looper.getMainLooper()).idle();

        // Recreating saves and restores state. MainActivity therefore skips selecting home, and
        // the review screen comes back with its selection.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("E2-Lunch", ((Spinner) activity.findViewById(R.id.spEvent)).getSelectedItem());
        // The restored filter applies to the list too: one E2 guest, with none checked in.
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("0", text(R.id.tvCheckedInCount));
    }
}
