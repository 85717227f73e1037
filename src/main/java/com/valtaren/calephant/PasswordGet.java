/*
 * Asks for the app password and either lets the user through or refuses access. Each send counts
 * an attempt and passes the text to PasswordHelper.unlockWithPassword; a match closes the screen.
 * A refusal locks the app, broadcasts the access-denied action so other screens finish, and closes
 * this screen half a second later. A banner ad appears only when no license is held.
 */
package com.valtaren.calephant;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valtaren.billing.AppLicenses;
import com.valtaren.calephant.util.CalendarUtils;
import com.valtaren.calephant.util.PasswordHelper;

public class PasswordGet extends AppCompatActivity {
    /**
     * attemptCount counts sends; exitPending is set by the first back press.
     */
    int attemptCount = 0;
    Boolean exitPending = false;

    Button sendButton, cancelButton;
    EditText passwordField;
    CalendarUtils calendarUtils = new CalendarUtils();

	//ADs
	com.google.android.gms.ads.AdView adView;
	protected RelativeLayout adContainer;

	/**
	 * Clears the container first so reloads don't stack banners, then, without any license, adds a
	 * smart banner whose unit and two test devices come from resources.
	 */
	protected void loadBannerAd() {
		adContainer.removeAllViews();
		if (!AppLicenses.CalephantLicense.hasAnyLicense(this)) {
			adView = new com.google.android.gms.ads.AdView(this);
			adView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
			adView.setAdUnitId(getResources().getString(R.string.ad_unit_id4));
			adContainer.addView(adView);
			// use test devices in emulate
			com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().addTestDevice(getResources().getString(R.string.testdevice1)).addTestDevice(getResources().getString(R.string.testdevice2)).build();

			adView.loadAd(adRequest);
		}
	}

    Toast toast;

    /**
     * Reuses one Toast so a new message replaces the shown text instead of queuing another toast.
     */
    void showToast(String message) {
        if (toast == null) {
            toast = Toast.makeText(this.getBaseContext(), message, Toast.LENGTH_LONG);
        } else {
            toast.setText(message);
        }
        toast.show();
    }

    protected void closeWithSlide() {
        this.finish();
        overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
    }

    /**
     * Sets the lock state, asks listeners for the access-denied action, such as OpcionesActivity,
     * to finish, and then closes this screen after 500 ms.
     */
    protected void denyAccess() {
        PasswordHelper.setLockState(this, true);
        sendBroadcast(new Intent("com.valtaren.calephant.accessdenied"));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                closeWithSlide();
            }
        }, 500);
    }

    /**
     * Back needs two presses: the first only warns, and the second refuses access instead of
     * leaving unlocked.
     */
    @Override
    public void onBackPressed() {
        if (exitPending) {
            denyAccess();
            return;
        }

        showToast("Press back again to exit.");
        exitPending = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password);
		adContainer = (RelativeLayout) findViewById(R.id.viewPubli);
		loadBannerAd();
        sendButton = (Button) findViewById(R.id.idSend);
        cancelButton = (Button) findViewById(R.id.idCancel);
        passwordField = (EditText) findViewById(R.id.idPass);

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Send is enabled only while the field holds text.
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    sendButton.setEnabled(false);
                } else {
                    sendButton.setEnabled(true);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                denyAccess();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A wrong password on tries 1 and 2 shows an error. On try 3 attemptCount is 3, so
                // the password is cleared if PasswordHelper says it was never used, and access is
                // refused otherwise.
                attemptCount++;
				if(PasswordHelper.unlockWithPassword(PasswordGet.this, passwordField.getText().toString())) {	//Password matches
					closeWithSlide();
				} else if (attemptCount < 3) {	//First or second (max 3) attempt -> Show error and allow retry
					showToast("Incorrect password");
					return;
				} else {
					if(PasswordHelper.isPasswordUnused(PasswordGet.this)){	//Bad usability -> Disable password protection
						showToast("Please don't forget your password!\n" +
								"Password protection disabled after incorrect first loggin.");
						PasswordHelper.clearPassword(PasswordGet.this);
						closeWithSlide();
					} else {	//Protect personal info and deny access -> Close app
						denyAccess();
					}
				}
            }
        });
    }
}
