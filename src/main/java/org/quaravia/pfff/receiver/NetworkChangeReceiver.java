/*
 * Starts a full update through APIService when the network goes from invalid to valid and the user
 * has turned on automatic updating. The last observed connection state is kept in default shared
 * preferences under "connection_valid", and each broadcast is compared against it. Nothing is sent
 * when the connection is now invalid or was already valid.
 */
package org.quaravia.pfff.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import org.quaravia.pfff.NetworkChecker;
import org.quaravia.pfff.R;
import org.quaravia.pfff.analytics.Events;
import org.quaravia.pfff.service.APIService;

public class NetworkChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Read before the write below, or the comparison would always see the current state. It
		// defaults to false, so the first valid broadcast after install counts as a change to
		// valid.
		boolean previousConnectionWasValid = getConnectionStatePreference(context);
		boolean isValidConnection = NetworkChecker.isValidConnection(context);
		
		// Stored before the early returns so an invalid state is remembered too. The next valid
		// connection then passes the check below.
		setConnectionStatePreference(context, isValidConnection);
		
		if (!isValidConnection) {
			Log.d(
					context.getString(R.string.app_name),
					"Update attempted (network changed): connection not valid"
			);
			// Invalid connection, do not attempt a check
			return;
		}

		if (previousConnectionWasValid) {
			Log.d(
					context.getString(R.string.app_name),
					"Update attempted (network changed): previous connection was valid, so no need to update"
			);
			return;
		}
		
		Log.d(
				context.getString(R.string.app_name),
				"Update attempted (network changed): connection is valid and previous one was bad"
		);
		
        boolean automaticUpdate = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("automatic_updating", false);
        
        if (automaticUpdate)  {
        	// If automatic updates are enabled, schedule an update
        	Log.d(
        			context.getString(R.string.app_name),
        			"Update attempted (network changed): automatic updates enabled, scheduling update request"
        	);
        	scheduleUpdates(context);
        }
	}
	
	/**
	 * Unlike the alarm path, this sends COMMAND_UPDATEALL with doUpdate fixed at true. APIService
	 * then queues the tasks without registering its update-notification counter.
	 */
	private void scheduleUpdates(Context context) {
		FlurryAgent.logEvent(Events.UPDATE_AUTOMATIC);
        Intent startServiceIntent = new Intent(context, APIService.class);
        Bundle b = new Bundle();
		b.putInt("command", APIService.COMMAND_UPDATEALL);
		b.putBoolean("doUpdate", true);
        startServiceIntent.putExtras(b);
        context.startService(startServiceIntent);
	}
	
	private final String PREFERENCE_CONNECTION_VALID = "connection_valid";
	
	private boolean getConnectionStatePreference(Context context) {
		return PreferenceManager
				.getDefaultSharedPreferences(context)
				.getBoolean(PREFERENCE_CONNECTION_VALID, false);
	}
	
	private void setConnectionStatePreference(Context context, boolean isValid) {
		SharedPreferences.Editor prefEditor = PreferenceManager
				.getDefaultSharedPreferences(context)
				.edit();
		prefEditor.putBoolean(PREFERENCE_CONNECTION_VALID, isValid);
		// apply writes to disk asynchronously but updates the in-memory preferences at once, so
		// the next broadcast already reads the new value.
		prefEditor.apply();
	}
}
