/*
 * Backs the country settings list, where each row shows a country with controls to download its
 * pack, cancel a running download, refresh, delete, choose languages and mark the country
 * browsable. allItems holds every country and filteredItems holds the rows shown; SpinnerFilter
 * rebuilds filteredItems from allItems for a chosen category. Row controls call back into the
 * owning CountrySettingsActivity to schedule, cancel or disable packs, and fresh data comes back
 * through updateCountries or resetItem. itemsRefreshing maps each country code to whether its
 * refresh icon should keep spinning, and updateCountries keeps existing entries, so an animation
 * survives a list update.
 */
package org.quaravia.pfff.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quaravia.pfff.R;
import org.quaravia.pfff.activity.CountrySettingsActivity;
import org.quaravia.pfff.analytics.Events;
import org.quaravia.pfff.data.DataHelper;
import org.quaravia.pfff.data.LanguageHelper;
import org.quaravia.pfff.model.CountryWithCount;
import org.quaravia.pfff.widget.DownloadButton;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryListAdapter extends BaseAdapter {

    private CountrySettingsActivity context;
    private LayoutInflater inflater;
    private List<CountryWithCount> allItems = new ArrayList<>();
    /**
     * Created lazily by getFilter; the click handlers read filter.currentFilter to apply the last
     * category again after a change.
     */
    private SpinnerFilter filter;

    /**
     * Keyed by ISO2 code. getView unboxes the value, so every shown country needs an entry, which
     * updateCountries adds as false.
     */
    private HashMap<String, Boolean> itemsRefreshing;

    private List<CountryWithCount> filteredItems = new ArrayList<>();

    public CountryListAdapter(CountrySettingsActivity context) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.itemsRefreshing = new HashMap<>();
    }

    /**
     * Both fields point to the same list object until a filter publishes a new one.
     */
    public void updateCountries(List<CountryWithCount> countries) {
        this.allItems = countries;
        this.filteredItems = countries;

        for (CountryWithCount countryWithCount : this.allItems) {
            String countryCode = countryWithCount.getCountry().iso2;
            // Existing flags are kept, so a country that is already refreshing keeps spinning
            // after the list is replaced.
            if (!this.itemsRefreshing.containsKey(countryCode)) {
                this.itemsRefreshing.put(countryCode, false);
            }
        }

        notifyDataSetChanged();
    }

    public void clear() {
        this.allItems.clear();
        this.filteredItems.clear();
        // All refresh flags are dropped too, so countries supplied later start out as not
        // refreshing.
        this.itemsRefreshing.clear();

        this.notifyDataSetChanged();
    }
    
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Position indexes filteredItems, the list that getCount reports.
        final CountryWithCount viewCountry = this.getItemByPosition(position);
        final String viewCountryCode = viewCountry.getCountry().iso2;

        final ViewHolder holder;
        
        // A final copy of the holder for the listeners below, which outlive this call and act on
        // this row's views.
        final ViewHolder capturedHolder;

        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_country_row, parent, false);
            // Each new row gets its own yes/no adapter for the browsable spinner; recycled rows
            // keep the one they already have.
            final ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this.context, R.array.yesNo, R.layout.spinner_dropdown_item_small);

            holder = new ViewHolder();
            holder.downloadPack = convertView.findViewById(R.id.country_download_pack);
            holder.countryBrowsableContainer = convertView.findViewById(R.id.countryBrowsableContainer);
            holder.countryBrowsable = convertView.findViewById(R.id.country_browsable);
            holder.countryName = convertView.findViewById(R.id.country_entry);
            holder.factsheetCount = convertView.findViewById(R.id.country_factsheet_count);

            holder.downloadInProgressLayout = convertView.findViewById(R.id.download_in_progress_layout);
            holder.downloadItemCount = convertView.findViewById(R.id.download_item_count);
            holder.downloadProgress = convertView.findViewById(R.id.download_progress_bar);
            holder.downloadSubtitle = convertView.findViewById(R.id.download_subtitle);
            holder.cancelDownloadButton = convertView.findViewById(R.id.cancel_download);

            holder.refreshImageLayout = convertView.findViewById(R.id.country_refresh);
            holder.refreshImage = convertView.findViewById(R.id.country_refresh_image);
            holder.countryDelete = convertView.findViewById(R.id.country_delete);
            holder.countrySelectLanguages = convertView.findViewById(R.id.country_select_languages);

            holder.countryBrowsable.setAdapter(spinnerAdapter);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Reset some stuff
        holder.downloadInProgressLayout.setVisibility(View.GONE);
        holder.refreshImage.clearAnimation();

        capturedHolder = holder;

        // Country codes are stored in view tags, so each listener reads the code of the row the
        // view is bound to at click time.
        holder.refreshImageLayout.setTag(viewCountryCode);
        holder.refreshImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag set next makes getView restart the animation if the row is rebound
                // before the update finishes; resetItem clears it.
                CountryListAdapter.this.animateAndUpdate(capturedHolder.refreshImage, capturedHolder);
                String countryCode = (String)view.getTag();
                CountryListAdapter.this.itemsRefreshing.put(countryCode, true);
                CountryListAdapter.this.context.scheduleCountryPackUpdate(countryCode);

                // Each row action logs an analytics event tagged with the country code.
                Map<String, String> eventParams = new HashMap<>();
                eventParams.put("CountryCode", countryCode);
                FlurryAgent.logEvent(Events.UPDATE_MANUAL, eventParams);
            }
        });

        holder.downloadPack.setTag(viewCountryCode);
        holder.downloadPack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String countryCode = (String)view.getTag();
                view.setEnabled(false);
                ((DownloadButton)view).setMainText(context.getString(R.string.settings_country_downloading));
                // Marks the model object as updating, so a rebind shows the progress panel in
                // place of the download button.
                CountryListAdapter.this.setCountryUpdating(viewCountry, true);
                CountryListAdapter.this.context.scheduleCountryPackUpdate(countryCode);

                Map<String, String> eventParams = new HashMap<>();
                eventParams.put("CountryCode", countryCode);
                FlurryAgent.logEvent(Events.COUNTRY_PACK_INSTALL, eventParams);
            }
        });

        holder.cancelDownloadButton.setTag(viewCountryCode);
        holder.cancelDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String countryCode = (String) view.getTag();

                CountryListAdapter.this.context.cancelCountryPackUpdate(countryCode);
                CountryListAdapter.this.setCountryUpdating(viewCountry, false);
                // The panel is swapped back here directly, in addition to the rebind triggered by
                // setCountryUpdating.
                capturedHolder.downloadInProgressLayout.setVisibility(View.GONE);
                capturedHolder.downloadPack.setVisibility(View.VISIBLE);

                Map<String, String> eventParams = new HashMap<>();
                eventParams.put("CountryCode", countryCode);
                FlurryAgent.logEvent(Events.COUNTRY_PACK_CANCEL_DOWNLOAD, eventParams);
            }
        });

        holder.countryDelete.setTag(viewCountryCode);
        holder.countryDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String countryCode = (String)view.getTag();

                new AlertDialog.Builder(CountryListAdapter.this.context)
                    .setTitle(R.string.delete_pack_alert_title)
                    .setMessage(R.string.delete_pack_alert_message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            CountryListAdapter.this.context.disableCountryPack(countryCode, true);
                            // Running the current category again rebuilds filteredItems from
                            // allItems after the pack change.
                            CountryListAdapter.this.getFilter().filter(CountryListAdapter.this.filter.currentFilter);
                        }
                    }).setNegativeButton(R.string.no, null).show();
            }
        });

        holder.countrySelectLanguages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final DataHelper dataHelper = DataHelper.getInstance();

                final ArrayList<JSONObject> languages = dataHelper.getLanguagesForCountry(viewCountryCode);

                // These arrays run parallel to languages: index i in each matches
                // languages.get(i), which the OK handler relies on.
                String[] availableLanguages = new String[languages.size()];
                final boolean[] selectedLanguages = new boolean[languages.size()];

                //Construct up a list of languages to select
                for (int i = 0; i < languages.size(); i++) {
                    JSONObject language = languages.get(i);
                    String name = "";
                    boolean enabled = false;

                
                    try {
                        // A JSON error leaves this entry with an empty name and unchecked, and the
                        // loop carries on.
                        name = LanguageHelper.getLanguageNameFromID(language.getInt("language_id"));

                        if (language.getInt("enabled") == 1) {
                            enabled = true;
                        } else {
                            enabled = false;
                        }
                    } catch (JSONException ex) {
                        Log.e("Plantwise", "Couldn't select a language", ex);
                    }

                    availableLanguages[i] = name;
                    selectedLanguages[i] = enabled;
                }
                    

                // Show the language multi-select
                new AlertDialog.Builder(CountryListAdapter.this.context)
                    .setTitle(R.string.settings_country_settings_select_languages)
                    .setMultiChoiceItems(availableLanguages, selectedLanguages, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            // Ticks are only recorded in the array; nothing is saved unless OK is
                            // pressed.
                            selectedLanguages[which] = isChecked;
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Save selected languages
                            for (int i = 0; i < languages.size(); i++) {
                                JSONObject language = languages.get(i);
                                try {
                                    // Writes 1 or 0 back into the same JSON objects that were
                                    // read, then hands the whole list to DataHelper.
                                    language.put("enabled", selectedLanguages[i] ? 1 : 0);
                                } catch (JSONException ex) {
                                    Log.e("Plantwise", "Couldn't mark language as enabled", ex);
                                }
                            }

                            dataHelper.setLanguagesForCountry(languages, viewCountryCode);
                            //Let the list reflect new data
                            CountryListAdapter.this.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            }
        });

        holder.countryBrowsable.setTag(viewCountryCode);
        holder.countryBrowsable.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The choice is read as the item's text and compared with the yes string to get
                // the boolean.
                String selection = capturedHolder.countryBrowsable.getItemAtPosition(position).toString();
                String countryCode = (String)adapterView.getTag();

                // The row is looked up by the code from the tag, not by the captured position,
                // because filtering can move it.
                CountryWithCount country = CountryListAdapter.this.getItemByPosition(CountryListAdapter.this.getPositionForCountryCode(countryCode));

                // setSelection during binding can fire this listener too; the equality check below
                // keeps that from writing back the value that was just shown.
                boolean browsable = selection.equals(CountryListAdapter.this.context.getString(R.string.yes));

                // Don't process update if nothing changed.
                if (country.getCountry().isBrowsable != browsable) {
                    CountryListAdapter.this.context.toggleBrowsable(countryCode, browsable);
                    CountryWithCount newCountry = CountryListAdapter.this.context.getCountryByCodeWithFactsheetCount(countryCode);
                    // resetItem replaces the entry in both lists and stops its refresh animation,
                    // then the filter runs again so an available-only view drops a country that is
                    // no longer browsable.
                    CountryListAdapter.this.resetItem(countryCode, newCountry);

                    CountryListAdapter.this.getFilter().filter(CountryListAdapter.this.filter.currentFilter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        boolean countryPackEnabled = viewCountry.getCountry().isEnabled;

        // Set visibility
        if (countryPackEnabled) {
            holder.downloadPack.setVisibility(View.GONE);
            holder.factsheetCount.setVisibility(View.VISIBLE);
            holder.refreshImageLayout.setVisibility(View.VISIBLE);
            holder.countryBrowsableContainer.setVisibility(View.VISIBLE);
            holder.countrySelectLanguages.setVisibility(View.VISIBLE);
            holder.countryDelete.setVisibility(View.VISIBLE);

            // The format string receives the filtered count first and the country's total second.
            int filteredCount = DataHelper.getInstance().getFilteredFactsheetCountForCountry(viewCountryCode);
            int count = viewCountry.getFactsheetCount();

            String factsheetFormat = this.context.getString(R.string.factsheets_count_format);
            holder.factsheetCount.setText(String.format(factsheetFormat, filteredCount, count));
        } else{
            holder.downloadPack.setVisibility(View.VISIBLE);
            holder.factsheetCount.setVisibility(View.GONE);
            holder.refreshImageLayout.setVisibility(View.GONE);
            holder.countryBrowsableContainer.setVisibility(View.GONE);
            holder.countrySelectLanguages.setVisibility(View.GONE);
            holder.countryDelete.setVisibility(View.GONE);
        }

        // Index 0 is selected for browsable and 1 otherwise, the same order onItemSelected reads.
        holder.countryBrowsable.setSelection(viewCountry.getCountry().isBrowsable ? 0 : 1);
        holder.countryName.setText(viewCountry.getCountry().name);

        boolean isUpdating = viewCountry.getCountry().isUpdating;

        // The label and enabled state follow isUpdating, so a row rebound during a download cannot
        // start a second one.
        holder.downloadPack.setMainText(this.context.getString(isUpdating ? R.string.settings_country_downloading : R.string.settings_country_download_this_pack));

        // Trigger the button to be disabled if the item is updating already
        holder.downloadPack.setEnabled(!isUpdating);

        // An updating row swaps the button for the progress panel that was reset to GONE above.
        if(isUpdating) {
            holder.downloadPack.setVisibility(View.GONE);
            holder.downloadInProgressLayout.setVisibility(View.VISIBLE);
        }

        // Without an image count only a status label shows; this branch also keeps the percentage
        // below from dividing by zero.
        if(viewCountry.imageCount == 0) {
            holder.downloadItemCount.setText(this.context.getString(R.string.factsheets_downloading_status_label));
            holder.downloadProgress.setVisibility(View.GONE);
            holder.downloadSubtitle.setVisibility(View.GONE);
        } else {
            String formatString = this.context.getString(R.string.images_downloaded_progress);

            holder.downloadItemCount.setText(String.format(formatString, viewCountry.currentImageIndex + 1, viewCountry.imageCount));
            // currentImageIndex is zero-based, so index 4 of 10 images shows "5 of 10" and 50
            // percent.
            int progress = Math.round((((float)viewCountry.currentImageIndex + 1) / ((float)viewCountry.imageCount)) * 100);

            holder.downloadProgress.setProgress(progress);
            holder.downloadProgress.setVisibility(View.VISIBLE);
            holder.downloadSubtitle.setVisibility(View.VISIBLE);
        }

        // Check if the item is already refreshing
        if (this.itemsRefreshing.get(viewCountryCode)) {
            // Restarts the spin cleared above while this country's refresh flag is still true;
            // animateAndUpdate also puts the updating text in place of the count.
            this.animateAndUpdate(holder.refreshImage, holder);
        }

        return convertView;
    }

    public int getCount() {
        // Counts only the rows that pass the current filter.
        return this.filteredItems.size();
    }

    public CountryWithCount getItem(int i) {
        // Positions index the filtered list, as getCount and getView do.
        return this.filteredItems.get(i);
    }

    /**
     * Ids are positions, so they change when filtering reorders the rows.
     */
    public long getItemId(int i) {
        return i;
    }

    /**
     * Only enabled countries among the shown rows are flagged; the rebind that follows starts
     * their spinners.
     */
    public void setAllCheckedItemsToRefreshing() {
        for (CountryWithCount item : this.filteredItems) {
            if (item.getCountry().isEnabled) {
                this.itemsRefreshing.put(item.getCountry().iso2, true);
            }
        }

        this.notifyDataSetChanged();
    }

    private void setCountryUpdating(CountryWithCount countryToUpdate, boolean isUpdating) {
        // The flag is set on the model object itself, and filteredItems entries come from
        // allItems, so both lists see it.
        countryToUpdate.getCountry().isUpdating = isUpdating;
        int position = this.getPositionForCountryCode(countryToUpdate.getCountry().iso2);
        this.filteredItems.set(position, countryToUpdate);
        this.notifyDataSetChanged();
    }

    /**
     * Replaces one entry by index in the chosen list; callers must pass an index into that same
     * list.
     */
    public void resetItem(int position, CountryWithCount country, boolean useAllItems, boolean notify) {
        if (useAllItems) {
            this.allItems.set(position, country);
        } else {
            this.filteredItems.set(position, country);
        }

        if (notify) {
            this.notifyDataSetChanged();
        }
    }

    private void resetItem(int position, CountryWithCount country, boolean useAllItems) {
        this.resetItem(position, country, useAllItems, true);
    }

    /**
     * Looks the country up by code separately in each list because its index can differ between
     * them; a list that lacks it is left unchanged.
     */
    public void resetItem(String countryCode, CountryWithCount newCountry) {
        // Set our refreshing flag to false, forcing the animation to stop.
        this.itemsRefreshing.put(countryCode, false);

        for (int i = 0; i < this.allItems.size(); i++) {
            CountryWithCount country = this.allItems.get(i);
            if (country.getCountry().iso2.equals(countryCode)) {
                this.resetItem(i, newCountry, true);
                break;
            }
        }

        for (int i = 0; i < this.filteredItems.size(); i++) {
            CountryWithCount country = this.filteredItems.get(i);
            if (country.getCountry().iso2.equals(countryCode)) {
                this.resetItem(i, newCountry, false);
                break;
            }
        }
    }

    public int getPositionForCountryCode(String countryCode) {
        // Searches only filteredItems, so the result indexes the same positions getView uses.
        for (int i = 0; i < this.filteredItems.size(); i++) {
            CountryWithCount country = this.filteredItems.get(i);

            if (country.getCountry().iso2.equals(countryCode)) {
                return i;
            }
        }

        // -1 means the code is not among the shown rows.
        return -1;
    }

    public Filter getFilter() {
        if (this.filter == null) {
            this.filter = new SpinnerFilter();
        }

        return this.filter;
    }

    private void animateAndUpdate(View view, ViewHolder holder) {
        Animation rotation = AnimationUtils.loadAnimation(this.context, R.anim.continuous_rotate);
        // Repeats until clearAnimation, which getView calls on every bind.
        rotation.setRepeatCount(Animation.INFINITE);
        view.startAnimation(rotation);

        // The count text is replaced while the icon spins; the next bind of an enabled country
        // writes the count again.
        holder.factsheetCount.setText(R.string.updating);
    }

    private static class ViewHolder {
        public ImageButton cancelDownloadButton;
        public DownloadButton downloadPack;
        public TextView countryName;
        public TextView factsheetCount;
        public LinearLayout countryBrowsableContainer;
        public Spinner countryBrowsable;
        public LinearLayout downloadInProgressLayout;
        public TextView downloadItemCount;
        public ProgressBar downloadProgress;
        public TextView downloadSubtitle;
        public LinearLayout refreshImageLayout;
        public ImageView refreshImage;
        public TextView countryDelete;
        public TextView countrySelectLanguages;
    }

    private CountryWithCount getItemByPosition(int position) {
        return this.filteredItems.get(position);
    }

    private class SpinnerFilter extends Filter {
        public CharSequence currentFilter;

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Recorded so later changes can run the same category again through
            // filter(currentFilter).
            this.currentFilter = charSequence;

            FilterResults results = new FilterResults();
            ArrayList<CountryWithCount> filtered = new ArrayList<>();

            // The category arrives as the spinner label text and is matched against two string
            // resources; any other label shows every country.
            if (charSequence.equals(context.getString(R.string.settings_country_list_filter_available))) {
                for (CountryWithCount entry : allItems) {
                    if (entry.getCountry().isBrowsable) {
                        filtered.add(entry);
                    }
                }

                results.values = filtered;
                results.count = filtered.size();
            } else if (charSequence.equals(context.getString(R.string.settings_country_list_filter_downloaded))) {
                for (CountryWithCount entry : allItems) {
                    if (entry.getCountry().isEnabled) {
                        filtered.add(entry);
                    }
                }

                results.values = filtered;
                results.count = filtered.size();
            } else {
                // This branch publishes allItems itself, so both fields then share one list.
                results.values = allItems;
                results.count = allItems.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Filter runs publishResults on the UI thread, so swapping the list and notifying here
            // stay in order with getView.
            filteredItems = (ArrayList<CountryWithCount>)filterResults.values;
            notifyDataSetChanged();
        }
    }
}
