// Stand-in for the AppBrain ad SDK's entry class: init does nothing, and getAds() gives the
// AdService, whose offer wall only shows a "No offers" toast.
package com.appbrain;

import android.content.Context;

public class AppBrain {

    public static void init(Context context) {
    }

    public static AdService getAds() {
        return new AdService();
    }
}
