/*
 * Tests the import and export screen through its onClick handler. It covers a CSV import with
 * quoted fields and extra columns, and a missing file. It also covers CSV and JSON exports built
 * from the same data, and an import that fails on a bad date and leaves the stored list as it was.
 * The files live in the peci folder that launching the app creates.
 */
package com.valbevan.paperlesseventcheckingin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.EditText;

import com.valbevan.paperlesseventcheckingin.Models.Control;
import com.valbevan.paperlesseventcheckingin.Models.Event;
import com.valbevan.paperlesseventcheckingin.Models.Guest;
import com.valbevan.paperlesseventcheckingin.Models.InOut;
import com.valbevan.paperlesseventcheckingin.ui.inout.InOutFragment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class InOutFragmentTest extends AppTest {

    private InOutFragment screen;

    private void press(int fieldId, String name, int buttonId, String expectedStart) throws Exception {
        ((EditText) activity.findViewById(fieldId)).setText(name);
        // Calling onClick directly runs the action even while the button is disabled, as it is
        // here with no token.
        screen.onClick(activity.findViewById(buttonId));
        // Waits on the message's prefix, since the failure message carries the exception's extra
        // text after it.
        waitFor(() -> text(R.id.tvMessage).startsWith(expectedStart));
    }

    @Test
    public void importsAndExportsBehindTheLicenceCheck() throws Exception {
        File peci = new File(Environment.getExternalStorageDirectory(), "peci");
        launch();
        screen = (InOutFragment) open(R.id.navigation_in_out);
        // A fresh settings row has no token, so the screen opens showing this message with import
        // disabled.
        assertEquals(activity.getString(R.string.msg_invalid_token), text(R.id.tvMessage));
        assertFalse(activity.findViewById(R.id.btImportFile).isEnabled());

        // Rows may be longer than the header. The first row has sixteen fields, including a quoted
        // name that holds a comma and doubled quotes. The second row has only six.
        Files.write(new File(peci, "two.csv").toPath(), ("Event ID,Event Name,Event Date,Code\n"
                + "E1,Gala,09-01-2020,1001,G1,\"Smith, Ann \"\"Annie\"\"\",555,ann@example.com,2,T1,1,u1,u2,u3,u4,u5\n"
                + "E2,Lunch," + new SimpleDateFormat("MM-dd-yyyy").format(new Date()) + ",2001,G2,Bob\n").getBytes());
        press(R.id.etImportFile, "two.csv", R.id.btImportFile, activity.getString(R.string.import_completed));
        assertEquals(2, realm.where(Event.class).findAll().size());
        Guest ann = realm.where(Guest.class).equalTo("qrCodeValue", "1001").findAll().first();
        // The guest's event date comes out as today, although its row names a different date.
        assertEquals(today(), ann.getEventDate());
        // The doubled quotes collapse to one, and the comma stays inside the name.
        assertEquals("Smith, Ann \"Annie\"", ann.getGuestName());
        assertEquals(Integer.valueOf(2), ann.getGroupCount());
        assertEquals("u5", ann.getUserField05());
        assertEquals("two.csv", realm.where(Control.class).findAll().first().getImportFile());

        press(R.id.etImportFile, "none.csv", R.id.btImportFile, activity.getString(R.string.msg_import_file_name_does_not_exist));

        // A check-in is created directly so that the exports have an action to write.
        ann.setCheckedIn(true);
        ann.setCheckedIngDate(new Date());
        InOut in = realm.createObject(InOut.class);
        in.setCheckingIn(true);
        in.setActionDate(new Date());
        ann.getInOuts().add(in);

        // A name that ends in neither .csv nor .json is refused.
        press(R.id.etExportFile, "out", R.id.btSaveExportFiles, activity.getString(R.string.export_file_is_in_correct_csv_or_json));
        press(R.id.etExportFile, "out.csv", R.id.btSaveExportFiles, activity.getString(R.string.msg_export_file_has_been_saved));
        List<String> lines = Files.readAllLines(new File(peci, "out.csv").toPath());
        // One header line, one line per guest, and one line for the single In action: 1 + 2 + 1 =
        // 4.
        assertEquals(4, lines.size());
        assertTrue(lines.get(0).startsWith("ID,Event ID,"));
        assertTrue(lines.contains(ann.toCSV()));
        assertTrue(ann.toCSV().contains(",G1,\"Smith, Ann \"\"Annie\"\"\",555,ann@example.com,2,"));
        assertTrue(lines.contains(ann.toCSVActions() + ",In," + in.getActionDateString()));
        assertEquals("out.csv", realm.where(Control.class).findAll().first().getExportFile());

        press(R.id.etExportFile, "out.json", R.id.btSaveExportFiles, activity.getString(R.string.msg_export_file_has_been_saved));
        // The JSON nests events, then their dates, then guests, and each guest carries its
        // actions.
        JSONArray events = new JSONObject(new String(Files.readAllBytes(new File(peci, "out.json").toPath()))).getJSONArray("data");
        assertEquals(2, events.length());
        JSONArray galaGuests = events.getJSONObject(0).getJSONArray("Event Dates").getJSONObject(0).getJSONArray("Guests");
        assertEquals(1, galaGuests.length());
        JSONObject annJson = galaGuests.getJSONObject(0);
        assertEquals("Smith, Ann \"Annie\"", annJson.getString("Guest Name"));
        assertEquals("In", annJson.getJSONArray("actions").getJSONObject(0).getString("action"));

        open(R.id.navigation_review);
        // The review screen counts the imported guests: one pending and one checked in.
        assertEquals("1", text(R.id.tvPedningCount));
        assertEquals("1", text(R.id.tvCheckedInCount));
    }

    @Test
    public void unreadableDateEndsTheImportAndKeepsTheList() throws Exception {
        guest("E1", today(), "1001", "Ann");
        launch();
        screen = (InOutFragment) open(R.id.navigation_in_out);
        Files.write(new File(Environment.getExternalStorageDirectory(), "peci/bad.csv").toPath(),
                "Event ID,Event Name,Event Date,Code\nE1,Gala,someday,1001\n".getBytes());
        // The unreadable date ends the import, and the exception's text becomes the message.
        press(R.id.etImportFile, "bad.csv", R.id.btImportFile, "java.text.ParseException");
        // The guest seeded before the failed import is still stored with its name.
        assertEquals("Ann", realm.where(Guest.class).findAll().first().getGuestName());
    }
}
