/*
 * Runs the app's screens inside one activity. On creation it starts Realm and copies the bundled
 * files, sample.csv among them, into the peci folder. The bottom navigation then swaps a new
 * fragment into the host container for each item chosen. Selecting an item is the only way a
 * screen gets shown, so the first screen appears only because the code selects home when there is
 * no saved state.
 */
package com.valbevan.paperlesseventcheckingin;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.valbevan.paperlesseventcheckingin.Utils.General;
import com.valbevan.paperlesseventcheckingin.ui.home.HomeFragment;
import com.valbevan.paperlesseventcheckingin.ui.inout.InOutFragment;
import com.valbevan.paperlesseventcheckingin.ui.review.ReviewFragment;
import com.valbevan.paperlesseventcheckingin.ui.settings.SettingsFragment;

import io.realm.Realm;

/**
 * Starts Realm, prepares the peci folder and shows one of the four screens, picked from the
 * bottom navigation; it opens on the check-in screen.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Realm.init has to run before any screen opens a Realm, so it comes ahead of the layout
        // and the listener.
        Realm.init(this);
        new General().copyWWWAssets(this);
        setContentView(R.layout.activity_main);

        BottomNavigationView navView = findViewById(R.id.nav_view);
        navView.setOnNavigationItemSelectedListener(item -> {
            Fragment fragment;
            switch (item.getItemId()) {
                case R.id.navigation_review:
                    fragment = new ReviewFragment();
                    break;
                case R.id.navigation_in_out:
                    fragment = new InOutFragment();
                    break;
                case R.id.navigation_settings:
                    fragment = new SettingsFragment();
                    break;
                // Any id not matched above falls through to here and shows the check-in screen,
                // navigation_home included.
                default:
                    fragment = new HomeFragment();
                    break;
            }
            // The commit is asynchronous: the new fragment is attached only when the main looper
            // next runs. Each selection builds a new instance, so a screen's fields do not carry
            // over between visits.
            getSupportFragmentManager().beginTransaction().replace(R.id.nav_host_fragment, fragment).commit();
            return true;
        });
        // After a rotation the fragment manager restores the shown screen by itself. Selecting
        // home again here would replace it and lose the user's choice.
        if (savedInstanceState == null) {
            navView.setSelectedItemId(R.id.navigation_home);
        }
    }
}
