/*
 * Tests the daily alarm and the network-change receivers by calling onReceive directly, taking the
 * Intent the receiver started from Robolectric's shadow application, and handing it to the
 * APIService built in setUp through onStartCommand. The server helper is stopped and started again
 * in setUp so that each case's request counts start from nothing. Most cases first download the KE
 * and GH packs and call touchPack on one of them. They then judge the update path by the
 * notification posted and by how many GET and HEAD requests for each pack file the assertions
 * expect. The alarm case instead runs CABIApplication to check the alarm the app schedules for
 * itself.
 */
package org.quaravia.pfff.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quaravia.pfff.CABIApplication;
import org.quaravia.pfff.TestSupport;
import org.quaravia.pfff.activity.CountrySettingsActivity;
import org.quaravia.pfff.service.APIService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The daily alarm and the network change, through the receivers and the service as the app
 * joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUpdateTest {
    private Application app;
    private APIService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh stand-in: these cases count its requests.
        TestSupport.stopApiServer();
        TestSupport.startApiServer();
        // create() runs the service's onCreate without starting it; each command is delivered
        // later by calling onStartCommand on this instance.
        service = Robolectric.buildService(APIService.class).create().get();
    }

    @After
    public void tearDown() {
        TestSupport.resetApp();
    }

    @Test
    @Config(application = CABIApplication.class)
    public void theAppSetsTheDailyAlarmAt18() {
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();

        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // Calendar.getInstance uses the default time zone, so the trigger is checked as 18:00
        // local time, repeating every day.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(18, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        // The PendingIntent's saved intent must target AlarmUpdateReceiver, so the alarm comes
        // back through the receiver tested below.
        assertEquals(AlarmUpdateReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void alarmWithAutomaticUpdatingOffNotifiesTheChangedPacks() throws Exception {
        downloadBothPacks();
        TestSupport.touchPack("KE");

        TestSupport.goodConnection(app);
        new AlarmUpdateReceiver().onReceive(app, new Intent(app, AlarmUpdateReceiver.class));
        Intent started = startedService();
        // The defaults 0 and true are the opposite of the expected values, so a missing extra
        // fails the assert instead of passing by chance.
        assertEquals(APIService.COMMAND_CHECKFORUPDATES, started.getIntExtra("command", 0));
        assertFalse(started.getBooleanExtra("doUpdate", true));
        service.onStartCommand(started, 0, 2);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The check ends off the test thread, so the case polls until notification id 1 is posted.
        TestSupport.waitFor(() -> shadowOf(nm).getNotification(1) != null);
        Notification notification = shadowOf(nm).getNotification(1);
        assertEquals("Pack updates available", shadowOf(notification).getContentTitle().toString());
        // Only Kenya is named, the one pack changed by touchPack.
        assertEquals("Kenya", shadowOf(notification).getContentText().toString());
        // Index 1 is the second of the intents saved in the notification's PendingIntent, expected
        // to open CountrySettingsActivity.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntents()[1];
        assertEquals(CountrySettingsActivity.class.getName(), opens.getComponent().getClassName());
        // Each pack file is fetched by GET once, by downloadBothPacks, so with doUpdate false the
        // check itself made no GET.
        assertEquals(1, TestSupport.apiRequests("GET /factsheets/KE.json"));
        assertEquals(1, TestSupport.apiRequests("GET /factsheets/GH.json"));
    }

    @Test
    public void alarmWithAutomaticUpdatingOnDownloadsTheChangedPacks() throws Exception {
        downloadBothPacks();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("automatic_updating", true).commit();
        TestSupport.touchPack("KE");

        TestSupport.goodConnection(app);
        new AlarmUpdateReceiver().onReceive(app, new Intent(app, AlarmUpdateReceiver.class));
        Intent started = startedService();
        // The default false means a missing extra fails here.
        assertTrue(started.getBooleanExtra("doUpdate", false));
        service.onStartCommand(started, 0, 2);

        // Only the touched KE pack gets a second GET; GH reaches two HEADs while its GET count
        // stays at the first download's 1.
        TestSupport.waitFor(() -> TestSupport.apiRequests("GET /factsheets/KE.json") == 2);
        TestSupport.waitFor(() -> TestSupport.apiRequests("HEAD /factsheets/GH.json") == 2);
        assertEquals(1, TestSupport.apiRequests("GET /factsheets/GH.json"));
    }

    @Test
    public void alarmWithoutAGoodConnectionStartsNothing() {
        // With no goodConnection call, the receiver is expected to start no service.
        new AlarmUpdateReceiver().onReceive(app, new Intent(app, AlarmUpdateReceiver.class));

        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void networkGoingFromBadToGoodUpdatesTheEnabledPacks() throws Exception {
        downloadBothPacks();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("automatic_updating", true).commit();
        TestSupport.touchPack("GH");
        NetworkChangeReceiver receiver = new NetworkChangeReceiver();

        // The three calls walk bad to good to good; only the bad-to-good change should start the
        // service.
        receiver.onReceive(app, new Intent());
        assertNull("still bad: nothing", shadowOf(app).getNextStartedService());
        TestSupport.goodConnection(app);
        receiver.onReceive(app, new Intent());
        Intent started = startedService();
        receiver.onReceive(app, new Intent());
        assertNull("good to good: nothing", shadowOf(app).getNextStartedService());

        // The intent was taken before the third receive, so its command is checked here; UPDATEALL
        // then downloads only the touched GH pack again.
        assertEquals(APIService.COMMAND_UPDATEALL, started.getIntExtra("command", 0));
        service.onStartCommand(started, 0, 2);
        TestSupport.waitFor(() -> TestSupport.apiRequests("GET /factsheets/GH.json") == 2);
        TestSupport.waitFor(() -> TestSupport.apiRequests("HEAD /factsheets/KE.json") == 2);
        assertEquals(1, TestSupport.apiRequests("GET /factsheets/KE.json"));
    }

    private void downloadBothPacks() throws Exception {
        TestSupport.command(service, APIService.COMMAND_GETCOUNTRIES, null);
        TestSupport.downloadPack(service, "KE");
        TestSupport.downloadPack(service, "GH");
    }

    private Intent startedService() {
        // Takes the next started-service intent off Robolectric's queue; if none is there,
        // getComponent throws and the case fails.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(APIService.class.getName(), started.getComponent().getClassName());
        return started;
    }
}
