/*
 * Drives the browse screens under Robolectric, with packs loaded through TestSupport from the
 * local API server started before each test. Each test builds BrowseActivity with a browse type,
 * reads its list through the adapter, and clicks rows to capture the intent the screen starts.
 * Depending on the row, that intent opens FactsheetActivity with a factsheet_id, a further
 * BrowseActivity for the second term, or ResultsActivity with the primary and secondary key and
 * term. The helpers rows, click and text turn a screen into strings so one assertion can compare a
 * whole list, and tearDown resets the app between tests.
 */
package org.quaravia.pfff.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quaravia.pfff.R;
import org.quaravia.pfff.TestSupport;
import org.quaravia.pfff.adapter.BrowseListAdapter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Browse by crop or by problem, and the results list, over the stand-in's two packs.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseActivityTest {
    /**
     * Application context used to build every intent and to load packs.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Pack loading and the results thumbnails both fetch from this server, so it must run
        // before any test body.
        TestSupport.startApiServer();
    }

    @After
    public void tearDown() {
        // The empty-view test relies on starting with no pack loaded, so packs from one test must
        // not carry into the next.
        TestSupport.resetApp();
    }

    @Test
    public void browseByCropFromCropsToProblemsToFactsheets() throws Exception {
        loadPacks();
        Activity crops = browse(BrowseActivity.BROWSE_TYPE_CROP);
        // Terms from both packs are merged and sorted, and only the first term of each letter
        // shows its header. Mahindi, Maize and Manioc share M, so only Mahindi reads "M:Mahindi".
        assertEquals("C:Cassava M:Mahindi Maize Manioc S:Sorghum", rows(crops));
        assertEquals("Choose a crop", text(crops, R.id.browse_list_helper_text));

        // The Cassava row starts a factsheet directly; its id is matched against TestSupport's
        // lookup by title.
        assertEquals(TestSupport.factsheetId("Cassava mosaic disease"), click(crops, "Cassava").getIntExtra("factsheet_id", 0));

        // The intent the Maize click starts is fed straight into a new BrowseActivity, so the
        // second level is built from exactly the extras the first level sends.
        Activity maizeProblems = Robolectric.buildActivity(BrowseActivity.class, click(crops, "Maize")).setup().get();
        assertEquals("F:Fall armyworm M:Maize lethal necrosis", rows(maizeProblems));
        assertEquals("Choose a problem of this crop", text(maizeProblems, R.id.browse_list_helper_text));
        assertEquals(TestSupport.factsheetId("Maize lethal necrosis"),
                click(maizeProblems, "Maize lethal necrosis").getIntExtra("factsheet_id", 0));

        // Fall armyworm on maize leads to ResultsActivity rather than a single factsheet.
        Intent results = click(maizeProblems, "Fall armyworm");
        assertEquals(ResultsActivity.class.getName(), results.getComponent().getClassName());
        // Joining the four extras with spaces checks both their values and which extra holds which
        // role in one assertion.
        assertEquals("Crop Maize Problem Fall armyworm", results.getStringExtra("primary_key") + " "
                + results.getStringExtra("primary_term") + " " + results.getStringExtra("secondary_key") + " "
                + results.getStringExtra("secondary_term"));
    }

    @Test
    public void browseByProblemFromProblemsToCrops() throws Exception {
        loadPacks();
        Activity problems = browse(BrowseActivity.BROWSE_TYPE_PROBLEM);
        // Mosaïque du manioc carries no header because Maize lethal necrosis already showed M.
        assertEquals("C:Cassava mosaic disease F:Fall armyworm K:Kiwavijeshi vamizi M:Maize lethal necrosis Mosaïque du manioc",
                rows(problems));

        // Coming from the problem side, the second level lists the crops of that problem.
        Activity armywormCrops = Robolectric.buildActivity(BrowseActivity.class, click(problems, "Fall armyworm")).setup().get();
        assertEquals("M:Maize S:Sorghum", rows(armywormCrops));
        // Titles are looked up as stored, with the HTML entity; the results row further down shows
        // the same title decoded.
        assertEquals(TestSupport.factsheetId("Fall armyworm on maize &amp; sorghum"),
                click(armywormCrops, "Sorghum").getIntExtra("factsheet_id", 0));
        assertEquals(ResultsActivity.class.getName(), click(armywormCrops, "Maize").getComponent().getClassName());
    }

    @Test
    public void withoutABrowsablePackTheEmptyViewLeadsToCountryPacks() {
        // No loadPacks here, so no browsable pack exists and the screen must fall back to its
        // empty view.
        Activity crops = browse(BrowseActivity.BROWSE_TYPE_CROP);

        assertEquals(View.VISIBLE, crops.findViewById(R.id.noBrowsableCountriesLayout).getVisibility());
        assertEquals(View.GONE, crops.findViewById(R.id.browseResults).getVisibility());
        crops.findViewById(R.id.updateBrowsableCountriesButton).performClick();
        assertEquals(CountrySettingsActivity.class.getName(),
                shadowOf(crops).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resultsListShowsDecodedTitlesAndThumbnailsAndOpensAFactsheet() throws Exception {
        loadPacks();
        // Built by hand with the same four extras BrowseActivity puts on its results intent.
        Intent intent = new Intent(app, ResultsActivity.class).putExtra("primary_key", "Crop")
                .putExtra("primary_term", "Maize").putExtra("secondary_key", "Problem")
                .putExtra("secondary_term", "Fall armyworm");
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class, intent).setup().get();
        final ListView list = results.findViewById(R.id.factsheetResults);

        // Two factsheets match Maize with Fall armyworm; position 1 is the sorghum-and-maize one
        // checked below.
        assertEquals(2, list.getAdapter().getCount());
        final View row = list.getAdapter().getView(1, null, list);
        assertEquals("Fall armyworm on maize & sorghum", ((TextView) row.findViewById(R.id.entry_title)).getText().toString());
        // The thumbnail loads asynchronously, so its visibility is checked only once a drawable
        // has been set.
        TestSupport.waitFor(() -> ((ImageView) row.findViewById(R.id.entry_thumbnail)).getDrawable() != null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.entry_thumbnail).getVisibility());

        list.performItemClick(row, 1, 1);
        Intent opened = shadowOf(results).getNextStartedActivity();
        assertEquals(FactsheetActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(TestSupport.factsheetId("Fall armyworm on maize &amp; sorghum"), opened.getIntExtra("factsheet_id", 0));

        // A row that showed a thumbnail, reused for a factsheet without images, shows none.
        intent.putExtra("primary_term", "Mahindi").putExtra("secondary_term", "Kiwavijeshi vamizi");
        ListView imageless = Robolectric.buildActivity(ResultsActivity.class, intent).setup().get()
                .findViewById(R.id.factsheetResults);
        // Passing the earlier row as convertView makes the adapter recycle a view that already
        // shows a thumbnail; the thumbnail must be hidden again or the old image would stay on a
        // factsheet without images.
        View reused = imageless.getAdapter().getView(0, row, imageless);
        assertEquals("Kiwavijeshi vamizi", ((TextView) reused.findViewById(R.id.entry_title)).getText().toString());
        assertEquals(View.GONE, reused.findViewById(R.id.entry_thumbnail).getVisibility());
    }

    @Test
    public void aRowAfterAnEmptyTermShowsItsOwnTermAndHeader() throws Exception {
        // An empty term at position 0 precedes the terms whose headers are checked.
        ArrayList<JSONObject> items = new ArrayList<>();
        for (String term : new String[] {"", "Apple", "Banana"}) {
            items.add(new JSONObject().put("term", term));
        }
        BrowseListAdapter adapter = new BrowseListAdapter(app, R.layout.list_browse_row, items);

        // The Banana row is recycled for Apple; Apple must get its own text and an "A" header, so
        // neither the recycled row's values nor the empty term before it may carry over.
        View row = adapter.getView(1, adapter.getView(2, null, null), null);

        assertEquals("Apple", ((TextView) row.findViewById(R.id.browse_common)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.section).getVisibility());
        assertEquals("A", ((TextView) row.findViewById(R.id.section_text)).getText().toString());
    }

    private void loadPacks() throws Exception {
        // Kenya and Ghana are the two packs whose merged terms the browse assertions expect.
        TestSupport.loadPack(app, "KE", "Kenya");
        TestSupport.loadPack(app, "GH", "Ghana");
    }

    private Activity browse(int browseType) {
        Intent intent = new Intent(app, BrowseActivity.class).putExtra(BrowseActivity.KEY_BROWSE_TYPE, browseType);
        return Robolectric.buildActivity(BrowseActivity.class, intent).setup().get();
    }

    /** The list as shown: each term, after its letter header where one shows. */
    private static String rows(Activity browse) {
        // Each row is inflated fresh with a null convertView, so the string reflects what the
        // adapter produces for that position alone. A visible header is prefixed as "letter:term",
        // e.g. "M:Mahindi", otherwise the bare term, e.g. "Maize".
        ListView list = browse.findViewById(R.id.browseResults);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String term = ((TextView) row.findViewById(R.id.browse_common)).getText().toString();
            rows.add(row.findViewById(R.id.section).getVisibility() == View.VISIBLE
                    ? ((TextView) row.findViewById(R.id.section_text)).getText() + ":" + term : term);
        }
        return String.join(" ", rows);
    }

    /**
     * Finds the row by the "term" of its JSONObject item, clicks it and returns the intent it
     * started. It fails with an AssertionError when no row has that term, and through
     * assertNotNull when the click starts nothing.
     */
    private static Intent click(Activity browse, String term) {
        ListView list = browse.findViewById(R.id.browseResults);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((JSONObject) list.getAdapter().getItem(i)).optString("term").equals(term)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // getNextStartedActivity takes the intent off the shadow's queue, so each click
                // returns only its own.
                Intent started = shadowOf(browse).getNextStartedActivity();
                assertNotNull(started);
                return started;
            }
        }
        throw new AssertionError("no row " + term);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
