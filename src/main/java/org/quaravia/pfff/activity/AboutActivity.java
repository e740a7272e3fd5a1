/*
 * Shows the about screen with the app's version name, read from the package manager. If the
 * package lookup fails, the version line is hidden instead of being left blank.
 */
package org.quaravia.pfff.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.quaravia.pfff.R;

public class AboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        useDefaultActionBar();

        TextView versionString = findViewById(R.id.versionString);
        String currVersion;
        try {
            currVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // The version_label_text resource is a format string, and the version name fills its
            // single argument.
            versionString.setText(String.format(getString(R.string.version_label_text), currVersion));
            versionString.setVisibility(View.VISIBLE);
        } catch (PackageManager.NameNotFoundException e) {
            versionString.setVisibility(View.GONE);
        }

    }

}
