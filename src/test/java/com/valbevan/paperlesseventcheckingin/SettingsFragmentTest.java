/*
 * Drives the settings screen against a local PeciServer. It checks the first stored Control row
 * and the initial view state, flips the switches and saves a user id, and confirms that home then
 * enables checking in. It then changes the Android ID, reopens settings and asks for a licence
 * token, which the server refuses. Later asserts reuse the one control fetched at the start, so
 * the steps must run in this order.
 */
package com.valbevan.paperlesseventcheckingin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.valbevan.paperlesseventcheckingin.Models.Control;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import peciserver.PeciServer;

public class SettingsFragmentTest extends AppTest {

    @Test
    public void switchesUserIdDeviceIdAndRefusedTokenDownload() throws Exception {
        launch();
        open(R.id.navigation_settings);
        // first() throws when there are no rows, so launch() must already have stored a Control.
        Control control = realm.where(Control.class).findAll().first();
        assertEquals("device-1234", control.getUniqueId());
        assertEquals("device-1234", text(R.id.tvMessage));
        assertFalse(activity.findViewById(R.id.etDataHost).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.btnDownloadToken).getVisibility());
        assertEquals("http://localhost:8099", text(R.id.tvLoginHostValue));

        ((Switch) activity.findViewById(R.id.swisIsUsigLocal)).setChecked(true);
        ((Switch) activity.findViewById(R.id.swIsUncheckingAllowed)).setChecked(true);
        // These asserts reuse the control fetched before the switch changes. They pass only if
        // checking a switch writes to that stored object itself.
        assertTrue(control.isUsingLocal());
        assertTrue(control.isUncheckingAllowed());
        assertEquals(activity.getString(R.string.using_local_list), text(R.id.tvIsUsingLocalLabel));
        assertEquals(activity.getString(R.string.allow_unchecking), text(R.id.tvIsUncheckingAllowedLabel));
        ((Switch) activity.findViewById(R.id.swIsUsingCamera)).setChecked(true);
        assertEquals(activity.getString(R.string.using_camera), text(R.id.tvIsUsingCameraLabel));
        ((Switch) activity.findViewById(R.id.swIsUsingCamera)).setChecked(false);
        assertFalse(control.isUsingCamera());

        ((EditText) activity.findViewById(R.id.etUserId)).setText("door@example.com");
        activity.findViewById(R.id.btnSaveSettings).performClick();
        assertEquals("door@example.com", control.getUserId());

        open(R.id.navigation_home);
        assertTrue(activity.findViewById(R.id.btCheckingInOrOut).isEnabled());

        // With the Android ID changed, the asserts below expect the stored unique id to be kept,
        // the saved user id to survive reopening and an error message to be shown.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "other-device");
        open(R.id.navigation_settings);
        assertEquals("device-1234", control.getUniqueId());
        assertEquals("door@example.com", text(R.id.etUserId));
        assertTrue(text(R.id.tvMessage).startsWith("error:"));

        // With only a header row the server has no guests, and its token endpoint refuses every
        // request.
        Path csv = Files.createTempFile("guests", ".csv");
        Files.write(csv, "Event ID,Event Name,Event Date,Code\n".getBytes());
        // Port 8099 matches the login host asserted at the start of the test.
        PeciServer server = new PeciServer(8099, csv);
        server.start();
        try {
            activity.findViewById(R.id.btnDownloadToken).performClick();
            // The expected text is the exact refusal that PeciServer builds from the posted email,
            // so it proves the request carried the saved user id.
            waitFor(() -> text(R.id.tvMessage).equals("No licence token is issued for door@example.com"));
            assertEquals("", control.getInitialJWT());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }
}
