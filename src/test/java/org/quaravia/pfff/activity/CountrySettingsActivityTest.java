/*
 * Runs the country pack screen against the real APIService, bound through TestSupport, and a local
 * API server whose replies can be held, stopped or changed on disk. setUp builds
 * CountrySettingsActivity before each test. Tests then act through the list rows, the menu, the
 * toolbar spinner and the dialogs. Downloads run on the service's job queue, so tests wait on
 * DataHelper state such as isEnabled or getUpdatingCountriesCount before asserting. The helpers
 * find a row by the country code tagged on its download button and flatten its visible texts into
 * one string. That lets each pack's state (not downloaded, downloading, or downloaded with counts,
 * browsable and languages) be compared as the user reads it.
 */
package org.quaravia.pfff.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quaravia.pfff.R;
import org.quaravia.pfff.TestSupport;
import org.quaravia.pfff.data.DataHelper;
import org.quaravia.pfff.service.APIService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Country packs, run from the screen against the real APIService, its job queue and the API
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CountrySettingsActivityTest {
    /**
     * Image of the Kenya pack, looked up in the image disk cache to tell whether a download kept,
     * or a cancel, delete or clear removed, its images.
     */
    private static final String KE_IMAGE = "http://localhost:8089/images/mln_leaf.png";

    private Application app;
    private CountrySettingsActivity activity;
    /**
     * Country list of the screen; its adapter count and rows are what most tests read and wait on.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.startApiServer();
        // Binding the real service lets the screen's messages start actual download jobs.
        TestSupport.bindApiService(app);
        activity = Robolectric.buildActivity(CountrySettingsActivity.class).setup().get();
        list = activity.findViewById(R.id.countrySettingsListView);
        TestSupport.waitFor(() -> true);
    }

    @After
    public void tearDown() {
        TestSupport.resetApp();
    }

    @Test
    public void updateCountryListByMenuListsTheServersCountries() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_country_settings_update_countries);
        // The server lists three countries, so the list is complete once it holds three rows.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3);

        assertEquals("Ghana Download this pack", rowText("GH"));
        assertEquals("Kenya Download this pack", rowText("KE"));
        assertEquals("Peru Download this pack", rowText("PE"));
        // Every dialog opened while updating must be closed once the list arrives.
        assertNoDialogShowing();
    }

    @Test
    public void updateCountryListWithTheServerDownTellsPacksAreNotAvailable() throws Exception {
        // With the server stopped before the click, the request fails, a toast reports it and the
        // list stays empty.
        TestSupport.stopApiServer();
        activity.findViewById(R.id.updateCountriesButton).performClick();

        TestSupport.waitFor(() -> "Country packs are not available".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void downloadShowsImageProgressThenThePacksControls() throws Exception {
        updateCountryList();
        // Without this the download is refused, as the no-connection test below shows.
        TestSupport.goodConnection(app);
        final List<String> progress = new ArrayList<>();
        // Records each image progress broadcast as "index/count", which lets the service's reports
        // be compared in order.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getIntExtra("currentImageIndex", -1) + "/" + intent.getIntExtra("imageCount", -1));
            }
        }, new IntentFilter(APIService.BROADCAST_GETFACTSHEETS_IMAGE_PROGRESS));
        // Holding the server keeps the download job waiting, so the in-progress row can be
        // inspected.
        TestSupport.holdApiServer(true);

        row("KE").findViewById(R.id.country_download_pack).performClick();
        assertEquals("Kenya Downloading factsheets…", rowText("KE"));
        // While the job waits on the server, the row shows the image progress it is told.
        app.sendBroadcast(new Intent(APIService.BROADCAST_GETFACTSHEETS_IMAGE_PROGRESS)
                .putExtra("countryCode", "KE").putExtra("currentImageIndex", 1).putExtra("imageCount", 4));
        // The receiver also records the test's own broadcast; waiting for it and then clearing the
        // list leaves only the service's broadcasts in the later assertion.
        TestSupport.waitFor(() -> progress.size() == 1);
        // The index is zero-based: currentImageIndex 1 with imageCount 4 shows "2 of 4".
        assertEquals("Kenya 2 of 4 images Saving images for offline use", rowText("KE"));
        progress.clear();

        TestSupport.holdApiServer(false);
        // The country becomes enabled only when its pack has been stored, which marks the download
        // as finished.
        TestSupport.waitFor(() -> DataHelper.getInstance().getCountryByCode("KE").isEnabled);

        // For four images the service reports indexes 0 to 3.
        assertEquals("[0/4, 1/4, 2/4, 3/4]", progress.toString());
        assertEquals("Kenya 3 of 3 factsheets Browsable Yes Languages Delete", rowText("KE"));
        assertTrue(DataHelper.getInstance().getCountryByCode("KE").isBrowsable);
        assertNotNull(DiskCacheUtils.findInCache(KE_IMAGE, ImageLoader.getInstance().getDiskCache()));
    }

    @Test
    public void packTheServerLacksFailsAndTheRowReturnsToDownload() throws Exception {
        updateCountryList();
        TestSupport.goodConnection(app);

        // Peru is listed by the server, but the server has no pack for it, so its download fails.
        row("PE").findViewById(R.id.country_download_pack).performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("The country pack could not be downloaded", ShadowToast.getTextOfLatestToast());
        assertEquals("Peru Download this pack", rowText("PE"));
        // The download button is enabled again so the user can retry.
        assertTrue(row("PE").findViewById(R.id.country_download_pack).isEnabled());
    }

    @Test
    public void downloadWithoutAGoodConnectionIsRefused() throws Exception {
        updateCountryList();

        // goodConnection is not called here, so the click is refused before any job is queued.
        row("KE").findViewById(R.id.country_download_pack).performClick();

        assertEquals("A good network connection is needed", ShadowToast.getTextOfLatestToast());
        assertEquals("Kenya Download this pack", rowText("KE"));
        assertEquals(0, DataHelper.getInstance().getUpdatingCountriesCount());
    }

    @Test
    public void cancelOneDownloadStopsItsJob() throws Exception {
        updateCountryList();
        TestSupport.goodConnection(app);
        TestSupport.holdApiServer(true);
        row("KE").findViewById(R.id.country_download_pack).performClick();
        // The status bar counts the packs in the queue.
        assertEquals("1 packs queued", text(R.id.status_text));

        // The cancel happens while the server is held, so the job is stopped mid-download; the row
        // returns to its download state at once.
        row("KE").findViewById(R.id.cancel_download).performClick();
        assertEquals("Kenya Download this pack", rowText("KE"));
        TestSupport.holdApiServer(false);
        // Waiting for the dialog to close lets the cancelled job wind down before its leftovers
        // are checked.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        assertEquals(0, DataHelper.getInstance().getUpdatingCountriesCount());
        assertFalse(DataHelper.getInstance().getCountryByCode("KE").isEnabled);
        assertEquals(View.GONE, activity.findViewById(R.id.status_cancel_all_layout).getVisibility());
        // The cancelled job leaves no notification behind.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        // No image of the cancelled pack stays in the disk cache.
        assertNull(DiskCacheUtils.findInCache(KE_IMAGE, ImageLoader.getInstance().getDiskCache()));
    }

    @Test
    public void cancelAllDownloadsFromTheStatusBar() throws Exception {
        updateCountryList();
        TestSupport.goodConnection(app);
        TestSupport.holdApiServer(true);
        row("KE").findViewById(R.id.country_download_pack).performClick();
        row("GH").findViewById(R.id.country_download_pack).performClick();
        assertEquals("2 packs queued", text(R.id.status_text));

        // One button cancels both queued jobs.
        activity.findViewById(R.id.status_cancel_all_button).performClick();
        TestSupport.holdApiServer(false);
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        assertEquals(0, DataHelper.getInstance().getUpdatingCountriesCount());
        assertEquals("Ghana Download this pack", rowText("GH"));
        assertEquals("Kenya Download this pack", rowText("KE"));
        assertEquals(View.GONE, activity.findViewById(R.id.status_cancel_all_layout).getVisibility());
    }

    @Test
    public void refreshOnePackDownloadsOnlyWhenTheServersPackChanged() throws Exception {
        download("KE");
        // The server's request count for the pack tells whether a refresh downloaded it again.
        int downloads = TestSupport.apiRequests("GET /factsheets/KE.json");

        // An unchanged pack is checked but not fetched again.
        refresh("KE");
        assertEquals("unchanged: not downloaded", downloads, TestSupport.apiRequests("GET /factsheets/KE.json"));

        // touchPack moves the pack's Last-Modified time, so the next refresh fetches it once more.
        TestSupport.touchPack("KE");
        refresh("KE");
        assertEquals("Last-Modified changed", downloads + 1, TestSupport.apiRequests("GET /factsheets/KE.json"));

        // Same time, other content (one factsheet fewer): only Content-MD5 tells.
        Path pack = TestSupport.apiData.resolve("factsheets/KE.json");
        // The time is read before writing and restored afterwards, so Last-Modified stays the same
        // while the body changes.
        FileTime time = Files.getLastModifiedTime(pack);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(pack), "UTF-8"));
        json.getJSONArray("Factsheets").remove(2);
        Files.write(pack, json.toString().getBytes("UTF-8"));
        Files.setLastModifiedTime(pack, time);
        refresh("KE");
        assertEquals("Content-MD5 changed", downloads + 2, TestSupport.apiRequests("GET /factsheets/KE.json"));
        // After the content-driven download the row reflects the shortened pack: 2 of 2 instead of
        // 3 of 3.
        assertEquals("Kenya 2 of 2 factsheets Browsable Yes Languages Delete", rowText("KE"));
        TestSupport.stopApiServer();
    }

    @Test
    public void refreshAllPacksFromTheMenu() throws Exception {
        download("KE");
        download("GH");
        int kenya = TestSupport.apiRequests("GET /factsheets/KE.json");
        int ghana = TestSupport.apiRequests("GET /factsheets/GH.json");
        // Only Ghana's pack changes, so refreshing all should fetch Ghana alone.
        TestSupport.touchPack("GH");

        shadowOf(activity).clickMenuItem(R.id.action_country_settings_refresh_all);
        assertEquals("2 packs queued", text(R.id.status_text));
        TestSupport.waitFor(() -> DataHelper.getInstance().getUpdatingCountriesCount() == 0);

        assertEquals(kenya, TestSupport.apiRequests("GET /factsheets/KE.json"));
        assertEquals(ghana + 1, TestSupport.apiRequests("GET /factsheets/GH.json"));
        TestSupport.stopApiServer();
    }

    @Test
    public void deletePackRemovesItsFactsheetsAndImages() throws Exception {
        download("KE");

        row("KE").findViewById(R.id.country_delete).performClick();
        // Confirms the delete in its alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);

        assertEquals(0, DataHelper.getInstance().getFactsheetsForCountry("KE").factsheets.size());
        assertNull(DiskCacheUtils.findInCache(KE_IMAGE, ImageLoader.getInstance().getDiskCache()));
        assertEquals("Kenya Download this pack", rowText("KE"));
    }

    @Test
    public void packSetToNotBrowsableLeavesBrowse() throws Exception {
        download("KE");

        // Position 1 of the browsable spinner is the one the row then reads as "Browsable No".
        selectBrowsable("KE", 1);

        assertFalse(DataHelper.getInstance().getCountryByCode("KE").isBrowsable);
        // Kenya is the only pack downloaded here, so no crop terms remain once it leaves browse.
        assertEquals(0, DataHelper.getInstance().getBrowsableTerms("Crop", null).size());
        assertEquals("Kenya 3 of 3 factsheets Browsable No Languages Delete", rowText("KE"));
    }

    @Test
    public void untickedLanguageLowersTheCountLeavesBrowseAndSurvivesARefresh() throws Exception {
        download("KE");

        row("KE").findViewById(R.id.country_select_languages).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the languages dialog is Swahili, and its crop term Mahindi is browsable before
        // the change.
        assertEquals("Swahili", dialog.getListView().getAdapter().getItem(1).toString());
        assertEquals("[Mahindi, Maize, Sorghum]", crops());
        // The item is clicked only once it shows as checked, so the click unticks it rather than
        // ticking it.
        TestSupport.waitFor(() -> dialog.getListView().isItemChecked(1));
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);

        // Dropping the language's factsheet lowers the count to 2 of 3, and Mahindi leaves browse.
        assertEquals("Kenya 2 of 3 factsheets Browsable Yes Languages Delete", rowText("KE"));
        assertEquals("[Maize, Sorghum]", crops());

        // A changed pack is downloaded again, and the unticked language must still be excluded
        // afterwards.
        TestSupport.touchPack("KE");
        refresh("KE");
        assertEquals("Kenya 2 of 3 factsheets Browsable Yes Languages Delete", rowText("KE"));
        assertEquals("[Maize, Sorghum]", crops());
        TestSupport.stopApiServer();
    }

    @Test
    public void filterShowsAllAvailableOrDownloadedPacks() throws Exception {
        download("KE");
        download("GH");
        // Ghana is made not browsable, so the filter positions below give different counts.
        selectBrowsable("GH", 1);
        Spinner filter = activity.findViewById(R.id.settingsToolbarSpinner);

        // Position 1 keeps only Kenya, the downloaded pack that is still browsable.
        filter.setSelection(1);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Kenya 3 of 3 factsheets Browsable Yes Languages Delete", rowText("KE"));

        // A refresh's image progress lands on the filtered row.
        TestSupport.holdApiServer(true);
        row("KE").findViewById(R.id.country_refresh).performClick();
        // Index 0 of 4 must show as "1 of 4 images" on the filtered row.
        app.sendBroadcast(new Intent(APIService.BROADCAST_GETFACTSHEETS_IMAGE_PROGRESS)
                .putExtra("countryCode", "KE").putExtra("currentImageIndex", 0).putExtra("imageCount", 4));
        TestSupport.waitFor(() -> rowText("KE").contains("1 of 4 images"));
        TestSupport.holdApiServer(false);
        TestSupport.waitFor(() -> DataHelper.getInstance().getUpdatingCountriesCount() == 0);

        // Position 2 lists both downloaded packs.
        filter.setSelection(2);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);

        // Position 0 lists all three countries, including Peru, which was never downloaded.
        filter.setSelection(0);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Ghana 3 of 3 factsheets Browsable No Languages Delete", rowText("GH"));
        assertEquals("Peru Download this pack", rowText("PE"));
    }

    @Test
    public void clearCacheWipesEverything() throws Exception {
        download("KE");

        shadowOf(activity).clickMenuItem(R.id.action_country_settings_clear_cache);
        // Confirms the clear in its alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        // Waits until both the stored countries and the list are empty.
        TestSupport.waitFor(() -> DataHelper.getInstance().getCountries().isEmpty() && list.getAdapter().getCount() == 0);

        assertEquals(0, DataHelper.getInstance().getFactsheetsForCountry("KE").factsheets.size());
        assertNull(DiskCacheUtils.findInCache(KE_IMAGE, ImageLoader.getInstance().getDiskCache()));
        // With no countries left, the screen shows its empty view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noCountriesLayout).getVisibility());
    }

    @Test
    public void aCacheClearReplyAfterTheScreenWasCollectedStillWipes() throws Exception {
        download("KE");
        // Set once the handler posts a further message while handling the reply.
        final AtomicBoolean posted = new AtomicBoolean();
        // The screen's handler holds it weakly; here it has been collected.
        Handler handler = new CountrySettingsActivity.IncomingHandler(null) {
            // Records that handling the reply posts onward, so the test can wait for that work
            // before checking the result.
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                boolean sent = super.sendMessageAtTime(msg, uptimeMillis);
                posted.set(true);
                return sent;
            }
        };
        Message reply = Message.obtain(null, APIService.MSG_CANCELALLDOWNLOADS_FINISHED);
        // Marks the finished-cancel reply as part of a cache clear, which is the case that must
        // wipe the data.
        reply.getData().putBoolean("cache_clear", true);

        // With no screen attached, the countries must still be wiped.
        handler.handleMessage(reply);
        TestSupport.waitFor(posted::get);
        TestSupport.waitFor(() -> true);

        assertTrue(DataHelper.getInstance().getCountries().isEmpty());
    }

    @Test
    public void aTapAfterTheServiceDisconnectedDoesNotCrash() {
        // Simulates the service dropping its connection; the test passes as long as the following
        // click throws nothing.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName(app, APIService.class));

        activity.findViewById(R.id.updateCountriesButton).performClick();
    }

    @Test
    public void aPackWithAFactsheetWithoutImagesDownloadsAndOpens() throws Exception {
        Path pack = TestSupport.apiData.resolve("factsheets/KE.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(pack), "UTF-8"));
        // The third factsheet gets a JSON null in place of its image list.
        json.getJSONArray("Factsheets").getJSONObject(2).put("Images", JSONObject.NULL);
        Files.write(pack, json.toString().getBytes("UTF-8"));

        download("KE");
        // The server is stopped before the factsheet opens, so it is read from what the download
        // stored.
        TestSupport.stopApiServer();

        assertEquals("Kenya 3 of 3 factsheets Browsable Yes Languages Delete", rowText("KE"));
        Intent intent = new Intent(app, FactsheetActivity.class)
                .putExtra("factsheet_id", TestSupport.factsheetId("Kiwavijeshi vamizi"));
        FactsheetActivity opened = Robolectric.buildActivity(FactsheetActivity.class, intent).setup().get();
        assertEquals("Kiwavijeshi vamizi", ((TextView) opened.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void automaticUpdatingIsStoredAndShownAgain() {
        // The click toggles the checkbox, which is stored in the default shared preferences under
        // "automatic_updating".
        activity.findViewById(R.id.automaticUpdating).performClick();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("automatic_updating", false));
        // A new instance must read the stored value back and show it checked.
        CountrySettingsActivity again = Robolectric.buildActivity(CountrySettingsActivity.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.automaticUpdating)).isChecked());
    }

    // helpers

    private void updateCountryList() throws Exception {
        // Waits until the server's three countries are listed.
        activity.findViewById(R.id.updateCountriesButton).performClick();
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
    }

    private void download(final String code) throws Exception {
        // Lists the countries first only when the list is empty, so a second download in the same
        // test does not list them again.
        if (list.getAdapter().getCount() == 0) {
            updateCountryList();
        }
        TestSupport.goodConnection(app);
        row(code).findViewById(R.id.country_download_pack).performClick();
        // Returns only after the pack has been stored and its country enabled.
        TestSupport.waitFor(() -> DataHelper.getInstance().getCountryByCode(code).isEnabled);
    }

    private void refresh(String code) throws Exception {
        row(code).findViewById(R.id.country_refresh).performClick();
        // A refresh is finished when no country is left updating, whether or not it downloaded
        // anything.
        TestSupport.waitFor(() -> DataHelper.getInstance().getUpdatingCountriesCount() == 0);
    }

    private void selectBrowsable(String code, int position) throws Exception {
        Spinner browsable = row(code).findViewById(R.id.country_browsable);
        // Calls the spinner's listener directly, passing the position both as position and as id.
        browsable.getOnItemSelectedListener().onItemSelected(browsable, null, position, position);
        TestSupport.waitFor(() -> true);
    }

    private String crops() {
        List<String> crops = new ArrayList<>();
        // Crop terms across all browsable packs, with no second term.
        for (org.json.JSONObject term : DataHelper.getInstance().getBrowsableTerms("Crop", null)) {
            crops.add(term.optString("term"));
        }
        return crops.toString();
    }

    /**
     * Rows are found by the country code tagged on their download button. Each is inflated fresh
     * from the adapter, so it reflects the current data.
     */
    private View row(String code) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (code.equals(row.findViewById(R.id.country_download_pack).getTag())) {
                return row;
            }
        }
        throw new AssertionError("no row for " + code);
    }

    /** The row's visible texts, as the user reads them. */
    private String rowText(String code) {
        // The leading space of the first text is trimmed, leaving e.g. "Kenya Download this pack".
        StringBuilder text = new StringBuilder();
        collectText(row(code), text);
        return text.toString().trim();
    }

    /**
     * Walks the tree depth first and skips every view that is not visible, together with its
     * subtree. A TextView, Button labels included, adds its text, and a Spinner adds its selected
     * item. TextView is tested first, so an EditText counts as text and is never treated as a
     * group.
     */
    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            text.append(' ').append(((TextView) view).getText());
        } else if (view instanceof Spinner) {
            text.append(' ').append(((Spinner) view).getSelectedItem());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectText(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertNoDialogShowing() {
        // Each dialog shown so far must be closed by now.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }
}
