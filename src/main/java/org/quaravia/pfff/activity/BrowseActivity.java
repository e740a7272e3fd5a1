/*
 * Shows a two-level browse list of crop or problem terms. Each onResume reads the intent extras to
 * choose the browse type and an optional parent term, then sets the title and helper text, builds
 * a new adapter and loads the matching terms from DataHelper. On the first level,
 * DrillDownListener fetches the factsheets for the clicked term. It opens a single factsheet
 * directly, or starts this activity again with the clicked row id to show the second level. On
 * later levels, ResultsOrPFFFListener opens a single factsheet or the results list.
 */
package org.quaravia.pfff.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.quaravia.pfff.R;
import org.quaravia.pfff.adapter.BrowseListAdapter;
import org.quaravia.pfff.data.DataHelper;
import org.quaravia.pfff.model.Country;
import org.quaravia.pfff.model.Factsheet;
import org.quaravia.pfff.model.Factsheets;
import org.json.JSONObject;

public class BrowseActivity extends BaseActivity {

    private static final String TAG = BrowseActivity.class.getSimpleName();

    /**
     * This is null on the first level; on later levels it holds the term row chosen on the
     * previous screen.
     */
    private JSONObject mPreviousSearchItem = null;

    public static final int BROWSE_TYPE_CROP = 1;
    public static final int BROWSE_TYPE_PROBLEM = 2;
    private static final String KEY_PREVIOUS_SEARCH_ID = "KEY_PREVIOUS_SEARCH_ID";
    public static final String KEY_BROWSE_TYPE = "KEY_BROWSE_TYPE";

    /**
     * After getIntentExtras this is either BROWSE_TYPE_CROP or BROWSE_TYPE_PROBLEM, because any
     * other extra value falls back to crop.
     */
    private int mBrowseType;
    private BrowseListAdapter mAdapter;
    /**
     * These are two term keys: index 0 is queried on the first level and index 1 on later levels,
     * and the listeners pass them as the primary and secondary keys.
     */
    private String[] mBrowseKeys;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse);
        configureButtons();
    }

    /**
     * Everything is rebuilt on each resume, so coming back from the country settings screen
     * re-runs the country check and the term query.
     */
    @Override
    public void onResume() {

        super.onResume();

        // The extras must be read first, because the title, the listener choice and the query all
        // depend on mBrowseType and mPreviousSearchItem.
        getIntentExtras();
        useDefaultActionBar();
        configureDisplayText();
        configureListView();
        loadEntries();

    }

    private void getIntentExtras() {

        Intent setupIntent = getIntent();

        mBrowseType = setupIntent.getIntExtra(KEY_BROWSE_TYPE, 0);
        // A missing extra reads as 0, which matches neither type, so it becomes crop.
        if(mBrowseType!=BROWSE_TYPE_CROP && mBrowseType!=BROWSE_TYPE_PROBLEM)
            mBrowseType=BROWSE_TYPE_CROP;

        if(mBrowseType==BROWSE_TYPE_CROP) {
            mBrowseKeys = new String[]{getString(R.string.cropstart_term), getString(R.string.cropnext_term)};
        } else {
            mBrowseKeys = new String[]{getString(R.string.problemstart_term), getString(R.string.problemnext_term)};
        }

        // A missing or non-positive id means the first level; any positive id is looked up as the
        // parent term row.
        int previousSearchId = setupIntent.getIntExtra(KEY_PREVIOUS_SEARCH_ID, 0);
        // TODO: possible improvement? Show a type of "breadcrumb" of where we are in the browse?
        mPreviousSearchItem = previousSearchId > 0 ? DataHelper.getInstance().getTermByID(previousSearchId) : null;
    }

    private void configureDisplayText() {

        ActionBar actionBar = getSupportActionBar();

        TextView helperText = findViewById(R.id.browse_list_helper_text);

        if (mPreviousSearchItem == null) {
            // This is the first level displayed, either crops or pests/diseases

            if (mBrowseType == BROWSE_TYPE_CROP) {
                if (actionBar != null) {
                    actionBar.setTitle(R.string.browse_cropstart_main_title);
                }
                helperText.setText(getString(R.string.browse_cropstart_subtitle));
                helperText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_crop, 0, 0, 0);
            } else {
                if (actionBar != null) {
                    actionBar.setTitle(R.string.browse_problemstart_main_title);
                }
                helperText.setText(getString(R.string.browse_problemstart_subtitle));
                helperText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bug, 0, 0, 0);
            }

        } else {
            // This is the second (or later) level displayed, either crops or pests/diseases

            if (mBrowseType == BROWSE_TYPE_CROP) {
                if (actionBar != null) {
                    actionBar.setTitle(R.string.browse_cropnext_main_title);
                }
                helperText.setText(getString(R.string.browse_cropnext_subtitle));
                helperText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_crop, 0, 0, 0);
            } else {
                if (actionBar != null) {
                    actionBar.setTitle(R.string.browse_problemnext_main_title);
                }
                helperText.setText(getString(R.string.browse_problemnext_subtitle));
                helperText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bug, 0, 0, 0);
            }

        }

    }

    private void configureListView() {

        // A new empty adapter is made on each resume, and loadEntries fills it afterwards.
        mAdapter = new BrowseListAdapter(this, R.layout.list_browse_row, new ArrayList<JSONObject>());
        ListView browseList = findViewById(R.id.browseResults);
        browseList.setAdapter(mAdapter);
        browseList.setEmptyView(findViewById(R.id.noBrowseResultsLayout));
        browseList.setFastScrollEnabled(true);
        if (mPreviousSearchItem == null) {
            // A list of browsable terms (crops/problems)
            browseList.setOnItemClickListener(new DrillDownListener());
        } else {
            // A list of terms (crops/problems)
            browseList.setOnItemClickListener(new ResultsOrPFFFListener());
        }

    }

    private void configureButtons() {

        Button browseCountriesButton = findViewById(R.id.updateBrowsableCountriesButton);
        browseCountriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent countryListIntent = new Intent(BrowseActivity.this, CountrySettingsActivity.class);
                startActivity(countryListIntent);
            }
        });

    }

    private void loadEntries() {

        // Only the visibility changes here; the term query below still runs even when no country
        // is browsable.
        if (!haveBrowsableCountries()) {
            showNoBrowsableCountriesText(true);
        } else {
            showNoBrowsableCountriesText(false);
        }

        mAdapter.clear();
        // On the first level this uses the start key with a null parent, and on later levels it
        // uses the next key with the previous item as the parent.
        ArrayList<JSONObject> resultsArray = DataHelper.getInstance().getBrowsableTerms(mBrowseKeys[mPreviousSearchItem == null ? 0 : 1], mPreviousSearchItem);
        // With no rows nothing is added, so the adapter stays empty and the list falls back to its
        // empty view.
        if (resultsArray.size() == 0) {
            return;
        }

        for (JSONObject currResult: resultsArray) {
            mAdapter.add(currResult);
        }

        mAdapter.notifyDataSetChanged();

    }

    private boolean haveBrowsableCountries() {

        boolean retval = false;

        DataHelper dh = DataHelper.getInstance();

        // With no DataHelper instance the activity finishes, and false is returned.
        if(dh==null)
            finish();
        else {
            ArrayList<Country> browsableCountries = dh.getBrowsableCountries();
            if (browsableCountries.size() > 0) {
                retval = true;
            }
        }

        return retval;

    }

    private void showNoBrowsableCountriesText(boolean show) {

        View header = findViewById(R.id.browse_list_helper_text);

        View noDownloadsText = findViewById(R.id.noBrowsableCountriesLayout);
        noDownloadsText.setVisibility(show ? View.VISIBLE : View.GONE);
        // The same variable is reused for the results list, which is shown exactly when the
        // no-countries message is hidden; the helper header follows the list.
        noDownloadsText = findViewById(R.id.browseResults);
        noDownloadsText.setVisibility(show ? View.GONE : View.VISIBLE);

        header.setVisibility(show ? View.GONE : View.VISIBLE);

    }

    /**
     * This listener is attached only on the first level, where mPreviousSearchItem is null.
     */
    private class DrillDownListener implements AdapterView.OnItemClickListener {

        private final String TAG = DrillDownListener.class.getSimpleName();

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            JSONObject clickedItem = (JSONObject) parent.getAdapter().getItem(position);

            DataHelper dh = DataHelper.getInstance();

            String primaryTerm = mBrowseKeys[0];
            // On the first level the clicked term becomes the primary value and the secondary
            // value is null. On a later level the previous term is primary and the clicked term is
            // secondary.
            String primaryValue = mPreviousSearchItem == null ? clickedItem.optString("term", "") : mPreviousSearchItem.optString("term", "");
            String secondaryTerm = mBrowseKeys[1];
            String secondaryValue = mPreviousSearchItem == null ? null : clickedItem.optString("term", "");

            Factsheets listOfFactsheets = dh.getFactsheetsForTerms(primaryTerm, primaryValue, secondaryTerm, secondaryValue);

            // For example, a crop term with three factsheets restarts this activity at the second
            // level, while a crop term with one factsheet opens FactsheetActivity directly.
            if (listOfFactsheets.factsheets.size() == 0) {
                Toast.makeText(BrowseActivity.this, "Something went wrong, there are 0 factsheets?!", Toast.LENGTH_LONG).show();
            } else if (listOfFactsheets.factsheets.size() == 1) {
                Factsheet factsheet = listOfFactsheets.factsheets.get(0);
                Intent factsheetIntent = new Intent(BrowseActivity.this, FactsheetActivity.class);
                factsheetIntent.putExtra("factsheet_id", factsheet.id);
                startActivity(factsheetIntent);
            } else {
                Intent browseIntent = new Intent(BrowseActivity.this, BrowseActivity.class);
                // If the row has no _rowid_, optInt gives 0, which getIntentExtras reads as the
                // first level again; the browse type is passed so the next screen keeps crop or
                // problem.
                browseIntent.putExtra(KEY_PREVIOUS_SEARCH_ID, clickedItem.optInt("_rowid_"));
                browseIntent.putExtra(KEY_BROWSE_TYPE, mBrowseType);
                startActivity(browseIntent);
            }

        }

    }

    /**
     * This listener is attached on the second and later levels, where mPreviousSearchItem is set.
     */
    private class ResultsOrPFFFListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            JSONObject clickedItem = (JSONObject) parent.getAdapter().getItem(position);

            String primaryValue;
            String secondaryValue;

            if (mPreviousSearchItem == null) {
                primaryValue = clickedItem.optString("term");
                secondaryValue = null;
            } else {
                primaryValue = mPreviousSearchItem.optString("term");
                secondaryValue = clickedItem.optString("term");
            }

            DataHelper dh = DataHelper.getInstance();
            String primaryTerm = mBrowseKeys[0];
            String secondaryTerm = mBrowseKeys[1];
            Factsheets factsheets = dh.getFactsheetsForTerms(primaryTerm, primaryValue, secondaryTerm, secondaryValue);
            Intent pfffIntent;
            // Only a count of exactly one takes the direct branch, so zero factsheets also goes to
            // ResultsActivity.
            if(factsheets.factsheets.size() == 1) {
                // Only one factsheet, go directly to that one
                Factsheet factsheet = factsheets.factsheets.get(0);
                pfffIntent = new Intent(BrowseActivity.this, FactsheetActivity.class);
                pfffIntent.putExtra("factsheet_id", factsheet.id);
            } else {
                // Multiple factsheets, show the list of results
                pfffIntent = new Intent(BrowseActivity.this, ResultsActivity.class);
                // The results screen receives both keys and both values, and secondary_term can be
                // null.
                pfffIntent.putExtra("primary_key", primaryTerm);
                pfffIntent.putExtra("primary_term", primaryValue);
                pfffIntent.putExtra("secondary_key", secondaryTerm);
                pfffIntent.putExtra("secondary_term", secondaryValue);
            }

            startActivity(pfffIntent);

        }

    }

}
