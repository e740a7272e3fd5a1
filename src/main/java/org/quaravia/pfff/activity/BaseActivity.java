package org.quaravia.pfff.activity;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Locale;

import org.quaravia.pfff.NetworkChecker;

/**
 * Common base of the app's screens.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Shows the support action bar with home as up; home closes the screen.
     */
    protected void useDefaultActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showToast(String message, int duration) {
        Toast.makeText(this, message, duration).show();
    }

    public boolean haveValidConnection() {
        return NetworkChecker.isValidConnection(this);
    }

    /**
     * The device's language code, e.g. "en".
     */
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
