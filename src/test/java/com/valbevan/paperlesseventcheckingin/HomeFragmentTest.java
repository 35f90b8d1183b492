/*
 * Tests typed check-in on the home screen against the local list. A code matches only a guest of
 * today's event, and a repeat scan adds no second record. Check-out works only when the settings
 * allow it, and afterwards the toggle returns to check-in.
 */
package com.valbevan.paperlesseventcheckingin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.material.button.MaterialButton;
import com.valbevan.paperlesseventcheckingin.Models.Control;
import com.valbevan.paperlesseventcheckingin.Models.Guest;

import java.util.Date;

import org.junit.Test;

public class HomeFragmentTest extends AppTest {

    @Test
    public void typedCodeChecksTodaysGuestIn() throws Exception {
        control().setUsingLocal(true);
        Guest ann = guest("E1", today(), "1001", "Ann");
        // 86400000 ms is one day, so this guest's event is tomorrow and its code must not match
        // today.
        guest("E1", new Date(today().getTime() + 86400000L), "1002", "Bob");
        launch();

        // The first accepted scan fills in the name and the shown code, and clears the input for
        // the next scan.
        scanAndWait("1001", R.string.msg_code_was_not_found_and_updated);
        assertTrue(ann.isCheckedIn());
        assertEquals(1, ann.getInOuts().size());
        assertEquals("Ann", text(R.id.etGuestName));
        assertEquals("1001", text(R.id.txtBarcodeValue));
        assertEquals("", text(R.id.etQRCodeValue));

        scanAndWait("1001", R.string.msg_code_is_already_checked_in);
        assertEquals(1, ann.getInOuts().size());

        scanAndWait("1002", R.string.msg_code_was_not_found);
        assertEquals("", text(R.id.etGuestName));
    }

    @Test
    public void checkingOutNeedsUncheckingAllowed() throws Exception {
        Control control = control();
        control.setUsingLocal(true);
        Guest ann = guest("E1", today(), "1001", "Ann");
        Guest bob = guest("E1", today(), "1002", "Bob");
        ann.setCheckedIn(true);
        ann.setCheckedIngDate(new Date());
        launch();
        MaterialButton toggle = activity.findViewById(R.id.btCheckingInOrOut);
        // Without unchecking allowed, the toggle stays locked in its checked, check-in state.
        assertFalse(toggle.isEnabled());
        assertTrue(toggle.isChecked());

        control.setUncheckingAllowed(true);
        // The setting takes effect in the test only after the activity is launched again.
        launch();
        toggle = activity.findViewById(R.id.btCheckingInOrOut);
        toggle.performClick();
        assertEquals(activity.getString(R.string.checking_out), toggle.getText().toString());
        scan("1002");
        // Asserted without waiting: a guest who is not checked in is refused at once, with no
        // background work.
        assertEquals(activity.getString(R.string.msg_code_was_not_updated), text(R.id.tvMessage));
        assertFalse(bob.isCheckedIn());

        scanAndWait("1001", R.string.msg_code_has_been_check_out);
        assertFalse(ann.isCheckedIn());
        assertFalse(ann.getInOuts().get(0).isCheckingIn());
        // After a check-out, the toggle goes back to checking in.
        assertTrue(toggle.isChecked());
        assertEquals(activity.getString(R.string.checking_in), toggle.getText().toString());
    }

    @Test
    public void withNeitherListAScanOnlyClearsTheFields() throws Exception {
        guest("E1", today(), "1001", "Ann");
        launch();
        scan("1001");
        // With no seeded settings, neither list is consulted, so the message stays as scan cleared
        // it.
        assertEquals("", text(R.id.tvMessage));
        assertEquals("", text(R.id.etGuestName));
    }
}
