/*
 * Checks that launching opens the check-in screen and copies sample.csv into the peci folder. It
 * also checks that each navigation item shows its own screen type.
 */
package com.valbevan.paperlesseventcheckingin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.valbevan.paperlesseventcheckingin.ui.home.HomeFragment;
import com.valbevan.paperlesseventcheckingin.ui.inout.InOutFragment;
import com.valbevan.paperlesseventcheckingin.ui.review.ReviewFragment;
import com.valbevan.paperlesseventcheckingin.ui.settings.SettingsFragment;

import java.io.File;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startsOnCheckInAndReachesEachScreen() {
        launch();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment) instanceof HomeFragment);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "peci/sample.csv").isFile());
        assertTrue(open(R.id.navigation_review) instanceof ReviewFragment);
        assertTrue(open(R.id.navigation_in_out) instanceof InOutFragment);
        assertTrue(open(R.id.navigation_settings) instanceof SettingsFragment);
        assertTrue(open(R.id.navigation_home) instanceof HomeFragment);
        // No settings row was seeded, yet after every screen has been visited exactly one exists.
        assertEquals(1, realm.where(com.valbevan.paperlesseventcheckingin.Models.Control.class).findAll().size());
    }
}
