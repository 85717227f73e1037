// Stand-in for Google Analytics v4: always ready, collects and sends nothing.
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public class GoogleAnalytics {

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public void setLocalDispatchPeriod(int seconds) {
    }

    public void enableAutoActivityReports(Application application) {
    }

    public boolean isInitialized() {
        return true;
    }

    // configResId is the tracker's XML configuration, unused here.
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
