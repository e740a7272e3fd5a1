/*
 * Tests APIService commands sent to the service built in setUp, reading the stored results back
 * through DataHelper's singleton. The commands finish off the test thread, so the cases poll with
 * waitFor. They also pause the server helper to hold a download open while a cancel is sent. The
 * server helper is restarted in setUp so request counts and held state start fresh for each case.
 */
package org.quaravia.pfff.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quaravia.pfff.TestSupport;
import org.quaravia.pfff.data.DataHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * APIService's commands sent by startService with a "command" extra.
 */
@RunWith(RobolectricTestRunner.class)
public class APIServiceTest {
    private Application app;
    private APIService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh stand-in: these cases count its requests.
        TestSupport.stopApiServer();
        TestSupport.startApiServer();
        service = Robolectric.buildService(APIService.class).create().get();
    }

    @After
    public void tearDown() {
        TestSupport.resetApp();
    }

    @Test
    public void getCountriesAndGetFactsheetsStoreWhatTheServerHas() throws Exception {
        TestSupport.command(service, APIService.COMMAND_GETCOUNTRIES, null);
        // The server's data is expected to list three countries; the test waits until all are
        // stored.
        TestSupport.waitFor(() -> DataHelper.getInstance().getCountries().size() == 3);

        TestSupport.downloadPack(service, "KE");

        // KE is expected to have three factsheets in two languages.
        assertEquals(3, DataHelper.getInstance().getFactsheetsForCountry("KE").factsheets.size());
        assertEquals(2, DataHelper.getInstance().getLanguagesForCountry("KE").size());
    }

    @Test
    public void cancelOneThenCancelAllStopTheirDownloads() throws Exception {
        TestSupport.command(service, APIService.COMMAND_GETCOUNTRIES, null);
        TestSupport.waitFor(() -> DataHelper.getInstance().getCountries().size() == 3);
        // Recording starts here, so only finished broadcasts from the cancelled downloads below
        // would land in the list.
        List<String> finished = TestSupport.recordBroadcasts(app, APIService.BROADCAST_GETFACTSHEETS_FINISHED);
        DataHelper dh = DataHelper.getInstance();

        // The server is held before the command so the download cannot finish before the cancel
        // arrives, and it is released only after the cancel has been sent.
        TestSupport.holdApiServer(true);
        // The updating flag is set by hand; the wait below expects the cancel to clear it back to
        // zero.
        dh.setCountryUpdatingStatus("KE", true);
        TestSupport.command(service, APIService.COMMAND_GETFACTSHEETS, "KE");
        TestSupport.command(service, APIService.COMMAND_CANCELDOWNLOAD, "KE");
        TestSupport.holdApiServer(false);
        TestSupport.waitFor(() -> dh.getUpdatingCountriesCount() == 0);

        TestSupport.holdApiServer(true);
        // Every country is flagged, and both downloads are started while the server is held, so
        // COMMANDCANCELALLDOWNLOADS must stop two jobs at once.
        dh.setAllCountriesUpdatingStatus(true);
        TestSupport.command(service, APIService.COMMAND_GETFACTSHEETS, "GH");
        TestSupport.command(service, APIService.COMMAND_GETFACTSHEETS, "KE");
        TestSupport.command(service, APIService.COMMAND_CANCELALLDOWNLOADS, null);
        TestSupport.holdApiServer(false);
        // The flags are cleared first; the jobs end after.
        Thread.sleep(1000);
        TestSupport.waitFor(() -> dh.getUpdatingCountriesCount() == 0);

        // The list is the failure message, so a failed run shows which finished broadcasts
        // arrived.
        assertTrue(finished.toString(), finished.isEmpty());
        // A cancelled download is expected to post no notification.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
