/*
 * Checks under Robolectric that each home-screen button starts the right screen and that the about
 * screen shows its version text. Clicks queue their intents on the home activity's shadow, and the
 * open helper takes them one at a time, so each click is checked before the next one.
 */
package org.quaravia.pfff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quaravia.pfff.activity.AboutActivity;
import org.quaravia.pfff.activity.BrowseActivity;
import org.quaravia.pfff.activity.CountrySettingsActivity;
import org.quaravia.pfff.activity.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Clears the app's singletons after each test, since they outlive the Robolectric application
     * and would carry the database and image loader into the next test.
     */
    @After
    public void tearDown() {
        TestSupport.resetApp();
    }

    @Test
    public void homeButtonsOpenTheirScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.browseCropButton).performClick();
        Intent crop = open(shadow, BrowseActivity.class);
        // The browse type read back from the extra must match the constant the listener was built
        // with.
        assertEquals(BrowseActivity.BROWSE_TYPE_CROP, crop.getIntExtra(BrowseActivity.KEY_BROWSE_TYPE, 0));

        activity.findViewById(R.id.browseProblemButton).performClick();
        Intent problem = open(shadow, BrowseActivity.class);
        assertEquals(BrowseActivity.BROWSE_TYPE_PROBLEM, problem.getIntExtra(BrowseActivity.KEY_BROWSE_TYPE, 0));

        activity.findViewById(R.id.countryPacksButton).performClick();
        open(shadow, CountrySettingsActivity.class);

        activity.findViewById(R.id.aboutButton).performClick();
        open(shadow, AboutActivity.class);
    }

    @Test
    public void aboutShowsTheVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals("Version 1.0.1", ((TextView) about.findViewById(R.id.versionString)).getText().toString());
    }

    /** Starts the screen that the home screen asked for and checks that it stays open. */
    private static Intent open(ShadowActivity home, Class<? extends Activity> screen) {
        Intent intent = home.getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building the target screen with the exact intent the home screen sent shows that the
        // intent carries what the screen needs to stay open.
        assertFalse(Robolectric.buildActivity(screen, intent).setup().get().isFinishing());
        return intent;
    }
}
