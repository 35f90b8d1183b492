/*
 * Unit tests of General's helpers. They cover UPC-E to UPC-A expansion with its check digit,
 * SHA-256 hex output, date formatting, and directory creation that depends on the external storage
 * state.
 */
package com.valbevan.paperlesseventcheckingin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.valbevan.paperlesseventcheckingin.Utils.General;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeneralTest {

    private final General general = new General();

    @Test
    public void expandsUpcEAndAgreesWithItsCheckDigit() {
        // The last of the six middle digits picks the expansion pattern. For 01234505, the digits
        // 123450 end in 0, so manufacturer 12000 and product 00345 give 01200000345, with check
        // digit 5. The cases cover endings 0, 1, 3, 4 and 5.
        String[][] cases = {
                {"01234505", "012000003455"},
                {"01234514", "012100003454"},
                {"04567834", "045600000784"},
                {"01234543", "012340000053"},
                {"01234565", "012345000065"},
        };
        for (String[] upc : cases) {
            String expanded = general.expandUPC(upc[0]);
            assertEquals(upc[1], expanded);
            assertEquals(expanded.substring(11), general.getCheckDigit(expanded));
        }
        // The odd positions 0,2,0,0,3,0 sum to 5, and times 3 that is 15. Adding the even
        // positions 1,0,0,0,4 gives 20. A total ending in 0 gives a check digit of 0, not 10.
        assertEquals("0", general.getCheckDigit("01200000340"));
    }

    @Test
    public void hashesAndFormatsDates() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", general.getSha256Hash("abc"));
        assertNull(general.getSha256Hash(null));
        TimeZone zone = TimeZone.getDefault();
        try {
            // Pinning UTC makes the expected text independent of the machine's zone. The finally
            // block restores the zone for later tests.
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            assertEquals("09-13-2020 12:26", General.getDate(1600000000000L, "MM-dd-yyyy HH:mm"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void directoriesNeedMountedStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, the error message is the key's own text and no folder is
        // created.
        assertEquals("msg_error_storage", general.createDirectory("peci").getErrorMessage());
        assertFalse(general.existDirectory("peci"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A nested path is created in a single call.
        assertFalse(general.createDirectory("peci/sub").hasError());
        assertTrue(general.existDirectory("peci/sub"));
    }
}
