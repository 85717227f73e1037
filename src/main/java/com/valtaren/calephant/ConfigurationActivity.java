/*
 * Lets the user choose which of seven entry types a home-screen widget shows, plus a theme and a
 * transparency, and stores them for that widget's id. onCreate binds the views, sets up toggling
 * on the checks and calls loadSettings, which restores stored values for the id in the launching
 * intent and also creates the OK handler. With a password active, OK stays disabled until the
 * password field has text, and a correct password leads to saveSelection while a wrong one closes
 * the screen. saveSelection stores the choices, sets an update intent as the result and calls
 * updateAllWidgets.
 */
package com.valtaren.calephant;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valtaren.theme.ThemeSpinnerAdapter;
import com.valtaren.calephant.util.CalendarUtils;
import com.valtaren.calephant.util.PasswordHelper;
import com.valtaren.calephant.util.WidgetPrefs;
import com.valtaren.calephant.util.WidgetSettings;
import com.rey.material.widget.Slider;

public class ConfigurationActivity extends Activity {

    /**
     * The seven checks stand in order for the entries of the type list: on save their states go to
     * joinTypes in that order, and on load check N is set when the stored string contains the
     * digit N-1.
     */
    CheckedTextView optionCheck1;
    CheckedTextView optionCheck2;
    CheckedTextView optionCheck3;
    CheckedTextView optionCheck4;
    CheckedTextView optionCheck5;
    CheckedTextView optionCheck6;
    CheckedTextView optionCheck7;

    Button okButton;

    Slider alphaSlider;

    /**
     * Read from the launching intent's extras; it stays INVALID_APPWIDGET_ID when the intent
     * carries none.
     */
    int widgetId;

    EditText passwordField;

    TextView passwordTitle;


    Spinner themeSpinner;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.config_activity);

        passwordField = (EditText) findViewById(R.id.password);
        passwordTitle = (TextView) findViewById(R.id.titlepass);

		// Any finish before saveSelection sets RESULT_OK, including Back or a wrong password,
		// reports the configuration as cancelled.
		setResult(RESULT_CANCELED);
		alphaSlider = (Slider) findViewById(R.id.seekBar);
        themeSpinner = (Spinner) findViewById(R.id.theme);


        ThemeSpinnerAdapter adapter = new ThemeSpinnerAdapter(this);

        themeSpinner.setAdapter(adapter);

        optionCheck1 = (CheckedTextView) findViewById(R.id.checkedTextView1);
        optionCheck2 = (CheckedTextView) findViewById(R.id.checkedTextView2);
        optionCheck3 = (CheckedTextView) findViewById(R.id.checkedTextView3);
        optionCheck4 = (CheckedTextView) findViewById(R.id.checkedTextView4);
        optionCheck5 = (CheckedTextView) findViewById(R.id.checkedTextView5);
        optionCheck6 = (CheckedTextView) findViewById(R.id.checkedTextView6);
        optionCheck7 = (CheckedTextView) findViewById(R.id.checkedTextView7);

        // CheckedTextView does not toggle itself on click, so this one shared listener flips
        // whichever check was tapped.
        View.OnClickListener clicker = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckedTextView box = (CheckedTextView) v;
                box.setChecked(!box.isChecked());

            }
        };

        optionCheck1.setOnClickListener(clicker);
        optionCheck2.setOnClickListener(clicker);
        optionCheck3.setOnClickListener(clicker);
        optionCheck4.setOnClickListener(clicker);
        optionCheck5.setOnClickListener(clicker);
        optionCheck6.setOnClickListener(clicker);
        optionCheck7.setOnClickListener(clicker);

        // Must run before the password block below, because loadSettings is where okButton is
        // looked up.
        loadSettings();

        if (PasswordHelper.isPasswordActive(this)) {
            passwordField.setVisibility(View.VISIBLE);
            passwordTitle.setVisibility(View.VISIBLE);
            okButton.setEnabled(false);
            passwordField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    // OK is enabled only while the field is non-empty; clearing it disables OK
                    // again.
                    if (s.length() > 0) {
                        okButton.setEnabled(true);
                    } else
                        okButton.setEnabled(false);

                }
            });
        }


	}

    private void confirmSelection() {
        saveSelection();
    }

	/**
	 * Stores anything only when the intent has extras; otherwise widgetId stays invalid and the
	 * screen just closes.
	 */
	private void saveSelection() {
		 widgetId= AppWidgetManager.INVALID_APPWIDGET_ID;

		 AppWidgetProviderInfo info = null;

	        Intent intent = getIntent();

	        Bundle extras = intent.getExtras();
	        if (extras != null) {
	            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

	            // The order of the seven arguments must match the digit order read in
	            // loadSettings, or checks would be restored onto the wrong types.
	            String selection = selectionStore.joinTypes(optionCheck1.isChecked(), optionCheck2.isChecked(), optionCheck3.isChecked(), optionCheck4.isChecked(), optionCheck5.isChecked(), optionCheck6.isChecked(), optionCheck7.isChecked());

	            selectionStore.setWidgetTypes(getBaseContext(), widgetId, selection);
                AppWidgetManager man = AppWidgetManager.getInstance(getBaseContext());
                 info = man.getAppWidgetInfo(widgetId);

                // The theme is saved as the spinner position plus one, so position 0 is stored as
                // 1, matching the one-based read in loadSettings.
                WidgetPrefs.setWidgetTheme(this,widgetId,themeSpinner.getSelectedItemPosition()+1);
                WidgetPrefs.setWidgetTransparency(this,widgetId,alphaSlider.getValue());

                ComponentName pname = info.provider;
                pname.getShortClassName();

                Intent i = new Intent(this,pname.getClass());

                i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // Intents are matched without regard to extras, so the widget id in the data keeps
                // intents for different widgets distinct.
                i.setData(Uri.parse(String.valueOf(widgetId)));

                i.putExtra("lista",selection);

                i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);



	            setResult(RESULT_OK, i);

                startService(i);
	          
	        
	            finish();

                // finish only schedules the close, so this still runs and refreshes the widgets
                // after the new settings are stored.
                CalendarUtils c = new CalendarUtils();
                c.updateAllWidgets(this);
	          
	        }
	        
	        // If they gave us an intent without the widget id, just bail.
	        if (widgetId== AppWidgetManager.INVALID_APPWIDGET_ID) {
	            finish();
	        }

	}

    WidgetSettings selectionStore = new WidgetSettings();

    public void loadSettings(){


         widgetId= AppWidgetManager.INVALID_APPWIDGET_ID;

        Intent intent = getIntent();

        Bundle extras = intent.getExtras();

        // The array must hold at least seven entries, or setting the labels below throws.
        String[] texts = getResources().getStringArray(R.array.lista_tipos);



        optionCheck1.setText(texts[0]);
        optionCheck2.setText(texts[1]);
        optionCheck3.setText(texts[2]);
        optionCheck4.setText(texts[3]);
        optionCheck5.setText(texts[4]);
        optionCheck6.setText(texts[5]);
        optionCheck7.setText(texts[6]);

        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // A known id restores its saved types, theme and transparency; without one every type
        // starts checked and the spinner and slider keep their defaults.
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            String selection = selectionStore.getWidgetTypes(getBaseContext(), widgetId);

            // contains tests single characters, so a stored string of "025" checks the first,
            // third and sixth boxes; boxes for absent digits are not touched.
            if (selection.contains("0"))
             optionCheck1.setChecked(true);

            if (selection.contains("1"))
                optionCheck2.setChecked(true);

            if (selection.contains("2"))
                optionCheck3.setChecked(true);

            if (selection.contains("3"))
                    optionCheck4.setChecked(true);

            if (selection.contains("4"))
                optionCheck5.setChecked(true);

            if (selection.contains("5"))
                optionCheck6.setChecked(true);

            if (selection.contains("6"))
                optionCheck7.setChecked(true);

            int theme = WidgetPrefs.getWidgetTheme(this, widgetId);

            // The stored theme is one-based; 0 or less leaves the spinner on its default.
            if (theme > 0)
                themeSpinner.setSelection(theme-1, false);


            int trans = WidgetPrefs.getWidgetTransparency(this, widgetId);

            alphaSlider.setValue(trans,false);

        } else {
            optionCheck1.setChecked(true);
            optionCheck2.setChecked(true);
            optionCheck3.setChecked(true);
            optionCheck4.setChecked(true);
            optionCheck5.setChecked(true);
            optionCheck6.setChecked(true);
            optionCheck7.setChecked(true);
        }


        okButton = (Button) findViewById(R.id.okButton);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The password is checked on each click; a wrong one shows a toast and closes the
                // screen with the cancelled result, so nothing is saved.
                if (PasswordHelper.isPasswordActive(ConfigurationActivity.this)) {

                    if (PasswordHelper.checkPassword(ConfigurationActivity.this,passwordField.getText().toString()))
                     confirmSelection();
                    else
                    {
                        Toast.makeText(ConfigurationActivity.this,"Wrong password",Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } else
                    confirmSelection();
            }
        });

    }




}
