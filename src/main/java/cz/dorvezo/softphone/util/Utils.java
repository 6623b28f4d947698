package cz.dorvezo.softphone.util;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import cz.dorvezo.ali.AndroidUtil;

public class Utils {
    /**
     * @return whether Google Play services, which the map and fused location need, can be used.
     */
    public static boolean isGooglePlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AndroidUtil.getContext())
                == ConnectionResult.SUCCESS;
    }
}
