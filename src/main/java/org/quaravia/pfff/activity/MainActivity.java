/*
 * Wires the four home-screen buttons to the screens they open, and each click starts a new
 * activity on top of this one. The two browse buttons share one listener class that differs only
 * in the browse type it passes along. The country packs and about buttons start their screens with
 * a bare intent.
 */
package org.quaravia.pfff.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.quaravia.pfff.R;

/**
 * The home screen: browse by crop or by problem, country packs and about.
 */
public class MainActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.browseCropButton).setOnClickListener(new BrowseListener(BrowseActivity.BROWSE_TYPE_CROP));
        findViewById(R.id.browseProblemButton).setOnClickListener(new BrowseListener(BrowseActivity.BROWSE_TYPE_PROBLEM));
        findViewById(R.id.countryPacksButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, CountrySettingsActivity.class));
            }
        });
        findViewById(R.id.aboutButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, AboutActivity.class));
            }
        });
    }

    /**
     * One instance exists per browse button; the stored type goes into the intent under
     * KEY_BROWSE_TYPE, which BrowseActivity reads to choose crop or problem browsing.
     */
    private class BrowseListener implements View.OnClickListener {
        private final int browseType;

        BrowseListener(int browseType) {
            this.browseType = browseType;
        }

        @Override
        public void onClick(View v) {
            Intent browseIntent = new Intent(MainActivity.this, BrowseActivity.class);
            browseIntent.putExtra(BrowseActivity.KEY_BROWSE_TYPE, browseType);
            startActivity(browseIntent);
        }
    }
}
