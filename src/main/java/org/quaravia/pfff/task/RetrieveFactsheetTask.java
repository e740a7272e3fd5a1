/*
 * Runs as one job-queue job per country, and onRun picks one of three outcomes from the two flags
 * set before queueing, then sends that outcome as a broadcast. With checkLastModified, it first
 * asks hasChanged, which compares the server's headers with the stored Country, and an unchanged
 * pack ends as finished. Otherwise doUpdate decides between announcing that an update is needed
 * and calling download. download replaces the stored factsheets and then calls cacheImages, which
 * walks every image while watching for cancellation. The country's updating flag in DataHelper is
 * cleared however the run ends.
 */
package org.quaravia.pfff.task;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.quaravia.pfff.R;
import org.quaravia.pfff.analytics.Events;
import org.quaravia.pfff.api.PFFFAPI;
import org.quaravia.pfff.data.DataHelper;
import org.quaravia.pfff.exception.ContentMD5HeaderIsUnavailableException;
import org.quaravia.pfff.exception.LastModifiedUnavailableException;
import org.quaravia.pfff.model.Country;
import org.quaravia.pfff.model.Factsheet;
import org.quaravia.pfff.model.FactsheetImage;
import org.quaravia.pfff.model.Factsheets;
import org.quaravia.pfff.service.APIService;

/**
 * Checks one country pack against the API and, when asked to update, downloads its factsheets
 * and caches their images. The outcome goes out as an APIService broadcast carrying the
 * country code.
 */
public class RetrieveFactsheetTask extends Job {
    private static final int PRIORITY = 1;

    private final String countryCode;
    /**
     * Both flags start false, so with neither set onRun reports NEEDS_UPDATE without asking the
     * server. The setters return this so they can be chained before queueing.
     */
    private boolean checkLastModified = false;
    private boolean doUpdate = false;

    public RetrieveFactsheetTask(String countryCode) {
        // Tagged with the country code and the shared download tag, so APIService can cancel one
        // country's jobs or all of them.
        super(new Params(PRIORITY).addTags(countryCode, APIService.JOB_FACTSHEET_DOWNLOAD));
        this.countryCode = countryCode;
    }

    public RetrieveFactsheetTask setCheckLastModified(boolean checkLastModified) {
        this.checkLastModified = checkLastModified;
        return this;
    }

    public RetrieveFactsheetTask setDoUpdate(boolean doUpdate) {
        this.doUpdate = doUpdate;
        return this;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        Context context = getApplicationContext();
        DataHelper dh = DataHelper.getInstance(context);
        PFFFAPI api = new PFFFAPI(context);
        Intent result = null;

        try {
            // When checkLastModified is set, the Country must already be stored, because
            // hasChanged reads its fields.
            if (checkLastModified && !hasChanged(api, dh.getCountryByCode(countryCode))) {
                result = new Intent(APIService.BROADCAST_GETFACTSHEETS_FINISHED);
            } else if (!doUpdate) {
                result = new Intent(APIService.BROADCAST_GETFACTSHEETS_NEEDS_UPDATE);
            } else {
                result = download(context, dh, api);
            }
        } finally {
            // The flag is cleared before the outcome is told, so listeners read the final state.
            dh.setCountryUpdatingStatus(countryCode, false);
            // result stays null when download was cancelled or a step threw, so neither case sends
            // a broadcast.
            if (result != null) {
                result.putExtra("countryCode", countryCode);
                context.sendBroadcast(result);
            }
        }
    }

    @Override
    protected void onCancel() {
    }

    /**
     * A run that throws is not retried, so any failure ends with the updating flag cleared and no
     * outcome broadcast.
     */
    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }

    /**
     * A pack has changed when the server's Last-Modified or Content-MD5 differs from the stored
     * one; a missing header counts as a change.
     */
    private boolean hasChanged(PFFFAPI api, Country country) {
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("CountryCode", countryCode);

        // Both checks always run rather than stopping at the first change, so each differing
        // header gets its own analytics event.
        boolean lastModifiedChanged;
        try {
            lastModifiedChanged = lastModifiedChanged(api, country);
        } catch (LastModifiedUnavailableException e) {
            lastModifiedChanged = true;
        }
        if (lastModifiedChanged) {
            FlurryAgent.logEvent(Events.DEBUG_LAST_MODIFIED_CHANGE, eventParams);
        }

        boolean md5Changed;
        try {
            md5Changed = md5Changed(api, country);
        } catch (ContentMD5HeaderIsUnavailableException e) {
            md5Changed = true;
        }
        if (md5Changed) {
            FlurryAgent.logEvent(Events.DEBUG_MD5_CHANGE, eventParams);
        }

        return lastModifiedChanged || md5Changed;
    }

    private boolean lastModifiedChanged(PFFFAPI api, Country country) throws LastModifiedUnavailableException {
        Date lastModified = api.getLastModifiedDateOfCountry(countryCode);
        if (lastModified == null) {
            throw new LastModifiedUnavailableException();
        }
        // The server date is compared in milliseconds with the value download stored. A pack whose
        // date could not be parsed was stored as 0, so it counts as changed on every check.
        return lastModified.getTime() != country.lastUpdated;
    }

    private boolean md5Changed(PFFFAPI api, Country country) throws ContentMD5HeaderIsUnavailableException {
        String contentMD5 = api.getLastMD5HashOfCountry(countryCode);
        if (contentMD5 == null) {
            throw new ContentMD5HeaderIsUnavailableException();
        }
        // A stored hash of null never equals a header value, so such a pack counts as changed.
        return !contentMD5.equals(country.lastMD5Hash);
    }

    /**
     * Replaces the stored pack with the server's and caches its images; returns the broadcast to
     * send, or null when cancelled.
     */
    private Intent download(Context context, DataHelper dh, PFFFAPI api) {
        Factsheets factsheets;
        String lastError = null;
        try {
            factsheets = api.getFactsheets(countryCode);
        } catch (IOException e) {
            factsheets = null;
            lastError = String.format(context.getString(R.string.error_api_io_error), e.getMessage());
        }

        // A null result without an exception falls back to the API's own last error text.
        if (factsheets == null) {
            Intent error = new Intent(APIService.BROADCAST_GETFACTSHEETS_ERROR);
            error.putExtra("lastError", lastError != null ? lastError : api.getLastError());
            return error;
        }

        // The old factsheets are cleared before the new set is added, so the stored pack holds
        // only the server's current list.
        dh.clearFactsheetsForCountry(countryCode, false);
        dh.addFactsheetCollection(countryCode, factsheets, parseLastModified(context, factsheets.lastModified));

        return cacheImages(context, dh.getCountryByCode(countryCode), factsheets)
                ? new Intent(APIService.BROADCAST_GETFACTSHEETS_FINISHED) : null;
    }

    /**
     * Returns 0 when the pack has no Last-Modified text or the text does not match the format
     * resource. The US locale keeps month and day names parsing the same on any device.
     */
    private long parseLastModified(Context context, String lastModified) {
        if (lastModified == null) {
            return 0;
        }
        try {
            return new SimpleDateFormat(context.getString(R.string.api_last_modified_date_format), Locale.US)
                    .parse(lastModified).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Loads every image of the pack into ImageLoader's disk cache, telling the progress by
     * broadcast and in a notification whose id is the country's id. Returns false once cancelled.
     */
    private boolean cacheImages(Context context, Country country, Factsheets factsheets) {
        List<String> imageURIs = new ArrayList<>();
        for (Factsheet factsheet : factsheets.factsheets) {
            if (factsheet.getAllImages() != null) {
                for (FactsheetImage image : factsheet.getAllImages()) {
                    // The base URL and file name are joined exactly as they are, so the base must
                    // end with its separator; a factsheet with no images adds nothing.
                    imageURIs.add(factsheets.factsheetImageBaseURL + image.filename);
                }
            }
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
                .setContentTitle(country.name)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true);
        String progressFormat = context.getString(R.string.images_downloaded_progress);
        ImageLoader imageLoader = ImageLoader.getInstance();

        try {
            for (int i = 0; i < imageURIs.size(); i++) {
                // Cancellation is checked before each image, since loadImageSync blocks until that
                // image is cached.
                if (isCancelled()) {
                    return false;
                }

                Intent progress = new Intent(APIService.BROADCAST_GETFACTSHEETS_IMAGE_PROGRESS);
                progress.putExtra("countryCode", countryCode);
                // The broadcast carries the zero-based index while the notification counts from
                // one: with three images, the first step sends index 0 and shows 1 of 3.
                progress.putExtra("currentImageIndex", i);
                progress.putExtra("imageCount", imageURIs.size());
                context.sendBroadcast(progress);

                notification.setContentText(String.format(progressFormat, i + 1, imageURIs.size()))
                        .setProgress(imageURIs.size(), i + 1, false);
                nm.notify(country.id, notification.build());

                imageLoader.loadImageSync(imageURIs.get(i));
            }
        } finally {
            // The ongoing notification is removed whether the loop finishes, is cancelled or
            // throws; with no images, none was posted.
            nm.cancel(country.id);
        }

        // Cancellation is checked again because a cancel during the last image would not be seen
        // by the loop; an empty pack returns true.
        return !isCancelled();
    }
}
