/*
 * Lets the user connect or disconnect the account used for syncing and choose which device
 * calendars to include. On create it shows AppClass's current account, then a worker thread takes
 * the first account of the app's type, saves its name to sync_account, fetches its token and
 * requests a sync. The connect button asks AccountManager for a token, which can prompt the user
 * to pick or add an account; on success it saves the account and has AppClass reload it. Logout
 * clears the preference and removes the account. The calendar list reads CalendarContract once
 * READ_CALENDAR is granted and saves the checked owners through AccountsProvider on each tap.
 */
package com.valtaren.calephant;

import android.Manifest;
import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtaren.logging.ErrorLogger;
import com.valtaren.calephant.util.AccountsProvider;
import com.valtaren.ui.AccountListAdapter;

import java.util.ArrayList;

public class BackupActivity extends android.support.v7.app.AppCompatActivity {

    private android.accounts.AccountManager accountManager;
    private SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private Account selectedAccount;
    EventRepository cache;
    private String tag = getClass().getSimpleName();
    private String authToken = null;
    AppClass app;
    AccountListAdapter adapter;
    ArrayList<String> calendarOwners = new ArrayList<>();
    ArrayList<Integer> calendarTypes = new ArrayList<>();
    ListView accountList;

    /**
     * Finishes this screen when the accessdenied broadcast arrives. It is registered in onCreate
     * and unregistered in onDestroy, and the two calls must stay paired or the receiver leaks.
     */
    private final android.content.BroadcastReceiver finishReceiver = new android.content.BroadcastReceiver() {
            public void onReceive(Context context, android.content.Intent intent) {
            finish();
        }
    };

    /**
     * With an activity and no handler, AccountManager can show its own account chooser or
     * add-account screen and calls back on the main thread, so views are updated directly here. A
     * null token leaves everything unchanged. An exception, including a cancelled prompt, shows
     * its message only if that message is not blank.
     */
    private void requestAuthToken(String accountType, String authTokenType) {
        accountManager.getAuthTokenByFeatures(accountType, authTokenType, null, this, null, null, new android.accounts.AccountManagerCallback<Bundle>() {
            public void run(android.accounts.AccountManagerFuture<Bundle> future) {
                try {
                    Bundle result = future.getResult();
                    authToken = result.getString(android.accounts.AccountManager.KEY_AUTHTOKEN);

                    if (authToken != null) {
                        String accountName = result.getString(android.accounts.AccountManager.KEY_ACCOUNT_NAME);
                        selectedAccount = new Account(accountName, "com.valtaren.calephant");

                        android.content.ContentResolver.setIsSyncable(selectedAccount, AppClass.AUTHORITY, 1);
                        android.content.ContentResolver.setSyncAutomatically(selectedAccount, AppClass.AUTHORITY, true);

                        showEmail(selectedAccount.name);

                        // commit writes synchronously, so the name is stored before AppClass reads
                        // it back.
                        prefsEditor.putString("sync_account", selectedAccount.name);
                        prefsEditor.commit();
                        updateButtons(true);

                        // After 50 ms, AppClass looks the account up by this saved name on its own
                        // thread and stores it. hasAccount and the delayed syncs use that stored
                        // account.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                app.loadAccountToken();
                            }
                        }, 50);

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showToast(ex.getMessage());
                }

            }
        }, null);
    }

    /**
     * Ignores null and blank messages, and posts to the UI thread because callers may run on
     * another thread.
     */
    private void showToast(final String msg) {
        if (msg != null && !msg.trim().equals("")) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                }
            });
            ;
        }
    }

    /**
     * Fills calendarRows, calendarOwners and calendarTypes in the same order, so list row i
     * belongs to owner i; item taps and the checked-state restore depend on that pairing. Without
     * READ_CALENDAR it only asks for the permission with code 3000 and binds an empty list, and
     * onRequestPermissionsResult calls this method again on grant. Any failure is swallowed.
     */
    void loadCalendars() {
        ArrayList<String[]> calendarRows = new ArrayList<>();
        try {
            if (!com.valtaren.calephant.util.PermissionHelper.hasPermission(this, Manifest.permission.READ_CALENDAR)) {
                com.valtaren.calephant.util.PermissionHelper.requestPermission(this, Manifest.permission.READ_CALENDAR, 3000);
            }
            else {
                Cursor cursor = getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null);

                while (cursor.moveToNext()) {
                    String [] columnas = cursor.getColumnNames();
                    for (int idx=0; idx< columnas.length; idx++) {
                    }
                    // CALENDAR_COLOR is read as text and passed on in the row as a string.
                    String color = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_COLOR));

                    String owner = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.OWNER_ACCOUNT));
                    String accountType = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_TYPE));
                    String accountName = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME));
                    String calendarName = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));

                    // Type codes come from the owner's suffix. Owners matching neither suffix, and
                    // calendars with no owner, get 0.
                    if (String.valueOf(owner).contains("#contacts@group.v.calendar.google.com")) {
                        calendarTypes.add(3);
                    }
                    else if (String.valueOf(owner).contains("#holiday@group.v.calendar.google.com")) {
                        calendarTypes.add(5);
                    }
                    else {
                        calendarTypes.add(0);
                    }

                    calendarOwners.add(owner);

                    // Each row holds name, account and color, in that index order.
                    calendarRows.add(new String[] { calendarName, accountName, color });

                }
                cursor.close();
            }

            try {
                adapter = new AccountListAdapter(this, calendarRows);
                accountList.setAdapter(adapter);

                // Obtiene listado de calendarios
                String checkedList = com.valtaren.calephant.util.AccountsProvider.getSelectedCalendars(this);
                // The saved list holds owners, each followed by ';'. With saved text 'a@x;b@y;',
                // the row whose owner is 'b@y' matches 'b@y;' and is checked, while the other rows
                // keep the default unchecked state. A failure on one row only skips that row.
                if (adapter.getCount()>0) {
                    accountList.setVisibility(View.VISIBLE);
                    for (int idx=0; idx<adapter.getCount(); idx++) {
                        try {
                            if (checkedList.contains(calendarOwners.get(idx)+";")) {
                                accountList.setItemChecked(idx, true);
                            }
                        }
                        catch (Exception ex) {
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Exactly one of the connect and logout buttons is visible: true shows logout, false shows
     * connect.
     */
    void updateButtons(Boolean connect ) {
        if (connect) {
            findViewById(R.id.btnConnect).setVisibility(View.GONE);
            findViewById(R.id.btnLogout).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.btnConnect).setVisibility(View.VISIBLE);
            findViewById(R.id.btnLogout).setVisibility(View.GONE);
        }
    }

    void showEmail(String account) {
        ((TextView)findViewById(R.id.idEmail)).setText(account+"");
    }

    /**
     * TargetApi covers the API 22 removeAccount overload used by logout. The resource flag decides
     * at run time which overload actually runs.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        registerReceiver(finishReceiver, new IntentFilter("com.valtaren.calephant.accessdenied"));
        setContentView(R.layout.backup);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        accountManager = android.accounts.AccountManager.get(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        // The label and buttons start from AppClass's state, which may not know the account yet
        // because its lookup runs on another thread.
        app = (AppClass) getApplicationContext();
        showEmail(app.getAccountName());
        updateButtons(app.hasAccount());

        // Blocking account and token calls run on this worker thread. It uses the first account of
        // the app's type, whatever sync_account held before, and overwrites the preference with
        // that account's name.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Account[] accounts = accountManager.getAccountsByType("com.valtaren.calephant");

                    if (accounts.length != 0) {
                        String[] accountNames = new String[accounts.length];
                        for (int idx = 0; idx < accounts.length; accountNames[idx] = accounts[idx++].name)
                            ;

                        selectedAccount = accounts[0];
                        // Views are touched on the UI thread only.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showEmail(selectedAccount.name);
                                updateButtons(true);
                            }
                        });

                        prefsEditor.putString("sync_account", selectedAccount.name);
                        prefsEditor.commit();

                        // Passing this activity lets AccountManager start the authenticator's
                        // prompt if it needs the user; getResult waits for the outcome.
                        Bundle bundle = accountManager.getAuthToken(accounts[0], "Full access", null, BackupActivity.this, null, null).getResult();
                        bundle.getString(android.accounts.AccountManager.KEY_AUTHTOKEN);

                        android.os.Bundle extras = new android.os.Bundle();
                        extras.putBoolean(android.content.ContentResolver.SYNC_EXTRAS_MANUAL, true);
                        extras.putBoolean(android.content.ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                        android.content.ContentResolver.requestSync(selectedAccount, AppClass.AUTHORITY, extras);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();

        findViewById(R.id.viewPrivacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://www.vendor.example/privacy.html"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(
                            BackupActivity.this,
                            "No application can handle this request."
                                    + " Please install a webbrowser",
                            Toast.LENGTH_LONG).show();

                    e.printStackTrace();
                }
            }
        });

        // Evento conectar calendario
        findViewById(R.id.btnConnect).setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
            requestAuthToken("com.valtaren.calephant", "Full access");
        }
    });

        // Evento desconectar calendario
        findViewById(R.id.btnLogout).setOnClickListener(new View.OnClickListener() {
            // Disconnecting clears sync_account and lastact, so a later AppClass lookup finds no
            // account. It then removes the account from the device and drops AppClass's copy, so
            // the label falls back to the no-account text.
            public void onClick(View view) {
                prefsEditor.putString("sync_account", "");
                prefsEditor.remove("lastact");
                prefsEditor.commit();
                updateButtons(false);

                // The resource flag picks the API 22 removeAccount overload, which takes an
                // activity, over the older one.
                if (getResources().getBoolean(R.bool.is_post_api_22)) {
                    accountManager.removeAccount(selectedAccount, BackupActivity.this, null, null);
                }
                else {
                    accountManager.removeAccount(selectedAccount, null, null);
                }
                app.clearAccount();
                showEmail(app.getAccountName());
            }
        });

        // accountList is assigned before loadCalendars, which binds its adapter. CalendarContract
        // exists from API 14, so on older devices the calendars are never loaded and the list
        // stays as the layout sets it.
        accountList = (ListView)findViewById(R.id.googleAccount);
        if (getResources().getBoolean(R.bool.is_post_api_14)) {
            accountList.setVisibility(View.VISIBLE);
        loadCalendars();
        }

        // Every tap saves the whole selection, meaning all owners together with the list's checked
        // positions, not just the tapped row.
        accountList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                AccountsProvider.saveSelectedCalendars(getBaseContext(), calendarOwners, accountList.getCheckedItemPositions());
            }
        });


        cache = app.getStore();

    }

    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(finishReceiver);
    }

    /**
     * The up arrow enabled in onCreate just finishes, returning to whatever screen started this
     * one.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Only code 3000, from loadCalendars, is handled. A grant reloads the calendars; a denial
     * shows a toast and the list stays empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Log.d("perm","result");
        switch (requestCode) {
            case 3000:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("perm","true");
                    loadCalendars();
                } else {
                    Log.d("perm","false");
                    Toast.makeText(getApplicationContext(), "Need Read Calendar permission", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Refreshes the label and buttons each time the screen returns, since AppClass may have found
     * or cleared the account in the meantime.
     */
    protected void onResume() {
        super.onResume();
        showEmail(app.getAccountName());
        updateButtons(app.hasAccount());
    }

    /**
     * The lock check and error logging start here and are undone in onStop, so they cover only the
     * time this screen is visible.
     */
    public void onStart() {
        super.onStart();
        com.valtaren.calephant.util.PasswordHelper.checkLockOnStart(this);
        ErrorLogger.init(this);
        ErrorLogger.start(this);
    }

    public void onStop() {
        super.onStop();
        com.valtaren.calephant.util.PasswordHelper.lockIfLeavingApp(this);
        ErrorLogger.stop(this);
    }
}
