/*
 * A support screen with a store link, a growing list of correction rows and a free-text suggestion
 * box, whose contents are sent by email. addCorrectionRow appends a numbered row inflated from a
 * layout. The two send buttons gather text from the rows or the box and pass it to sendEmail,
 * which opens a mail chooser shortly afterwards. An access-denied broadcast closes the screen, and
 * onStart and onStop call the lock helper.
 */
package com.valtaren.calephant;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class SupportActivity extends AppCompatActivity
{
	LinearLayout corrections;
	EditText suggestionText;
	com.valtaren.calephant.util.CalendarUtils helper;
	public SupportActivity()
	{
		helper = new com.valtaren.calephant.util.CalendarUtils();
	}

	/**
	 * The number shown is the row count after adding, so the rows read 1, 2, 3. Child 0 of each
	 * row is that number view, and children 1 and 2 are read later as the correction text.
	 */
	void addCorrectionRow()
	{
		LayoutInflater inflater = getLayoutInflater();
		RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.sentences, null);
		TextView number = (TextView)layout.getChildAt(0);
		number.setText(""+(corrections.getChildCount()+1));
		corrections.addView(layout);
	}

	/**
	 * Posts the send to the current thread's looper about 20 ms later instead of starting it at
	 * once. If no app can take the mail intent, ActivityNotFoundException is caught and a short
	 * toast is shown.
	 */
	void sendEmail(final String subject, final String text)
	{
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try
				{
					Intent intent = new Intent(Intent.ACTION_SEND);
					// The message/rfc822 type limits the chooser to apps that handle email
					// messages.
					intent.setType("message/rfc822");
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@mail.example"});
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
					intent.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(Intent.createChooser(intent, "Send mail..."));
				}
				catch(ActivityNotFoundException e)
				{
					Toast toast = Toast.makeText(SupportActivity.this, getResources().getString(R.string.noemailinstalled),
						Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}, 20);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.support);
		registerReceiver(finishReceiver, new IntentFilter("com.valtaren.calephant.accessdenied"));

		Toolbar toolbar = (Toolbar)findViewById(R.id.main_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		corrections = (LinearLayout)findViewById(R.id.corrections);
		suggestionText = (EditText)findViewById(R.id.suggestionText);
		addCorrectionRow();

		findViewById(R.id.idGoToMarket).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				try {
					// The store URI is built from this app's own package name; any failure to open
					// it is only printed.
					String url = getPackageName();
					Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse("market://details?id=" + url) );
					// NO_HISTORY drops the store screen from the back stack once the user leaves
					// it, and NEW_DOCUMENT with MULTIPLE_TASK opens it in a separate task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
		});

		findViewById(R.id.idButtonNew).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addCorrectionRow();
			}
		});

		findViewById(R.id.idButtonSend1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The body starts with a header line and the preferred locale's display name. Each
				// row then adds a block holding its two text fields on separate lines.
				StringBuilder builder = new StringBuilder("Corrections\n");
				Locale locale = com.valtaren.calephant.util.CalendarUtils.getPreferredLocale(getBaseContext());
				builder.append(locale.getDisplayName());
				RelativeLayout layout;

				for(int i = 0; i < corrections.getChildCount(); ++i)
				{
					// The blocks are labeled by loop index, starting at 0.
					builder.append("\n\nCorrection "+i+":\n");
					layout = (RelativeLayout)corrections.getChildAt(i);
					builder.append(""+((TextView)layout.getChildAt(1)).getText());
					builder.append("\n");
					builder.append(""+((TextView)layout.getChildAt(2)).getText());
				}

				// Nothing is sent when there are no rows.
				if(corrections.getChildCount() != 0)
					sendEmail("Corrections", builder.toString());
			}
		});

		findViewById(R.id.idButtonSend2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Concatenating with "" turns the field's Editable content into a String.
				sendEmail("Suggestions", ""+suggestionText.getText());
			}
		});
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(finishReceiver);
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

	private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public void onStart()
	{
		super.onStart();
		// Called on every start; the matching lock call runs in onStop.
		com.valtaren.calephant.util.PasswordHelper.checkLockOnStart(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		com.valtaren.calephant.util.PasswordHelper.lockIfLeavingApp(this);
	}
}
