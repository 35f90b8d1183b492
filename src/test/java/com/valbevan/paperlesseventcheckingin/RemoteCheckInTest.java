/*
 * Tests check-in against a server run in the same process. With both lists on, the local guest
 * follows the server's check-in. With the server alone, check-out and check-in alternate. With no
 * server, Volley's error text is shown. Each test stops its server in finally, so the port is free
 * for the next test.
 */
package com.valbevan.paperlesseventcheckingin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.android.volley.NetworkDispatcher;
import com.google.android.material.button.MaterialButton;

import com.valbevan.paperlesseventcheckingin.Models.Control;
import com.valbevan.paperlesseventcheckingin.Models.Guest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import peciserver.PeciServer;

public class RemoteCheckInTest extends AppTest {

    /** Starts the server stand-in with one guest of today's event, code 1001. */
    private static PeciServer server() throws Exception {
        // Writing today's date puts the server's guest in today's event.
        String todayText = new SimpleDateFormat("MM-dd-yyyy").format(new Date());
        Path csv = Files.createTempFile("guests", ".csv");
        Files.write(csv, ("Event ID,Event Name,Event Date,Code,Guest ID,Guest Name\n"
                + "E1,Gala," + todayText + ",1001,G1,Ann Remote\n").getBytes());
        // Port 8099 is the one that Control's default loginHost names, so the app needs no setting
        // to reach it.
        PeciServer server = new PeciServer(8099, csv);
        server.start();
        return server;
    }

    @Test
    public void serverChecksInAndTheLocalListFollows() throws Exception {
        PeciServer server = server();
        try {
            Control control = control();
            control.setUsingLocal(true);
            control.setUsingRemote(true);
            Guest ann = guest("E1", today(), "1001", "Ann Local");
            launch();

            scan("1001");
            // The local name shows at once, before the server replies.
            assertEquals("Ann Local", text(R.id.etGuestName));
            String checkedIn = activity.getString(R.string.msg_code_was_found_and_checked_in);
            // Both conditions must hold: the server's reply sets the message, and the local guest
            // is updated too.
            waitFor(() -> checkedIn.equals(text(R.id.tvMessage)) && ann.isCheckedIn());
            assertEquals(1, ann.getInOuts().size());
            // The progress bar is hidden again once the reply has been handled.
            assertEquals(View.GONE, activity.findViewById(R.id.progressBar_cyclic).getVisibility());

            scanAndWait("1001", R.string.msg_code_is_already_checked_in);
            // An unknown code gets the not-found-online message.
            scanAndWait("9999", R.string.msg_code_was_not_found_online);
        } finally {
            server.stop();
        }
    }

    private static long networkThreads() {
        // Counts the live Volley dispatcher threads across the whole process.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    @Test
    public void remoteOnlyCheckOutTurnsTheToggleBackToCheckIn() throws Exception {
        PeciServer server = server();
        try {
            Control control = control();
            control.setUsingRemote(true);
            control.setUncheckingAllowed(true);
            launch();
            // Counted after launch, so the comparison covers only the threads started by the
            // scans.
            long threadsBefore = networkThreads();
            scanAndWait("1001", R.string.msg_code_was_found_and_checked_in);

            MaterialButton toggle = activity.findViewById(R.id.btCheckingInOrOut);
            toggle.performClick();
            // Clicking unchecks the toggle, which selects check-out.
            assertFalse(toggle.isChecked());
            scanAndWait("1001", R.string.msg_code_was_found_and_checked_out);
            // Once the server has checked the guest out, the toggle returns to check-in.
            assertTrue(toggle.isChecked());
            // Had each of the three scans built its own queue, twelve dispatcher threads would
            // appear below instead of four.
            scanAndWait("1001", R.string.msg_code_was_found_and_checked_in);
            // All scans share one request queue, with its four network threads.
            assertEquals(4, networkThreads() - threadsBefore);
        } finally {
            server.stop();
        }
    }

    @Test
    public void unreachableServerShowsVolleysError() throws Exception {
        control().setUsingRemote(true);
        launch();
        scan("1001");
        // Nothing listens on the port, so the message shows the Volley error's text.
        waitFor(() -> text(R.id.tvMessage).contains("com.android.volley"));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar_cyclic).getVisibility());
        // No guest name is filled in when no reply arrives.
        assertTrue(text(R.id.etGuestName).isEmpty());
    }
}
