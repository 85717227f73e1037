/*
 * Shows three purchase cards and starts the matching billing purchase when one is tapped. Each
 * card's background shows whether its license check passes. updateCardBackgrounds sets the
 * backgrounds in onCreate and again whenever one of the listened preference keys changes. Purchase
 * results come back through onActivityResult to the billing manager. A broadcast on the
 * access-denied action closes the screen; it is registered in onCreate and unregistered in
 * onDestroy. onStart and onStop pass the screen to the lock and error-logging helpers.
 */
package com.valtaren.calephant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PremiumActivity extends AppCompatActivity
{
	private SharedPreferences prefs;
	/**
	 * Kept in a field because SharedPreferences holds only weak references to its listeners, so a
	 * listener created inline could be collected and stop firing. The same instance must also be
	 * passed to unregister in onDestroy.
	 */
	private PreferenceChangeListener prefsListener = null;
	
	com.valtaren.calephant.util.CalendarUtils helper;
	LinearLayout cardLayout1;
	LinearLayout cardLayout2;
	LinearLayout cardLayout3;
	public PremiumActivity()
	{
		helper = new com.valtaren.calephant.util.CalendarUtils();
	}
	
	/**
	 * Card 1 follows the full-app license, card 2 the no-ads license and card 3 the widgets
	 * license. Every call sets each card to either the premium or the plain drawable, so calling
	 * it again is harmless. It needs onCreate to have found the three layouts first.
	 */
	void updateCardBackgrounds()
	{
		if(com.valtaren.billing.AppLicenses.CalephantLicense.isFullAppPurchased(this))
			cardLayout1.setBackgroundResource(R.drawable.card_premium);
		else
			cardLayout1.setBackgroundResource(R.drawable.card);

		if(com.valtaren.billing.AppLicenses.CalephantLicense.isNoAdsPurchased(this))
			cardLayout2.setBackgroundResource(R.drawable.card_premium);
		else
			cardLayout2.setBackgroundResource(R.drawable.card);

		if(com.valtaren.billing.AppLicenses.CalephantLicense.isFullWidgetsPurchased(this))
			cardLayout3.setBackgroundResource(R.drawable.card_premium);
		else
			cardLayout3.setBackgroundResource(R.drawable.card);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	    // The billing manager sees the result first; the activity's default handling runs only
	    // when the manager reports that the result was not its own.
	    if(!com.valtaren.billing.BillingManager.getBillingManager(this).handleActivityResult(requestCode, resultCode, data))
	        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.premium);
		// Paired with unregisterReceiver in onDestroy; both calls must stay balanced across the
		// activity's life.
		registerReceiver(accessDeniedReceiver, new IntentFilter("com.valtaren.calephant.accessdenied"));

		Toolbar toolbar = (Toolbar)findViewById(R.id.main_toolbar);
		setSupportActionBar(toolbar);
		// The up arrow arrives in onOptionsItemSelected as android.R.id.home, which finishes the
		// activity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsListener = new PreferenceChangeListener();
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);

		cardLayout1 = (LinearLayout)findViewById(R.id.idclick1);
		cardLayout2 = (LinearLayout)findViewById(R.id.idclick2);
		cardLayout3 = (LinearLayout)findViewById(R.id.idclick3);

		TextView textWidgets = (TextView)findViewById(R.id.textWidgets);
		// Only a trial state of exactly 1 replaces the widget card text; any other value keeps the
		// text from the layout.
		if(com.valtaren.billing.AppLicenses.CalephantLicense.getTrialState(this) == 1)
			textWidgets.setText("You have free trial days remaining");

		// Runs before the click listeners are attached, so the cards show the current license
		// state from the start.
		updateCardBackgrounds();
		// The purchases below need billing set up, also when this screen is the first one started.
		com.valtaren.billing.BillingManager.getBillingManager(this).startBilling(this);

		// Each card starts one product's purchase flow; its result returns through
		// onActivityResult.
		cardLayout1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				com.valtaren.billing.BillingManager.getBillingManager(PremiumActivity.this).purchaseFullApp(PremiumActivity.this);
			}
		});
		cardLayout2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				com.valtaren.billing.BillingManager.getBillingManager(PremiumActivity.this).purchaseAdsFree(PremiumActivity.this);
			}
		});
		cardLayout3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				com.valtaren.billing.BillingManager.getBillingManager(PremiumActivity.this).purchaseFullWidgets(PremiumActivity.this);
			}
		});
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Undoes both registrations from onCreate so that neither the listener nor the receiver
		// outlives the activity.
		prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
		unregisterReceiver(accessDeniedReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Runs on every start, and the matching calls run on every stop, so each return to this
		// screen and each exit from it passes through these helpers.
		com.valtaren.calephant.util.PasswordHelper.checkLockOnStart(this);
		com.valtaren.logging.ErrorLogger.start(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		com.valtaren.calephant.util.PasswordHelper.lockIfLeavingApp(this);
		com.valtaren.logging.ErrorLogger.stop(this);
	}

	private class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// Purchase state keys
			if(key.equals("abcdefg") ||
					key.equals("aceg") ||
					key.equals("qwerty")
				) {
				// Changes to any other preference key are ignored, so unrelated settings edits
				// leave the cards alone.
				updateCardBackgrounds();
			}
		}
	}

	private final BroadcastReceiver accessDeniedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Any broadcast on the access-denied action closes this screen, whatever extras it
			// carries.
			finish();
		}
	};
}
