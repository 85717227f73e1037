/*
 * Lets the user type a positive whole number of up to eight digits on a keypad and returns it to
 * the opening activity. appendDigit and deleteDigit keep value, digitCount and the display in step
 * and switch buttons on and off, so the display shows either "-" or the digits of value. Accept
 * parses the display and calls onNumberSelected on the activity, which must implement
 * OnNumberSetListener, while cancel only dismisses. onCreate must look up the buttons before any
 * enable or disable helper runs.
 */
package com.valtaren.calephant;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

// Dialog with a numeric keypad that returns the entered number to the activity
public  class NumericPickerDialog extends Dialog{
	public NumericPickerDialog(Activity activity) {
		super(activity);
		this.activity = activity;
	}
	
	Button digit0Button;
	Button digit1Button;
	Button digit2Button;
	Button digit3Button;
	Button digit4Button;
	Button digit5Button;
	Button digit6Button;
	Button digit7Button;
	Button digit8Button;
	Button digit9Button;
	Button button30;
	Button button00;
	ImageButton deleteButton;
	TextView cancelButton;
	TextView acceptButton;
	TextView numberDisplay;
	/**
	 * Number of digits shown; 0 means the display holds "-".
	 */
	int digitCount = 0;
	/**
	 * Left stale after clearing; appendDigit overwrites it when the next first digit arrives.
	 */
	int value;
	Activity activity;
	
	/**
	 * With one digit left, restores the empty state; otherwise integer division drops the last
	 * digit, so 123 becomes 12.
	 */
	void deleteDigit(){
		if(digitCount == 1){
			disableZeroButton();
			disableDeleteButton();
			acceptButton.setEnabled(false);
			numberDisplay.setText("-");
		}
		else {
			value = value / 10;
			numberDisplay.setText(value + "");
		}
		digitCount--;
		// Unlocks the keypad after the eight-digit lock. At zero digits the zero button stays off,
		// so no leading zero can be entered.
		if(digitCount < 8 && digitCount > 0) {
			enableDigitButtons();			
		}
	}
	/**
	 * Ignores a leading zero. The first digit replaces value and unlocks zero, delete and accept,
	 * and later digits shift left, so 4 then 2 gives 42.
	 */
	void appendDigit(int number){
		if(digitCount == 0 && number == 0){
			return;
		}
		else if(digitCount == 0){
			enableZeroButton();
			enableDeleteButton();
			value = number;
			acceptButton.setEnabled(true);
			numberDisplay.setText(number + "");
		}
		else {
			value = (value * 10) + number;
			numberDisplay.setText(value + "");
		}
		digitCount++;
		// Locking after the eighth digit caps value at 99,999,999, well inside int range.
		if(digitCount > 7) {
			disableDigitButtons();
		}
	}
	
	void disableZeroButton() {
		digit0Button.setEnabled(false);
	}
	void disableDeleteButton() {
		deleteButton.setEnabled(false);
		// Tints the icon to show it is off, and enableDeleteButton removes the tint.
		deleteButton.setColorFilter(0x99DDDDDD);
	}

	
	void disableDigitButtons() {
		digit0Button.setEnabled(false);
		digit1Button.setEnabled(false);
		digit2Button.setEnabled(false);
		digit3Button.setEnabled(false);
		digit4Button.setEnabled(false);
		digit5Button.setEnabled(false);
		digit6Button.setEnabled(false);
		digit7Button.setEnabled(false);
		digit8Button.setEnabled(false);
		digit9Button.setEnabled(false);
	}	
	void enableZeroButton() {
		digit0Button.setEnabled(true);
	}
	void enableDeleteButton() {
		deleteButton.setEnabled(true);
		deleteButton.setColorFilter(null);
	}
	
	void enableDigitButtons() {
		digit0Button.setEnabled(true);
		digit1Button.setEnabled(true);
		digit2Button.setEnabled(true);
		digit3Button.setEnabled(true);
		digit4Button.setEnabled(true);
		digit5Button.setEnabled(true);
		digit6Button.setEnabled(true);
		digit7Button.setEnabled(true);
		digit8Button.setEnabled(true);
		digit9Button.setEnabled(true);
	}	
	
	@Override
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Must precede setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.numeric_picker);
		acceptButton =  (TextView) findViewById(R.id.btnAceptar);
		cancelButton =  (TextView) findViewById(R.id.btnCancelar);
		numberDisplay = (TextView) findViewById(R.id.idHora);

		// numeric buttons
		digit0Button = (Button) findViewById(R.id.btn0);
		digit1Button = (Button) findViewById(R.id.btn1);
		digit2Button = (Button) findViewById(R.id.btn2);
		digit3Button = (Button) findViewById(R.id.btn3);
		digit4Button = (Button) findViewById(R.id.btn4);
		digit5Button = (Button) findViewById(R.id.btn5);
		digit6Button = (Button) findViewById(R.id.btn6);
		digit7Button = (Button) findViewById(R.id.btn7);
		digit8Button = (Button) findViewById(R.id.btn8);
		digit9Button = (Button) findViewById(R.id.btn9);
		button30 = (Button) findViewById(R.id.btn30);
		button00 = (Button) findViewById(R.id.btn00);
		deleteButton = (ImageButton) findViewById(R.id.btnBorrar);
		// The same empty state that deleteDigit restores after the last digit is removed.
		numberDisplay.setText("-");
		
		
		disableDeleteButton();
		disableZeroButton();
		acceptButton.setEnabled(false);
		
		View.OnClickListener digitClickListener = new View.OnClickListener() {
			public void onClick(View v) {

				// One listener serves the ten digit buttons and delete, choosing the action by
				// view id.
				int clickedId = v.getId();
				if(clickedId == R.id.btn0) {
					appendDigit(0);						
				}
				else if(clickedId == R.id.btn1) {
					appendDigit(1);						
				}
				else if(clickedId == R.id.btn2) {
					appendDigit(2);						
				}
				else if(clickedId == R.id.btn3) {
					appendDigit(3);						
				}
				else if(clickedId == R.id.btn4) {
					appendDigit(4);						
				}
				else if(clickedId == R.id.btn5) {
					appendDigit(5);						
				}
				else if(clickedId == R.id.btn6) {
					appendDigit(6);						
				}
				else if(clickedId == R.id.btn7) {
					appendDigit(7);						
				}
				else if(clickedId == R.id.btn8) {
					appendDigit(8);						
				}
				else if(clickedId == R.id.btn9) {
					appendDigit(9);						
				}
				else if(clickedId == R.id.btnBorrar) {
					deleteDigit();						
				}
			}
		};
		// Button Click Events
		digit0Button.setOnClickListener(digitClickListener);
		digit1Button.setOnClickListener(digitClickListener);
		digit2Button.setOnClickListener(digitClickListener);
		digit3Button.setOnClickListener(digitClickListener);
		digit4Button.setOnClickListener(digitClickListener);
		digit5Button.setOnClickListener(digitClickListener);
		digit6Button.setOnClickListener(digitClickListener);
		digit7Button.setOnClickListener(digitClickListener);
		digit8Button.setOnClickListener(digitClickListener);
		digit9Button.setOnClickListener(digitClickListener);
		
		deleteButton.setOnClickListener(digitClickListener);
		acceptButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// return the selected value to the activity
				((OnNumberSetListener)activity).onNumberSelected(Integer.valueOf("" + numberDisplay.getText()));
				dismiss();
			}								
		});
		
		cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}	
}
