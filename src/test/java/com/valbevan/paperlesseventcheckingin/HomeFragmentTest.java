package com.valbevan.paperlesseventcheckingin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.valbevan.paperlesseventcheckingin.Models.Control;
import com.valbevan.paperlesseventcheckingin.Models.Guest;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class HomeFragmentTest extends AppTest {

    static Date today() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
        return format.parse(format.format(new Date()));
    }

    private TextView message() {
        return activity.findViewById(R.id.tvMessage);
    }

    private void scan(String code) {
        EditText etQRCode = activity.findViewById(R.id.etQRCodeValue);
        etQRCode.setText(code);
        etQRCode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private void scanAndWait(String code, int expectedMessage) throws Exception {
        message().setText("");
        scan(code);
        String expected = activity.getString(expectedMessage);
        waitFor(() -> expected.equals(message().getText().toString()));
    }

    @Test
    public void typedCodeChecksTodaysGuestIn() throws Exception {
        control().setUsingLocal(true);
        Guest ann = guest("E1", today(), "1001", "Ann");
        guest("E1", new Date(today().getTime() + 86400000L), "1002", "Bob");
        launch();

        scanAndWait("1001", R.string.msg_code_was_not_found_and_updated);
        assertTrue(ann.isCheckedIn());
        assertEquals(1, ann.getInOuts().size());
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.etGuestName)).getText().toString());
        assertEquals("1001", ((TextView) activity.findViewById(R.id.txtBarcodeValue)).getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.etQRCodeValue)).getText().toString());

        scanAndWait("1001", R.string.msg_code_is_already_checked_in);
        assertEquals(1, ann.getInOuts().size());

        scanAndWait("1002", R.string.msg_code_was_not_found);
        assertEquals("", ((TextView) activity.findViewById(R.id.etGuestName)).getText().toString());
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
        assertFalse(toggle.isEnabled());
        assertTrue(toggle.isChecked());

        control.setUncheckingAllowed(true);
        launch();
        toggle = activity.findViewById(R.id.btCheckingInOrOut);
        toggle.performClick();
        assertEquals(activity.getString(R.string.checking_out), toggle.getText().toString());
        scan("1002");
        assertEquals(activity.getString(R.string.msg_code_was_not_updated), message().getText().toString());
        assertFalse(bob.isCheckedIn());

        scanAndWait("1001", R.string.msg_code_has_been_check_out);
        assertFalse(ann.isCheckedIn());
        assertFalse(ann.getInOuts().get(0).isCheckingIn());
        assertTrue(toggle.isChecked());
        assertEquals(activity.getString(R.string.checking_in), toggle.getText().toString());
    }

    @Test
    public void withNeitherListAScanOnlyClearsTheFields() throws Exception {
        guest("E1", today(), "1001", "Ann");
        launch();
        scan("1001");
        assertEquals("", message().getText().toString());
        assertEquals("", ((TextView) activity.findViewById(R.id.etGuestName)).getText().toString());
    }
}
