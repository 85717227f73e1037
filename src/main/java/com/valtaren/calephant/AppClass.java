/*
 * Holds the app-wide state that screens reach through the Application object: the event store, the
 * billing components, the analytics tracker and the account used for syncing. onCreate builds
 * these in order and then starts loadAccountToken. That method runs on a worker thread, finds the
 * account named by the sync_account preference, fetches its token and marks it for automatic sync.
 * scheduleSync and setSuppressed post syncTask on main-thread handlers, and syncTask asks for a
 * manual, expedited sync only if an account has been found by the time it runs.
 */
package com.valtaren.calephant;

import android.accounts.Account;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.valtaren.analytics.App;
import com.valtaren.billing.BillingManager;
import com.valtaren.util.ThemeColors;
import com.appbrain.AppBrain;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AppClass extends Application implements App {

    // The authority for the sync adapter's content provider
    public static final String AUTHORITY = "com.valtaren.calephant.provider";
    private String authToken = null;

    /**
     * Both handlers are built while the Application is constructed on the main thread, so their
     * tasks run there. Each is cleared with removeCallbacksAndMessages(null), so clearing one
     * handler's queue leaves the other's posted tasks in place.
     */
    Handler syncHandler = new Handler();
    Handler suppressHandler = new Handler();
    Runnable resetSuppressTask;
    Runnable syncTask;

    private boolean suppressed = false;
    private boolean restricted = false;
    BillingManager components;

    private EventRepository store;
    private SharedPreferences prefs;
    private android.accounts.AccountManager accountManager;
    private Account syncAccount;

    // The running application, for code that has no Context (the server address setting)
    public static AppClass instance;

    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    /**
     * Builds the tracker on first use, or again when the current one reports it is not
     * initialized, from the analytics instance set in onCreate. It is synchronized so concurrent
     * callers cannot each build one.
     */
    @Override
    public synchronized Tracker getTracker() {
        if (tracker==null || !tracker.isInitialized() ) {
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    /**
     * Every call first cancels all callbacks pending on suppressHandler. Lifting suppression posts
     * syncTask to run 20 s later. The flag always ends up equal to the argument.
     */
    public void setSuppressed(Boolean suppressed) {
        suppressHandler.removeCallbacksAndMessages(null);
        if (!suppressed) {
            suppressHandler.postDelayed(syncTask, 20000);
        }
        else {
            this.suppressed = true;
        }

        this.suppressed = suppressed;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    @Override
    public BillingManager getComponents() {
        return components;
    }

    public Boolean getSuppressed() {
        return suppressed;
    }

    public boolean getRestricted() {
        return restricted;
    }

    public EventRepository getStore() {
        return store;
    }

    /**
     * True only after loadAccountToken's worker thread has stored an account, and false again
     * after clearAccount, so an early caller can see false even when a matching account exists.
     */
    public Boolean hasAccount() {
        if (syncAccount==null) {
            return false;
        }
        else {
            return true;
        }
    }

    public String getAccountName() {
        String name = "";
        if (syncAccount!=null) {
            name = syncAccount.name;
        }
        else {
            name = getResources().getString(R.string.no_account);
        }

        return name;
    }

    public void clearAccount() {
        syncAccount = null;
    }

    /**
     * Runs on a new thread because AccountManagerFuture.getResult blocks and must not be called on
     * the main thread. It returns at once; the results appear later in syncAccount and authToken.
     */
    public void loadAccountToken() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    accountManager = android.accounts.AccountManager.get(AppClass.this);
                    String authTokenType = "Full access";
                    String accountName = prefs.getString("sync_account", "");
                    Account[] accounts = accountManager.getAccountsByType("com.valtaren.calephant");

                    if (accounts.length!=0) {
                        int selectedIndex = -1;
                        // There is no break, so with duplicate names the last match wins. With no
                        // match, selectedIndex stays -1 and syncAccount is left as it was.
                        for (int idx = 0; idx<accounts.length; idx++) {
                            if (accounts[idx].name.contentEquals(accountName)) {
                                selectedIndex = idx;
                            }
                        }
                        if (selectedIndex>-1) {
                            android.os.Bundle result;
                            // The resource flag picks between the older getAuthToken overload that
                            // takes notifyAuthFailure first and the newer one that takes an
                            // options bundle.
                            if (getResources().getBoolean(R.bool.is_pre_api_14)) {
                                result = accountManager.getAuthToken(accounts[selectedIndex], authTokenType, true, null, null).getResult();
                            }
                            else {
                                result = accountManager.getAuthToken(accounts[selectedIndex], authTokenType, null, true, null, null).getResult();
                            }

                            authToken = result.getString(android.accounts.AccountManager.KEY_AUTHTOKEN);

                            // syncAccount is set only after the token call returns, so a failed or
                            // cancelled token request leaves the app without an account.
                            syncAccount = accounts[selectedIndex];
                            android.content.ContentResolver.setIsSyncable(syncAccount, AUTHORITY, 1);
                            android.content.ContentResolver.setSyncAutomatically(syncAccount, AUTHORITY, true);
                        }
                    }

                } catch (Exception ex) {
                    // Any failure, such as an authenticator error or a cancelled prompt, is only
                    // printed.
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Debounces sync requests: each call drops whatever is pending on syncHandler and posts
     * syncTask again 15 s out. Calls at 0 s and 10 s therefore give one sync at 25 s. syncTask
     * reads syncAccount only when it fires, so an account found within that delay by the lookup
     * started here is used.
     */
    public void scheduleSync() {
        if (!hasAccount()) {
            loadAccountToken();
        }
        syncHandler.removeCallbacksAndMessages(null);
        syncHandler.postDelayed(syncTask, 15000);
    }

    /**
     * instance is set first, and the store is built and given its missing columns before the other
     * services start. prefs is assigned before loadAccountToken, whose thread reads it, and
     * syncTask is assigned before the account lookup begins.
     */
    public void onCreate() {
        super.onCreate();
        instance = this;

        store = new EventRepository(getApplicationContext());
        store.addMissingColumns();

        AppBrain.init(this);

        components = new BillingManager();

        ThemeColors.load(this);

        try {
            analytics = GoogleAnalytics.getInstance(this);

            // The dispatch period is in seconds, so stored hits are sent every 30 minutes. An
            // error in this block is only printed and leaves tracker unset.
            analytics.setLocalDispatchPeriod(1800);
            analytics.enableAutoActivityReports(this);

            if (analytics.isInitialized()) {
                tracker = analytics.newTracker(R.xml.global_tracker);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        resetSuppressTask = new Runnable() {
            public void run() {
                suppressed = false;
            }
        };

        syncTask = new Runnable() {
            public void run() {
                if (syncAccount!=null) {
                    android.content.ContentResolver.setIsSyncable(syncAccount, AUTHORITY, 1);
                    android.os.Bundle extras = new android.os.Bundle();
                    // Manual makes the sync ignore the automatic-sync setting and backoff;
                    // expedited runs it ahead of queued syncs.
                    extras.putBoolean(android.content.ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    extras.putBoolean(android.content.ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    android.content.ContentResolver.requestSync(syncAccount, AUTHORITY, extras);
                }
            }
        };

        AlarmReceiver.scheduleEventAlarms(this);
        AlarmReceiver.scheduleDailyAlarm(this);

        AlarmReceiver.scheduleRefreshAlarm(this);
        AlarmReceiver.updateReminderAlarm(this);

        // The stored account is looked up at every start, so the drawer and the leave-the-app sync
        // know it before any event is written.
        loadAccountToken();
    }

}
