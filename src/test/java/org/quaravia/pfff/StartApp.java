package org.quaravia.pfff;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quaravia.pfff.activity.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command (see README): launches the launcher activity of the app as installed (its
 * own CABIApplication, not the test one) under Robolectric and prints what the home screen shows.
 * Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CABIApplication.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
        print(activity.findViewById(android.R.id.content));
        System.out.println("Daily alarm set: " + (shadowOf(activity.getSystemService(android.app.AlarmManager.class))
                .getNextScheduledAlarm() != null));
    }

    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println("[" + ((TextView) view).getText() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
