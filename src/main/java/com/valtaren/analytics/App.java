// Stands for the maker's shared application accessor: the analytics tracker and the billing components.
package com.valtaren.analytics;

import com.google.android.gms.analytics.Tracker;
import com.valtaren.billing.BillingManager;

public interface App {

    Tracker getTracker();

    BillingManager getComponents();
}
