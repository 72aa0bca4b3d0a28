// Stand-in for the AMap search SDK (its work is on AMap's cloud, which can't be had here): records
// the privacy calls; the searches refuse to be built until both were made.
package com.amap.api.services.core;

import android.content.Context;

public class ServiceSettings {
    private static boolean privacyShown;
    private static boolean privacyAgreed;

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyShown = isContains && isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }

    public static void checkPrivacy() throws AMapException {
        if (!privacyShown || !privacyAgreed) throw new AMapException(AMapException.AMAP_CLIENT_PRIVACY_ERROR);
    }
}
