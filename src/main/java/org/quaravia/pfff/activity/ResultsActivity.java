/*
 * Shows the factsheets that match up to two key/term pairs passed in the launching intent, and
 * opens a factsheet screen when a row is tapped. onCreate reads the extras and attaches an empty
 * adapter to the list. onResume then fills that adapter from the DataHelper singleton, so the list
 * is loaded again each time the screen comes back to the foreground. configureListView must run
 * before onResume, because loadEntries uses the adapter it creates.
 */
package org.quaravia.pfff.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.quaravia.pfff.R;
import org.quaravia.pfff.adapter.ResultsListAdapter;
import org.quaravia.pfff.data.DataHelper;
import org.quaravia.pfff.model.Factsheet;
import org.quaravia.pfff.model.Factsheets;

public class ResultsActivity extends BaseActivity {

	private String primaryTerm;
	private String primaryKey;
	private String secondaryTerm;
	private String secondaryKey;
	
	private ResultsListAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_results);
        // Extras are read here in onCreate, before onResume, because loadEntries passes these four
        // fields to the query; a missing extra leaves its field null.
        getIntentExtras();
        useDefaultActionBar();
        configureActionBar();
        configureListView();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Reloading on every resume refreshes the list after returning from the factsheet screen
		// or any other activity.
		loadEntries();
	}
	
	private void getIntentExtras() {
		this.primaryKey = getIntent().getStringExtra("primary_key");
		this.secondaryKey = getIntent().getStringExtra("secondary_key");
		this.primaryTerm = getIntent().getStringExtra("primary_term");
		this.secondaryTerm = getIntent().getStringExtra("secondary_term");
	}

	private void configureActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getString(R.string.browse_results_title));
		}
	}
	
	private void configureListView(){
		this.adapter = new ResultsListAdapter(this, R.layout.list_results_row, new ArrayList<Factsheet>());
		this.adapter.setDataHelper(DataHelper.getInstance());
		ListView listView = findViewById(R.id.factsheetResults);
		listView.setAdapter(this.adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		       // The item comes from the adapter, so it matches whatever loadEntries added last.
		       Factsheet factsheet = (Factsheet)parent.getAdapter().getItem(position);

		       Intent i = new Intent(ResultsActivity.this, FactsheetActivity.class);
		       i.putExtra("factsheet_id", factsheet.id);
		       startActivity(i);
		    }
		});	
	}
	
	private void loadEntries(){
		DataHelper dh = DataHelper.getInstance();
		this.adapter.clear();
		// Keys and terms go in as two pairs; the returned Factsheets carries its list in the
		// factsheets field.
		Factsheets items = dh.getFactsheetsForTerms(this.primaryKey, this.primaryTerm, this.secondaryKey, this.secondaryTerm);
		this.adapter.clear();
		this.adapter.addAll(items.factsheets);
		this.adapter.notifyDataSetChanged();
	}
}
