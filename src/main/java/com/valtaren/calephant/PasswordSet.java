/*
 * Sets, removes or changes the app password, with the mode chosen in onCreate from the request
 * code and the stored activation flag. Fields the mode doesn't need are hidden, and one text
 * watcher enables Accept only when every field the mode uses is non-empty. Accept checks the input
 * before calling PasswordHelper. Passwords are compared and stored as CalendarUtils.sha1Hex
 * strings, not as typed text. The result stays RESULT_CANCELED unless a save or removal succeeds,
 * which returns RESULT_OK.
 */
package com.valtaren.calephant;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtaren.calephant.util.CalendarUtils;
import com.valtaren.calephant.util.PasswordHelper;

public class PasswordSet extends AppCompatActivity {
    /**
     * Stored hash from the "password" key, read in onCreate; an empty string when none is stored.
     */
    String savedPassword;
    //UI items
    EditText oldPasswordField, newPasswordField, confirmPasswordField;
    TextView oldPasswordLabel, newPasswordLabel, confirmPasswordLabel;
    Button acceptButton, cancelButton;
    //Current mode -> What's to be typed 0:only new pass and confirm, 1:only old pass, 2:all of them
    int mode = 0;

    //preferences
    SharedPreferences.Editor prefsEditor;

    //Utils
    CalendarUtils calendarUtils = new CalendarUtils();

    /**
     * Hashes the typed old password and compares it with the stored hash. A mismatch, or any
     * exception while hashing, shows a toast and returns false.
     */
    private Boolean checkOldPassword() {
        try {
            if (savedPassword.contentEquals(CalendarUtils.sha1Hex(oldPasswordField.getText().toString()))) {
                return true;
            } else {
                showToast("Old pass is incorrect.");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast(e.getMessage());
            return false;
        }
    }

    /**
     * Needs a non-empty new password equal to the confirmation, so two empty fields fail even
     * though they match.
     */
    private Boolean checkNewPasswordMatch() {
        if ((newPasswordField.getText().length() > 0) &&
                newPasswordField.getText().toString().contentEquals(confirmPasswordField.getText().toString())) {
            return true;
        } else {
            showToast("New password and confirm password don't match.");
            return false;
        }
    }

	//ADs
	com.google.android.gms.ads.AdView adView;
	protected RelativeLayout adContainer;

	/**
	 * Shows the banner only without any license, clearing the container first so banners don't
	 * stack.
	 */
	protected void loadBannerAd() {
		adContainer.removeAllViews();
		if (!com.valtaren.billing.AppLicenses.CalephantLicense.hasAnyLicense(this)) {
			adView = new com.google.android.gms.ads.AdView(this);
			adView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
			adView.setAdUnitId(getResources().getString(R.string.ad_unit_id4));
			adContainer.addView(adView);
			// use test devices in emulate
			com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().addTestDevice(getResources().getString(R.string.testdevice1)).addTestDevice(getResources().getString(R.string.testdevice2)).build();

			adView.loadAd(adRequest);
		}
	}

    void showToast(String message) {
        Toast.makeText(this.getBaseContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Leaving by back keeps the preset RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passwordset);
		adContainer = (RelativeLayout) findViewById(R.id.viewPubli);
		loadBannerAd();

        oldPasswordField = (EditText) findViewById(R.id.idOldPass);
        newPasswordField = (EditText) findViewById(R.id.idNewPass);
        confirmPasswordField = (EditText) findViewById(R.id.idConfirmPass);
        oldPasswordLabel = (TextView) findViewById(R.id.idTextOldPass);
        newPasswordLabel = (TextView) findViewById(R.id.idTextNewPass);
        confirmPasswordLabel = (TextView) findViewById(R.id.idTextConfirmPass);
        acceptButton = (Button) findViewById(R.id.idAceptar);
        cancelButton = (Button) findViewById(R.id.idCancelar);
        //Check which password is to be set depending on request code
        int requestCode = this.getIntent().getIntExtra("requestCode", 1003);
        //Get saved password, check if password protection is enabled and open preferences editor
        Boolean passwordActive;
        // The request code above defaults to 1003 when the extra is absent, which leads to change
        // mode. The stored hash and activation flag read here decide the mode.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        savedPassword = prefs.getString("password", "");
        passwordActive = prefs.getBoolean("password_activate", false);
        prefsEditor = prefs.edit();
        //Cancelled unless a password change succeeds
        setResult(RESULT_CANCELED, new Intent());
        //Define mode and display fields accordingly
        if ((requestCode == 1004) && (passwordActive != true)) {        //Set pass window
            // With 1004 and protection off, no password exists yet, so only new and confirm are
            // shown (mode 0).
            oldPasswordLabel.setVisibility(View.GONE);
            oldPasswordField.setVisibility(View.GONE);
            mode = 0;
        } else if ((requestCode == 1004) && (passwordActive == true)) {        //Disable pass window
            // With 1004 and protection on, the box is being cleared, so only the old password is
            // asked for (mode 1).
            newPasswordField.setVisibility(View.GONE);
            newPasswordLabel.setVisibility(View.GONE);
            confirmPasswordField.setVisibility(View.GONE);
            confirmPasswordLabel.setVisibility(View.GONE);
            mode = 1;
        } else {                                // Change pass window
            // Any other request code, normally 1003, asks for all three fields (mode 2).
            mode = 2;
        }
        //Initialize with accept button disabled
        acceptButton.setEnabled(false);
        // Shared by all three fields: whichever one changes, it rechecks every field the current
        // mode uses and returns with Accept disabled at the first empty one.
        TextWatcher myTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                switch (mode) {
                    case 0:        //new+confirm have length!=0
                        if ((newPasswordField.getText().length() == 0) || (confirmPasswordField.getText().length() == 0)) {
                            acceptButton.setEnabled(false);
                            return;
                        }
                        break;
                    case 1:        //old has length!=0
                        if ((oldPasswordField.getText().length() == 0)) {
                            acceptButton.setEnabled(false);
                            return;
                        }
                        break;
                    case 2:        //old+new+confirm have length!=0
                        if ((newPasswordField.getText().length() == 0) || (confirmPasswordField.getText().length() == 0) || (oldPasswordField.getText().length() == 0)) {
                            acceptButton.setEnabled(false);
                            return;
                        }
                        break;
                }
                acceptButton.setEnabled(true);
            }
        };
        oldPasswordField.addTextChangedListener(myTextWatcher);
        newPasswordField.addTextChangedListener(myTextWatcher);
        confirmPasswordField.addTextChangedListener(myTextWatcher);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Each successful branch sets RESULT_OK before finishing; a failed check leaves the screen
        // open for another try.
        acceptButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == 0) {                //Set pass window
                    if (checkNewPasswordMatch() == true) {
                        try {
                            // If hashing throws, its message is shown and the result stays
                            // cancelled.
                            PasswordHelper.savePassword(PasswordSet.this, CalendarUtils.sha1Hex(newPasswordField.getText().toString()));
                            Intent resultIntent = new Intent();
                            setResult(RESULT_OK, resultIntent);
                            finish();
                        } catch (Exception e) {
                            showToast(e.getMessage());
                            e.printStackTrace();
                        }
                    }
                } else if (mode == 1) {                //Disable pass window
                    // Removing protection requires the correct old password;
                    // PasswordHelper.clearPassword then drops the stored one.
                    if (checkOldPassword() == true) {
                        PasswordHelper.clearPassword(PasswordSet.this);
                        Intent resultIntent = new Intent();
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }
                } else {                        // Change pass window
                    // Because && short-circuits, a wrong old password skips the match check, so
                    // only one toast appears.
                    if ((checkOldPassword() == true) && (checkNewPasswordMatch() == true)) {
                        try {
                            PasswordHelper.savePassword(PasswordSet.this, CalendarUtils.sha1Hex(newPasswordField.getText().toString()));
                            Intent resultIntent = new Intent();
                            setResult(RESULT_OK, resultIntent);
                            finish();
                        } catch (Exception e) {
                            showToast(e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs the shared lock check each time the screen starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        PasswordHelper.checkLockOnStart(this);
    }

    /**
     * Finishing in onStop means the screen is never resumed after being left; the caller gets the
     * result already set, RESULT_CANCELED unless a change succeeded.
     */
    @Override
    public void onStop() {
        super.onStop();
        PasswordHelper.lockIfLeavingApp(this);
        finish();
    }
}
