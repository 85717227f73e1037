// Stand-in for Google Analytics v4: a tracker that sends nothing.
package com.google.android.gms.analytics;

public class Tracker {

    public boolean isInitialized() {
        return true;
    }
}
