package org.quaravia.pfff;

import android.app.Application;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.quaravia.pfff.alarm.AlarmHandler;
import org.quaravia.pfff.data.DataHelper;

/**
 * Opens the database, sets up image caching and, outside tests, the daily update alarm.
 */
public class CABIApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        DataHelper.createInstance(this);

        // Images are cached in memory and on disk by default, so packs can be browsed offline.
        DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(imageOptions)
                .build());

        if (!isTesting()) {
            AlarmHandler.setUpdateAlarm(this);
        }
    }

    public boolean isTesting() {
        return false;
    }
}
