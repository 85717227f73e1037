/*
 * Screen where a user enters an account name and asks the server to reset its password. The reset
 * button runs ServerAuthenticate.userReset on an AsyncTask. A failure comes back as an ERR_MSG
 * extra and is shown as a toast, while success ends the activity with RESULT_OK. An access-denied
 * broadcast closes the screen, and the start and stop hooks pass lock handling to PasswordHelper.
 */
package com.valtaren.calephant.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valtaren.calephant.R;
import com.valtaren.calephant.util.PasswordHelper;

public class ResetActivity extends AppCompatActivity {
    /**
     * Finishes the screen when the app broadcasts com.valtaren.calephant.accessdenied. It is
     * registered in onCreate and unregistered in onDestroy, and the two calls must stay paired.
     */
    private final BroadcastReceiver AccessDenied = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private void resetPass() {

        new AsyncTask<String, Void, Intent>() {
            // This field initializer runs when resetPass builds the task on the UI thread, so the
            // view is read there and doInBackground uses only the copied string.
            String accountName = ((TextView) findViewById(R.id.accountName)).getText().toString().trim();

            @Override
            protected Intent doInBackground(String... params) {

                Bundle data = new Bundle();
                try {
                    AccountGeneral.sServerAuthenticate.userReset(accountName);
                } catch (Exception e) {
                    // Any exception becomes an ERR_MSG extra; onPostExecute treats the presence of
                    // that key as failure, whatever its value.
                    data.putString("ERR_MSG", e.getMessage());
                }

                final Intent res = new Intent();
                res.putExtras(data);
                return res;
            }
            @Override
            protected void onPostExecute(Intent intent) {
                if (intent.hasExtra("ERR_MSG")) {
                    Toast.makeText(getBaseContext(), intent.getStringExtra("ERR_MSG"), Toast.LENGTH_SHORT).show();
                } else {
                    setResult(RESULT_OK,intent);
                    finish();
                }
            }
        }.execute();
    }
    @Override
    public void onBackPressed() {
        // Back reports RESULT_CANCELED so the caller can tell it apart from a completed reset.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(AccessDenied, new IntentFilter("com.valtaren.calephant.accessdenied"));
        setContentView(R.layout.act_reset);
        Toolbar toolbar =(Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPass();
            }
        });
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(AccessDenied);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the screen without calling setResult.
            case android.R.id.home:
                finish();
                retValue=true;
                break;
            default:
                retValue=super.onOptionsItemSelected(item);
        }
        return retValue;
    }
    @Override
    public void onStart() {
        super.onStart();
        // Paired with lockIfLeavingApp in onStop.
        PasswordHelper.checkLockOnStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        PasswordHelper.lockIfLeavingApp(this);
    }
}
