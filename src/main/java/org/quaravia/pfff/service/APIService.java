/*
 * Runs country and factsheet commands on one background thread. Both onStartCommand and bound
 * clients, through the Messenger, send messages to IncomingHandler, and each message's what field
 * picks the command. Country lists are fetched synchronously through PFFFAPI and stored with
 * DataHelper, while factsheet downloads are queued as RetrieveFactsheetTask jobs on a JobManager.
 * Replies go to a client's replyTo Messenger when one is set. For update checks, a
 * PackUpdateReceiver counts per-country result broadcasts and then posts one notification naming
 * the countries that need updates.
 */
package org.quaravia.pfff.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.TagConstraint;

import java.util.ArrayList;

import org.quaravia.pfff.R;
import org.quaravia.pfff.activity.CountrySettingsActivity;
import org.quaravia.pfff.api.PFFFAPI;
import org.quaravia.pfff.data.DataHelper;
import org.quaravia.pfff.model.Countries;
import org.quaravia.pfff.model.Country;
import org.quaravia.pfff.task.RetrieveFactsheetTask;

public class APIService extends Service
{
	public static final String JOB_FACTSHEET_DOWNLOAD = "job_factsheet_download";
	
	/**
	 * SCHEDULED is sent here once for each country queued. PackUpdateReceiver counts each
	 * NEEDS_UPDATE, FINISHED or ERROR broadcast as one country's outcome.
	 */
	public static final String BROADCAST_GETFACTSHEETS_SCHEDULED = "org.quaravia.pfff.broadcast_getfactsheets_scheduled";
	public static final String BROADCAST_GETFACTSHEETS_IMAGE_PROGRESS = "org.quaravia.pfff.broadcast_getfactsheets_imageprogress";
	public static final String BROADCAST_GETFACTSHEETS_FINISHED = "org.quaravia.pfff.broadcast_getfactsheets_finished";
	public static final String BROADCAST_GETFACTSHEETS_ERROR = "org.quaravia.pfff.broadcast_getfactsheets_error";
	public static final String BROADCAST_GETFACTSHEETS_NEEDS_UPDATE = "org.quaravia.pfff.broadcast_getfactsheets_needsupdate";

	/**
	 * Fixed ID, so a later updates notification replaces the earlier one.
	 */
	private static final int NOTIFICATION_UPDATESREQUIRED = 1;

	private IncomingHandler handler;
	private Messenger mMessenger;
	private PFFFAPI api;

	private JobManager jobManager;
	
	/**
	 * Command codes arrive in the "command" extra and become Message.what. Code 2 has no case in
	 * IncomingHandler and goes to the default.
	 */
	public static final int COMMAND_GETCOUNTRIES = 1;
	private static final int COMMAND_GETCOUNTRYLASTMODIFIED = 2;
	public static final int COMMAND_GETFACTSHEETS = 3;
	public static final int COMMAND_UPDATEALL = 4;
	public static final int COMMAND_CHECKFORUPDATES = 5;
	public static final int COMMAND_CANCELDOWNLOAD = 6;
	public static final int COMMAND_CANCELALLDOWNLOADS = 7;	
	
	/**
	 * Reply codes sent to the client's replyTo Messenger. They share numbers with the command
	 * codes but travel in the other direction.
	 */
	public static final int MSG_GETCOUNTRIES_FINISHED = 1;
	public static final int MSG_GETCOUNTRIES_ERROR = 2;
	public static final int MSG_GETCOUNTRYLASTMODIFIED_FINISHED = 3;
	public static final int MSG_GETCOUNTRYLASTMODIFIED_ERROR = 4;
	public static final int MSG_GETFACTSHEETS_FINISHED = 5;
	public static final int MSG_GETFACTSHEETS_ERROR = 6;
	
	public static final int MSG_UPDATEALL_FINISHED = 7;
	public static final int MSG_UPDATEALL_ERROR = 8;

	public static final int MSG_GETFACTSHEETS_IMAGE_PROGRESS = 9;
	
	public static final int MSG_CANCELALLDOWNLOADS_FINISHED = 10;
	public static final int MSG_CANCELDOWNLOAD_FINISHED = 11;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients post to the same handler that onStartCommand feeds, so both paths run in
		// order on one thread.
		return mMessenger.getBinder();
	}
	
	@Override
	public void onCreate() {
        // Every command runs in turn on this thread, so the blocking api.getCountries call stays
        // off the main thread.
        HandlerThread thread = new HandlerThread("APIService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        
        Looper looper = thread.getLooper();

        handler = new IncomingHandler(looper);

		mMessenger = new Messenger(handler);
		api = new PFFFAPI(this);
		jobManager = new JobManager(this);
		jobManager.start();
	}
	
	@Override
	public void onDestroy() {
		// Unregisters the pack receiver before the looper quits, so it does not stay registered
		// after the service is gone.
		stopListeningForFactsheetUpdateIntents();
		handler.getLooper().quit();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system passes a null intent when it restarts a sticky service. That case, and a
		// bundle with no "command", give a message with what 0, which falls to the handler's
		// default.
		Bundle b = intent != null ? intent.getExtras() : null;
		Message msg;
		
		if (b == null || !b.containsKey("command")) {
			// no command to be found...
			msg = handler.obtainMessage();
		} else {
			msg = Message.obtain();
			msg.what = b.getInt("command");
			// The whole extras bundle is attached so the handler can read countryCode, doUpdate,
			// checkLastModified and cache_clear.
			msg.setData(b);
		}
		
		// startId in arg1 lets retrieveCountries call stopSelf(startId) on failure. The service
		// stops only if no newer start request has arrived.
		msg.arg1 = startId;
		handler.sendMessage(msg);
		return START_STICKY;
	}
	
	/**
	 * Blocks on api.getCountries, then adds each returned country that is not yet stored. On
	 * success the reply carries Bundle.EMPTY. On failure it carries lastError and the service may
	 * stop. The bundle is returned in both cases, but the handler ignores it.
	 */
	private Bundle retrieveCountries(Message msg) {
		Bundle b = new Bundle();
		Countries countries;
		
		countries = api.getCountries();
		
		b.putString("lastError", api.getLastError());
	
		if(countries != null) {
			DataHelper dh = DataHelper.getInstance(this);

			for (Country country : countries.countries) {
				dh.addCountryEntryIfNotExists(country);
			}

			sendReply(msg.replyTo, MSG_GETCOUNTRIES_FINISHED, Bundle.EMPTY);
		} else {
			sendReply(msg.replyTo, MSG_GETCOUNTRIES_ERROR, b);
			stopSelf(msg.arg1);
		}
		
		return b;
	}

	/**
	 * Broadcasts SCHEDULED and queues one job for each enabled country, with the last-modified
	 * check on. With zero enabled countries, nothing is queued.
	 */
	private void checkAndUpdateAll(boolean doUpdate) {
		DataHelper dh = DataHelper.getInstance(this);
		ArrayList<Country> enabledCountries = dh.getEnabledCountries();
		
		for (Country country : enabledCountries) {
			String countryCode = country.iso2;
			Intent i = new Intent(BROADCAST_GETFACTSHEETS_SCHEDULED);
			i.putExtra("countryCode", countryCode);
			sendBroadcast(i);
			
			RetrieveFactsheetTask task = new RetrieveFactsheetTask(countryCode);
			task.setCheckLastModified(true).setDoUpdate(doUpdate);
			jobManager.addJob(task);
		}
	}
	
	/**
	 * Counts each country's outcome (needs update, finished or error) down from the number of
	 * enabled countries, collecting those that need an update, and notifies once the count reaches
	 * 0. Example: with 3 enabled countries, the third outcome triggers the notification and
	 * unregisters this receiver. Countries that send no broadcast leave it registered.
	 */
	private class PackUpdateReceiver extends BroadcastReceiver {
		/**
		 * Countries whose broadcast was NEEDS_UPDATE, kept in arrival order for the notification
		 * text.
		 */
		ArrayList<Country> countriesNeedingUpdate = new ArrayList<Country>();
		int totalCountryCount = 0;
		
		public void setTotalCountryCount(int totalCountryCount) {
			this.totalCountryCount = totalCountryCount;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			 totalCountryCount--;
			 if (intent.getAction().equals(BROADCAST_GETFACTSHEETS_NEEDS_UPDATE)) {
				 DataHelper dh = DataHelper.getInstance(APIService.this);
				 // Looked up by the broadcast's countryCode, so the name shown comes from stored
				 // data.
				 Country country = dh.getCountryByCode(intent.getStringExtra("countryCode"));
				 countriesNeedingUpdate.add(country);
			 }
			 if (totalCountryCount == 0) {
				 notifyAboutUpdates(countriesNeedingUpdate);
				 stopListeningForFactsheetUpdateIntents();
			 }
		}
	}
	
	/**
	 * Non-null only while an update check is being counted. listen and stop use it as the
	 * registered flag.
	 */
	PackUpdateReceiver packUpdateReceiver;

	/**
	 * Joins the names with ", ", so countries named A and B give the text "A, B". The notification
	 * opens country settings.
	 */
	private void notifyAboutUpdates(ArrayList<Country> countriesNeedingUpdate) {
		if (countriesNeedingUpdate.size() == 0) {
			// no updates needed, do nothing
			return;
		}
		
		ArrayList<String> countryNames = new ArrayList<String>();
		
		for (Country c : countriesNeedingUpdate) {
			countryNames.add(c.name);
		}
		
		String contentTitle = getString(R.string.notification_pack_updates_available);
		String contentText = TextUtils.join(", ", countryNames);
		createNotificationWithIntent(
				NOTIFICATION_UPDATESREQUIRED,
				contentTitle, contentText,
				getCountrySettingsPendingIntent()
		);
	}

	/**
	 * A null replyTo, as on every message from onStartCommand, drops the reply. A RemoteException
	 * from a client that has gone away is only printed.
	 */
	private void sendReply(Messenger msgr, int what, Bundle b) {
		if(msgr == null)
			return;
		
		Message msg = Message.obtain(null, what);
		msg.setData(b);
		
		try {
			msgr.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	class IncomingHandler extends Handler {
		public IncomingHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			RetrieveFactsheetTask task;
			switch (msg.what) {
			case COMMAND_GETCOUNTRIES:
				retrieveCountries(msg);
				break;
			case COMMAND_GETFACTSHEETS:
	        	// A single-country download always has doUpdate true. The last-modified check
	        	// stays off unless the sender sets checkLastModified.
	        	task = new RetrieveFactsheetTask(b.getString("countryCode"));
	        	task.setCheckLastModified(b.getBoolean("checkLastModified", false)).setDoUpdate(true);
	        	jobManager.addJob(task);
	        	break;
			case COMMAND_UPDATEALL:
				checkAndUpdateAll(b.getBoolean("doUpdate"));
				break;
			case COMMAND_CHECKFORUPDATES:
				// Registers the counter before any job is queued, so no outcome broadcast from the
				// new jobs arrives before the receiver is listening.
				listenForFactsheetUpdateIntents();
				checkAndUpdateAll(b.getBoolean("doUpdate"));
				break;
			case COMMAND_CANCELDOWNLOAD:
				cancelDownload(msg, b.getString("countryCode"));
				break;
			case COMMAND_CANCELALLDOWNLOADS:
				cancelAllDownloads(msg); 
	        	break;
			default:
				super.handleMessage(msg);
			}
		}
	}
	
	private void cancelDownload(Message msg, String countryCode) {
		// Cancels jobs tagged with the country code and clears that country's updating flag. If
		// the country is stored, the notification posted under its id is removed.
		jobManager.cancelJobs(TagConstraint.ANY, countryCode);
		DataHelper dh = DataHelper.getInstance(this);
		dh.setCountryUpdatingStatus(countryCode, false);
		Country country = dh.getCountryByCode(countryCode);

		if (country != null) {
			NotificationManager nm =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(country.id);
		}

		Bundle b = new Bundle();
		b.putString("countryCode", countryCode);
		
		sendReply(msg.replyTo, MSG_CANCELDOWNLOAD_FINISHED, b);
	}
	
	private void cancelAllDownloads(Message msg) {
		DataHelper dh = DataHelper.getInstance(this);
		dh.setAllCountriesUpdatingStatus(false);
		// Cancels jobs tagged JOB_FACTSHEET_DOWNLOAD and removes every notification this app has
		// posted, including the updates notice.
		jobManager.cancelJobs(TagConstraint.ANY, JOB_FACTSHEET_DOWNLOAD);

		NotificationManager nm =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		
		Bundle b = new Bundle();
		// cache_clear is echoed back only when the request set it to true.
		if (msg.getData().getBoolean("cache_clear")) {
			b.putBoolean("cache_clear", true);
		}
		sendReply(msg.replyTo, MSG_CANCELALLDOWNLOADS_FINISHED, b);
	}
	
	private Notification makeNotification(String title, String text, PendingIntent intent) {
		return new NotificationCompat.Builder(this)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(intent)
				.setSmallIcon(R.mipmap.ic_launcher).build();
	}
	
	private void createNotificationWithIntent(int notificationID, String title, String text, PendingIntent intent) {
		NotificationManager nm =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		Notification nf = makeNotification(title, text, intent);
		nm.notify(notificationID, nf);
	}
	
	/**
	 * The back stack is built from CountrySettingsActivity's declared parents. FLAG_UPDATE_CURRENT
	 * with request code 0 reuses one PendingIntent and refreshes its extras.
	 */
	private PendingIntent getCountrySettingsPendingIntent() {
		 Intent resultIntent = new Intent(this, CountrySettingsActivity.class);
		 TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		 stackBuilder.addParentStack(CountrySettingsActivity.class);
		 stackBuilder.addNextIntent(resultIntent);
		 return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Returns early when a check is already being counted, so overlapping checks share one
	 * counter. With no enabled countries no receiver is registered, since a count of 0 is never
	 * reached by decrementing.
	 */
	private void listenForFactsheetUpdateIntents() {
		if (packUpdateReceiver != null) {
			// already receiving
			return;
		}
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BROADCAST_GETFACTSHEETS_NEEDS_UPDATE);
		intentFilter.addAction(BROADCAST_GETFACTSHEETS_FINISHED);
		intentFilter.addAction(BROADCAST_GETFACTSHEETS_ERROR);
		
		DataHelper dh = DataHelper.getInstance(this);
		int enabledCountryCount = dh.getEnabledCountries().size();
		
		if (enabledCountryCount > 0) {
			packUpdateReceiver = new PackUpdateReceiver();
			packUpdateReceiver.setTotalCountryCount(enabledCountryCount);
			registerReceiver(packUpdateReceiver, intentFilter);
		}
	}
	
	private void stopListeningForFactsheetUpdateIntents() {
		if (packUpdateReceiver == null) {
			// nothing to do...
			return;
		}
		
		// Clearing the field after unregistering lets the next check register a fresh counter and
		// keeps onDestroy from unregistering twice.
		unregisterReceiver(packUpdateReceiver);
		packUpdateReceiver = null;
	}
}
