/*
 * Base class for the app's Robolectric tests. Before each test runs, the device gets mounted
 * storage, a fixed device id and an emptied default Realm. The test then seeds rows with control()
 * and guest() and calls launch(). The helpers drive the activity the way a user would: open
 * switches screens through the bottom navigation, and scan types a code. waitFor pumps the main
 * looper so that replies from background threads reach the views.
 */
package com.valbevan.paperlesseventcheckingin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.valbevan.paperlesseventcheckingin.Models.Control;
import com.valbevan.paperlesseventcheckingin.Models.Event;
import com.valbevan.paperlesseventcheckingin.Models.Guest;
import com.valbevan.paperlesseventcheckingin.Models.InOut;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts the app as a phone would, with an empty store, and helps a test wait for its work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected MainActivity activity;
    protected Realm realm;

    @Before
    public void prepareDevice() {
        // Mounted storage lets the app create its peci folder and copy files into it at launch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A fixed ANDROID_ID gives every run the same device identifier to read.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1234");
        Realm.init(RuntimeEnvironment.getApplication());
        realm = Realm.getDefaultInstance();
        // Each of these four tables is cleared, so every test starts with none of their rows,
        // whatever an earlier test left behind.
        for (Class<? extends io.realm.RealmObject> table : new Class[] {Guest.class, Event.class, InOut.class, Control.class}) {
            realm.where(table).findAll().deleteAllFromRealm();
        }
    }

    protected void launch() {
        // setup() runs create through resume. With no saved state, the activity then selects the
        // check-in screen.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected Fragment open(int menuId) {
        BottomNavigationView navView = activity.findViewById(R.id.nav_view);
        // Selecting an item fires the navigation listener, whose transaction is committed only
        // when the looper is idled next.
        navView.setSelectedItemId(menuId);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    /** Lets background work report back on the main looper until the condition holds. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of 10 ms, about five seconds. A condition that is already true
        // skips the loop entirely.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types a code into the check-in field and ends it with Enter, as a scanner does. */
    protected void scan(String code) {
        ((TextView) activity.findViewById(R.id.tvMessage)).setText("");
        // The message was cleared first, so a scanAndWait that expects the same text as the
        // previous scan waits for a fresh message.
        EditText etQRCode = activity.findViewById(R.id.etQRCodeValue);
        etQRCode.setText(code);
        etQRCode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Scans a code and lets the screen work until it shows the expected message. */
    protected void scanAndWait(String code, int expectedMessage) throws InterruptedException {
        scan(code);
        String expected = activity.getString(expectedMessage);
        waitFor(() -> expected.equals(text(R.id.tvMessage)));
    }

    /** Today at midnight, as the screens key a guest's event date. */
    protected static Date today() throws Exception {
        // Formatting and then parsing drops the time of day: 14:35 today becomes 00:00 today in
        // the default zone.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
        return format.parse(format.format(new Date()));
    }

    protected Control control() {
        return realm.createObject(Control.class);
    }

    protected Guest guest(String eventId, Date eventDate, String code, String name) {
        // The primary key joins the event id and the code, so E1 and 1001 give E11001. This lets
        // the same code exist in two events.
        Guest guest = realm.createObject(Guest.class, eventId + code);
        guest.setEventId(eventId);
        guest.setEventName("Event " + eventId);
        guest.setEventDate(eventDate);
        guest.setQrCodeValue(code);
        guest.setGuestId("G" + code);
        guest.setGuestName(name);
        return guest;
    }
}
