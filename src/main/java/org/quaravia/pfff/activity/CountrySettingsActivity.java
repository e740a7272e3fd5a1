/*
 * Settings screen for managing country packs: it lists countries from DataHelper and lets the user
 * filter them, fetch the country list, download, cancel or remove packs, refresh all packs and
 * clear the cache. Commands go to APIService through a bound Messenger. Replies come back through
 * IncomingHandler, and finished, error and image-progress broadcasts reach the same
 * handleFactsheets* methods. DataHelper keeps the enabled, browsable and updating flags that the
 * list rows and the status bar are rebuilt from. The service is bound in onStart and unbound in
 * onStop; the receiver is registered in onResume and unregistered in onPause. A command sent
 * before onServiceConnected has set the Messenger is dropped without notice.
 */
package org.quaravia.pfff.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.quaravia.pfff.R;
import org.quaravia.pfff.adapter.CountryListAdapter;
import org.quaravia.pfff.analytics.Events;
import org.quaravia.pfff.data.DataHelper;
import org.quaravia.pfff.model.CountryWithCount;
import org.quaravia.pfff.model.Factsheet;
import org.quaravia.pfff.model.FactsheetImage;
import org.quaravia.pfff.model.Factsheets;
import org.quaravia.pfff.service.APIService;

public class CountrySettingsActivity extends BaseActivity {

	/**
	 * Created once, in onResume, by configurePleaseWaitDialog, then shared by every action. Each
	 * action sets its own title, and some replies reset the title to please_wait.
	 */
	private ProgressDialog pleaseWaitDialog;

    private SpinnerAdapter spinnerAdapter;
    private ListView mListView;
    private CountryListAdapter adapter;

    /**
     * Assigned in configureStatusBarLayout during onResume, so it is null until the first
     * onResume; loadCountries and updateStatusBarLayout both depend on it.
     */
    private RelativeLayout statusCancelAllLayout;
    private TextView statusText;

    // API service //
	private Messenger service = null;
	/**
	 * Set from the return value of bindService and again by the connection callbacks. onStop
	 * unbinds only when it is true.
	 */
	private boolean bound = false;
	/**
	 * Passed as replyTo on every command so the service can answer into IncomingHandler. The
	 * handler is built when the activity is constructed and uses that thread's looper.
	 */
	private final Messenger messenger = new Messenger(new IncomingHandler(this));
	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
		                               IBinder boundService) {
			service = new Messenger(boundService);
			bound = true;
		}

		public void onServiceDisconnected(ComponentName className) {
			service = null;
			bound = false;
		}
	};


	/**
	 * A single receiver is registered three times, once per action. Each action is tested on its
	 * own, so a broadcast goes to the one matching handler.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(APIService.BROADCAST_GETFACTSHEETS_FINISHED)) {
				handleFactsheetsFinished(intent.getExtras());
			}
			if(intent.getAction().equals(APIService.BROADCAST_GETFACTSHEETS_ERROR)) {
				handleFactsheetsFailed(intent.getExtras());
			}
			if(intent.getAction().equals(APIService.BROADCAST_GETFACTSHEETS_IMAGE_PROGRESS)) {
				handleFactsheetImageProgress(intent.getExtras());
			}
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_country_settings);

        configureActionBar();
        configureListView();
        configureButtons();
    }

	@Override
	public void onPause() {
		super.onPause();

		// Matches the three registrations in onResume. Broadcasts sent while paused are missed,
		// but the next onResume rebuilds the list from DataHelper through loadCountries.
		unregisterReceiver(broadcastReceiver);
	}

    @Override
    public void onResume() {
        super.onResume();

	    // configuration
	    this.configurePleaseWaitDialog();
        // Must run before loadCountries, because it assigns statusCancelAllLayout, which
        // loadCountries hides and shows.
        this.configureStatusBarLayout();

        // load countries
        this.loadCountries();

        // register notifications
	    registerReceiver(broadcastReceiver, new IntentFilter(APIService.BROADCAST_GETFACTSHEETS_FINISHED));
	    registerReceiver(broadcastReceiver, new IntentFilter(APIService.BROADCAST_GETFACTSHEETS_ERROR));
	    registerReceiver(broadcastReceiver, new IntentFilter(APIService.BROADCAST_GETFACTSHEETS_IMAGE_PROGRESS));
    }

	@Override
	protected void onStart() {
		super.onStart();

		// If bindService returns false, bound stays false and onStop skips unbindService.
		bound = bindService(new Intent(this, APIService.class), connection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();

		if(bound) {
			unbindService(connection);
			bound = false;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem item = menu.findItem(R.id.action_country_settings_refresh_all);

		// Hide the refresh all menu item if there are no countries downloaded
		DataHelper dh = DataHelper.getInstance();
		ArrayList<CountryWithCount> countries = dh.getCountriesAndCounts();
		// The country list is read again from DataHelper every time the menu is prepared.
		// invalidateOptionsMenu in loadCountries triggers this read.
		item.setVisible(countries.size() > 0);

		return (true);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.country_settings, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case R.id.action_country_settings_update_countries:
			{
				// MSG_GETCOUNTRIES_FINISHED in IncomingHandler dismisses this dialog, resets its
				// title and reloads the list.
				pleaseWaitDialog.setTitle(getString(R.string.progress_spinner_updating_label));
				pleaseWaitDialog.show();
				sendAPIServiceMessage(messenger, APIService.COMMAND_GETCOUNTRIES, Bundle.EMPTY);

			}
	        break;

	        case R.id.action_country_settings_clear_cache:
            {
				new AlertDialog.Builder(this)
						.setTitle(R.string.clear_cache_alert_title)
						.setMessage(R.string.clearing_cache_alert_message)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								pleaseWaitDialog.setTitle(getString(R.string.progress_spinner_clear_cache_label));
								pleaseWaitDialog.show();

								Bundle data = new Bundle();
								// IncomingHandler wipes the database and the image caches only
								// when a MSG_CANCELALLDOWNLOADS_FINISHED reply carries cache_clear
								// set to true. The cancel-all button sends an empty bundle
								// instead.
								data.putBoolean("cache_clear", true);

								sendAPIServiceMessage(messenger, APIService.COMMAND_CANCELALLDOWNLOADS, data);
							}})
						.setNegativeButton(R.string.no, null).show();
            }
            break;

	        case R.id.action_country_settings_refresh_all:
			{

				// Check for valid connection

				if(!this.haveValidConnection()) {
					showToast(getString(R.string.network_connection_not_valid_notification), Toast.LENGTH_SHORT);
					// Leaves the switch without sending a command, so control still reaches
					// super.onOptionsItemSelected.
					break;
				}

				showToast(getString(R.string.updating), Toast.LENGTH_SHORT);

				// The rows are marked first, then the DataHelper flags. updateStatusBarLayout
				// reads its count from DataHelper, so it has to run after
				// setAllEnabledCountriesUpdatingStatus.
				this.adapter.setAllCheckedItemsToRefreshing();

				// Mark all enabled countries as updating

				DataHelper dh = DataHelper.getInstance(this);
				dh.setAllEnabledCountriesUpdatingStatus(true);
				this.updateStatusBarLayout();

				Bundle data = new Bundle();
				data.putBoolean("doUpdate", true);
				sendAPIServiceMessage(messenger, APIService.COMMAND_UPDATEALL, data);

				FlurryAgent.logEvent(Events.UPDATE_MANUAL);
			}
            break;

        }

        // Every case breaks out of the switch, so this method always returns the superclass
        // result, including for the items handled above.
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Marks the country as updating in DataHelper before sending the command, so the status bar
	 * already counts it. With no valid connection nothing is sent, and loadCountries rebuilds the
	 * rows from the stored flags.
	 */
	public void scheduleCountryPackUpdate(String countryCode) {

		if(this.haveValidConnection()) {
			DataHelper dh = DataHelper.getInstance(getApplicationContext());
			dh.setCountryUpdatingStatus(countryCode, true);
			this.updateStatusBarLayout();

			Bundle data = new Bundle();
			data.putString("countryCode", countryCode);
			data.putBoolean("checkLastModified", true);
			sendAPIServiceMessage(messenger, APIService.COMMAND_GETFACTSHEETS, data);
		} else {
			showToast(getString(R.string.network_connection_not_valid_notification), Toast.LENGTH_SHORT);
			this.loadCountries();
		}


	}


	/**
	 * MSG_CANCELDOWNLOAD_FINISHED dismisses this dialog and recomputes the status bar. The title
	 * is not set here, so the dialog shows whatever title was set last.
	 */
	public void cancelCountryPackUpdate(String countryCode) {
		pleaseWaitDialog.show();
		Bundle data = new Bundle();
		data.putString("countryCode", countryCode);
		data.putBoolean("checkLastModified", true);
		sendAPIServiceMessage(messenger, APIService.COMMAND_CANCELDOWNLOAD, data);
	}



	/**
	 * The image URLs come from the stored factsheets, so the cache loop has to run before
	 * clearFactsheetsForCountry deletes them. Each URL is the base URL and the filename joined
	 * directly, with no separator added.
	 */
	public void disableCountryPack(String countryCode, boolean removeLanguageSettings) {
		DataHelper dh = DataHelper.getInstance();
		ImageLoader imageLoader = ImageLoader.getInstance();

		// Clear all cached images associated with this country
        Factsheets factsheets = dh.getFactsheetsForCountry(countryCode);
		String baseImageURL = factsheets.factsheetImageBaseURL;
		for(Factsheet factsheet: factsheets.factsheets) {
            for(FactsheetImage image : factsheet.getAllImages()) {

                String fullURL = baseImageURL + image.filename;

                // Clear memory cache
                MemoryCacheUtils.removeFromCache(fullURL, imageLoader.getMemoryCache());

				// Clear disk cache
                DiskCacheUtils.removeFromCache(fullURL, imageLoader.getDiskCache());

            }
        }


		// Disable the country pack
		this.toggleCountry(countryCode, false);
		// toggleBrowsable also logs a COUNTRY_PACK_DISABLE event, so a removal logs that event as
		// well as COUNTRY_PACK_REMOVE below.
		this.toggleBrowsable(countryCode, false);
		this.toggleUpdating(countryCode, false);

        dh.clearFactsheetsForCountry(countryCode, removeLanguageSettings);

        dh.resetCountryEntry(countryCode);

		Map<String, String> eventParams = new HashMap<>();
		eventParams.put("CountryCode", countryCode);
		FlurryAgent.logEvent(Events.COUNTRY_PACK_REMOVE, eventParams);

		// Update list display
		CountryWithCount country = dh.getCountryByCodeWithFactsheetCount(countryCode);
		// The row is refreshed from the entry read after resetCountryEntry, so it shows the reset
		// state.
		this.adapter.resetItem(countryCode, country);


    }



	private void toggleCountry(String countryCode, boolean enabled) {
		DataHelper dh = DataHelper.getInstance();
		dh.setCountryEnabledStatus(countryCode, enabled);
	}

	private void toggleUpdating(String countryCode, boolean updating) {
		DataHelper dh = DataHelper.getInstance();
		dh.setCountryUpdatingStatus(countryCode, updating);
	}

    /**
     * Logs an event on every call. handleFactsheetsFinished calls it, so each completed download
     * logs COUNTRY_PACK_ENABLE again.
     */
    public void toggleBrowsable(String countryCode, boolean browsable) {
        DataHelper dh = DataHelper.getInstance();
        dh.setCountryBrowsableStatus(countryCode, browsable);

		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("CountryCode", countryCode);
        FlurryAgent.logEvent(browsable ? Events.COUNTRY_PACK_ENABLE : Events.COUNTRY_PACK_DISABLE, eventParams);
    }



	/**
	 * The status bar is hidden first and shown again only when the list is non-empty and at least
	 * one country is updating. With an empty list the adapter keeps its old items and the menu is
	 * not invalidated.
	 */
	private void loadCountries() {
		DataHelper dh = DataHelper.getInstance(this);

		this.statusCancelAllLayout.setVisibility(View.GONE);

		ArrayList<CountryWithCount> countries = dh.getCountriesAndCounts();
		if(countries.size() == 0) {
			showNoCountriesText(true);
		} else {
			showNoCountriesText(false);
			this.adapter.updateCountries(countries);

			// Show the status bar if any country packs are updating
			if(dh.getUpdatingCountriesCount() > 0) {
				this.statusCancelAllLayout.setVisibility(View.VISIBLE);
			}

			// Makes onPrepareOptionsMenu run again, so the refresh-all item follows the new
			// country count.
			invalidateOptionsMenu();
		}
	}

	public CountryWithCount getCountryByCodeWithFactsheetCount(String code) {
		DataHelper dh = DataHelper.getInstance();
		return dh.getCountryByCodeWithFactsheetCount(code);
	}

	// Init methods

    private void configureActionBar() {

        // The spinner entries come from a string array. The text of the selected entry is passed
        // to the adapter's filter as the filter string.
        this.spinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.settings_country_list_filter, R.layout.spinner_dropdown_item);

		Toolbar toolbar = findViewById(R.id.settingsToolbar);
        final Spinner countryFilterSpinner = findViewById(R.id.settingsToolbarSpinner);

        setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
        // The spinner is wired only when a support action bar exists. Otherwise it gets no adapter
        // and no listener.
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false); //removes the title

        	countryFilterSpinner.setAdapter(spinnerAdapter);
	        countryFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		        @Override
		        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			        adapter.getFilter().filter(spinnerAdapter.getItem(position).toString());
		        }

		        @Override
		        public void onNothingSelected(AdapterView<?> parent) {
		        }
	        });
        }
    }

    private void configureListView() {
        adapter = new CountryListAdapter(this);
        mListView = findViewById(R.id.countrySettingsListView);
        mListView.setAdapter(this.adapter);
        // noCountryResultsLayout appears when the adapter has no items, for example when a filter
        // matches nothing. showNoCountriesText switches noCountriesLayout separately.
        mListView.setEmptyView(findViewById(R.id.noCountryResultsLayout));
    }

	private void configureButtons() {

		Button button = findViewById(R.id.updateCountriesButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pleaseWaitDialog.setTitle(getString(R.string.progress_spinner_updating_label));
				pleaseWaitDialog.show();
				sendAPIServiceMessage(messenger, APIService.COMMAND_GETCOUNTRIES, Bundle.EMPTY);
			}

		});

		CheckBox automaticUpdating = findViewById(R.id.automaticUpdating);
		automaticUpdating.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean checked = ((CheckBox) v).isChecked();

				// Store the automatic updating preference
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = prefs.edit();
				// Uses the same key, automatic_updating, that is read below with a default of
				// false. apply writes the change in the background.
				editor.putBoolean("automatic_updating", checked);			
				editor.apply();						
			}
		});

		boolean automaticUpdate = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("automatic_updating", false);
		// Runs after the click listener is attached, but setChecked does not fire an
		// OnClickListener, so no preference is written here.
		automaticUpdating.setChecked(automaticUpdate);

		Button cancelAllButton = findViewById(R.id.status_cancel_all_button);
		cancelAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pleaseWaitDialog.show();
				sendAPIServiceMessage(messenger, APIService.COMMAND_CANCELALLDOWNLOADS, Bundle.EMPTY);

				// hide the status bar instantly
                statusCancelAllLayout.setVisibility(View.GONE);

			}
		});
	}


	private void configureStatusBarLayout() {
        statusCancelAllLayout = findViewById(R.id.status_cancel_all_layout);
        statusText = findViewById(R.id.status_text);

		// Show counts if any updating
		this.updateStatusBarLayout();
	}

	/**
	 * For example, with 3 countries updating, the bar is shown with 3 formatted into
	 * number_of_queued_packs_label. With 0 it is hidden.
	 */
	private void updateStatusBarLayout() {

		DataHelper dh = DataHelper.getInstance(this);
		int updatingCountries = dh.getUpdatingCountriesCount();

		if(updatingCountries > 0) {
			this.statusCancelAllLayout.setVisibility(View.VISIBLE);
			statusText.setText(getString(R.string.number_of_queued_packs_label, updatingCountries));
		} else {
			this.statusCancelAllLayout.setVisibility(View.GONE);
		}

	}

	private void showNoCountriesText(boolean show) {
		this.findViewById(R.id.noCountriesLayout).setVisibility(show ? View.VISIBLE : View.GONE);
		this.findViewById(R.id.countrySettingsListView).setVisibility(show ? View.GONE : View.VISIBLE);
	}


	/**
	 * The bundle goes in as the message data and replyTo as the reply target. With no connected
	 * service the command is dropped and nothing is reported.
	 */
	private void sendAPIServiceMessage(Messenger replyTo, int messageID, Bundle data) {
		if(service == null) {
			return;
		}
		Message msg = Message.obtain(null, messageID);
		msg.setData(data);
		msg.replyTo = replyTo;
		try {
			service.send(msg);
		} catch (RemoteException e)
		{
		}
	}


	/**
	 * Static and holding only a weak reference, so pending messages do not keep a finished
	 * activity alive. Every branch checks for null before touching the activity, except the
	 * cache_clear test, which reads only the message data.
	 */
	static class IncomingHandler extends Handler {

		private final WeakReference<CountrySettingsActivity> mActivity;

		IncomingHandler(CountrySettingsActivity activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			final CountrySettingsActivity activity =  mActivity.get();

			Bundle data = msg.getData();

			switch (msg.what) {
				case APIService.MSG_GETCOUNTRIES_FINISHED:
					if(activity != null) {
						activity.pleaseWaitDialog.dismiss();
						activity.pleaseWaitDialog.setTitle(activity.getString(R.string.please_wait));
						activity.loadCountries();
					}
					break;
				case APIService.MSG_GETCOUNTRIES_ERROR:
				case APIService.MSG_GETCOUNTRYLASTMODIFIED_ERROR:

					if(activity != null)  {
						activity.showToast(data.getString("lastError"), Toast.LENGTH_SHORT);
					}
					break;
				case APIService.MSG_GETFACTSHEETS_FINISHED:
					if(activity != null) {
						activity.handleFactsheetsFinished(data);
					}

					break;
				case APIService.MSG_GETFACTSHEETS_ERROR:
					if(activity != null) {
						activity.showToast(data.getString("lastError"), Toast.LENGTH_SHORT);

						if (data.containsKey("countryCode")) {
							activity.handleFactsheetsFailed(data);
						}
					}
					break;
				case APIService.MSG_GETFACTSHEETS_IMAGE_PROGRESS:
					if(activity != null) {
						activity.handleFactsheetImageProgress(data);
					}
					break;
				case APIService.MSG_CANCELALLDOWNLOADS_FINISHED:

					// wipeAll and the disk cache clear run on a new thread so the main thread is
					// not blocked. The UI refresh is posted back to this handler's thread.
					if(data.getBoolean("cache_clear")) {
						// Clear the DataHelper and cache on a separate thread

						Thread wipeManager = new Thread(new Runnable()
						{
							public void run()
							{
                                // Clear db
                                DataHelper dh = DataHelper.getInstance();
                                dh.wipeAll();

								// Clear image cache
								ImageLoader imageLoader = ImageLoader.getInstance();
								imageLoader.clearDiskCache();
								imageLoader.clearMemoryCache();

								// The activity checked here was captured when the message arrived.
								// Only the weak reference's value at that moment matters, not
								// whether the activity still exists later.
								IncomingHandler.this.post(new Runnable() {
									@Override
									public void run() {
										if(activity != null) {
											activity.adapter.clear();
											activity.pleaseWaitDialog.dismiss();
											activity.loadCountries();
										}
									}
								});
							}
						});

						wipeManager.start();

					} else if(activity != null) {
						// Guarded because the dialog is created only in onResume.
						if(activity.pleaseWaitDialog != null)
							activity.pleaseWaitDialog.dismiss();
						if(activity.pleaseWaitDialog != null)
							activity.pleaseWaitDialog.setTitle(activity.getString(R.string.please_wait));

						activity.loadCountries();
					}

					break;
				case APIService.MSG_CANCELDOWNLOAD_FINISHED:

					if(activity != null) {
						if(activity.pleaseWaitDialog != null)
							activity.pleaseWaitDialog.dismiss();

						activity.updateStatusBarLayout();
					}
					break;

				default:
					super.handleMessage(msg);
			}
		}
	}


	/**
	 * Marks the pack as enabled and browsable, then rebuilds its row from DataHelper and recounts
	 * the updating packs for the status bar.
	 */
	private void handleFactsheetsFinished(Bundle data) {
		String countryCode = data.getString("countryCode");

		this.toggleCountry(countryCode, true);
		this.toggleBrowsable(countryCode, true);

		final CountryWithCount country = this.getCountryByCodeWithFactsheetCount(countryCode);
		adapter.resetItem(countryCode, country);

		this.updateStatusBarLayout();
	}

	/**
	 * Does not clear the updating flag itself. The row and the status bar show whatever DataHelper
	 * holds when this runs.
	 */
	private void handleFactsheetsFailed(Bundle data) {
		String countryCode = data.getString("countryCode");

		final CountryWithCount country = this.getCountryByCodeWithFactsheetCount(countryCode);
		adapter.resetItem(countryCode, country);

        showToast(getString(R.string.factsheet_download_failed_for), Toast.LENGTH_LONG);

		this.updateStatusBarLayout();
	}

	private void handleFactsheetImageProgress(Bundle data) {

		CountryWithCount country = this.getCountryByCodeWithFactsheetCount(data.getString("countryCode"));
		// Progress is kept only on this freshly read object and is not stored in DataHelper. For
		// example, image 4 of 20 sets currentImageIndex to 4 and imageCount to 20.
		country.currentImageIndex = data.getInt("currentImageIndex");
		country.imageCount = data.getInt("imageCount");

		// Partially reset the list view item - look up the position and send it in.

		int position = this.adapter.getPositionForCountryCode(country.getCountry().iso2);
		// A position of -1 means the country is not in the adapter, for example when the current
		// filter hides it, so no row is redrawn.
		if(position > -1) {
			this.adapter.resetItem(position, country, false, false);

			// Update view progress display in list view

			int visiblePosition = mListView.getFirstVisiblePosition();
			// The child index counts from the first visible row. For example, position 12 with row
			// 10 first visible is child 2. For a row that is off screen, getChildAt returns null.
			View view = mListView.getChildAt(position - visiblePosition);
			this.adapter.getView(position, view, mListView);
		}
    }

	private void configurePleaseWaitDialog() {
		// onResume calls this every time, so the dialog is created only once and later calls
		// return early.
		if(this.pleaseWaitDialog != null) {
			return;
		}
		this.pleaseWaitDialog = new ProgressDialog(this);
		this.pleaseWaitDialog.setIndeterminate(true);
		this.pleaseWaitDialog.setMessage(getString(R.string.please_wait));
	}


}
