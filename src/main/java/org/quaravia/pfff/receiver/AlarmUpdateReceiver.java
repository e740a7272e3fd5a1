/*
 * Reacts to an alarm broadcast by starting APIService with a check-for-updates command, but only
 * when NetworkChecker reports a valid connection. The user's "automatic_updating" preference,
 * false when unset, sets the doUpdate flag passed to the service and decides whether an analytics
 * event is logged.
 */
package org.quaravia.pfff.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import org.quaravia.pfff.NetworkChecker;
import org.quaravia.pfff.R;
import org.quaravia.pfff.analytics.Events;
import org.quaravia.pfff.service.APIService;

public class AlarmUpdateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isValidConnection = NetworkChecker.isValidConnection(context);

		if (!isValidConnection) {
			Log.d(
					context.getString(R.string.app_name),
					"Update attempted (via alarm): connection not valid"
			);
			// Invalid connection, do not attempt a check
			return;
		}
		
		Log.d(
				context.getString(R.string.app_name),
				"Update attempted (via alarm): connection is valid"
		);
		checkForUpdates(context);
	}

	/**
	 * Sends COMMAND_CHECKFORUPDATES whether or not automatic updating is on. The preference only
	 * sets doUpdate, which APIService passes to every factsheet task it queues.
	 */
	private void checkForUpdates(Context context) {
        Intent startServiceIntent = new Intent(context, APIService.class);
        Bundle b = new Bundle();
        boolean automaticUpdate = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("automatic_updating", false);
        
        if (automaticUpdate)  {
        	// If automatic updates are enabled, schedule an update
        	Log.d(
        			context.getString(R.string.app_name),
        			"Update attempted (via alarm): automatic updates enabled, scheduling update request"
        	);
    		FlurryAgent.logEvent(Events.UPDATE_AUTOMATIC);
        }
        
		// The service reads the "command" key into Message.what, so this key and the constant must
		// match what IncomingHandler switches on.
		b.putInt("command", APIService.COMMAND_CHECKFORUPDATES);
		b.putBoolean("doUpdate", automaticUpdate);
        startServiceIntent.putExtras(b);
        context.startService(startServiceIntent);
	}
}
