/*
 * Decides whether the device's active network is good enough to use. isValidConnection takes the
 * active network from the connectivity service and passes its type and subtype to getGoodOrBad.
 * getGoodOrBad rates Wi-Fi as good, rates four faster mobile subtypes as good, and rates
 * everything else as bad.
 */
package org.quaravia.pfff;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Check the internet connection is okay for our purposes.
 */

public class NetworkChecker {

    private static int CONNECTION_GOOD = 1;
    private static int CONNECTION_BAD = 2;

    public static boolean isValidConnection(Context ctx) {

        boolean retval = false;
        ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // When there is no active network, getActiveNetworkInfo returns null; that case and an
        // unavailable network both leave the result false.
        if (networkInfo != null && networkInfo.isAvailable()) {
            if (getGoodOrBad(networkInfo.getType(),networkInfo.getSubtype()) == CONNECTION_GOOD) {
                retval = true;
            }
        }

        return retval;

    }

    private static int getGoodOrBad(int networkType, int networkSubType) {

        // Bad is the default, so any network type or mobile subtype not listed below counts as not
        // usable.
        int retval = CONNECTION_BAD;

        //TODO: add better matching for connection speed, eg., what's good and what's not?

        switch (networkType) {

            case ConnectivityManager.TYPE_MOBILE:
                // Only the faster mobile networks count as good
                switch (networkSubType) {
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        retval = CONNECTION_GOOD;
                        break;
                    default:
                        retval = CONNECTION_BAD;
                }
                break;

            case ConnectivityManager.TYPE_WIFI:
                retval = CONNECTION_GOOD;
                break;

            default:
                retval = CONNECTION_BAD;

        }

        return retval;
    }

}
