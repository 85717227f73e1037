/*
 * Lets the user enter a custom duration as days, hours and minutes and adds it to a spinner owned
 * by the caller. setSpinner must be called before either button is pressed, because both click
 * handlers use that spinner. Cancel returns the spinner to its first entry. Accept turns the three
 * fields into a minute count, inserts a label for it just before the spinner's last entry and
 * selects that label.
 */
package com.valtaren.calephant;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

public class CustomTimeDialog extends DialogFragment{

	EditText dayInput, hourInput, minuteInput;
	Spinner spinner;
	
	public void setSpinner(Spinner spinner){
		this.spinner = spinner;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		Dialog dialog = new Dialog(getActivity());
		dialog.setTitle("Custom time");
		return dialog;

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.customtime, container);
		dayInput = (EditText)v.findViewById(R.id.editText1);
		hourInput = (EditText)v.findViewById(R.id.editText2);
		minuteInput = (EditText)v.findViewById(R.id.editText3);
		
		Button cancelar = (Button) v.findViewById(R.id.idCancelar);
		Button aceptar = (Button) v.findViewById(R.id.idAceptar);


		dayInput.setFilters(new InputFilter[] { new RangeInputFilter("0", "2") });
		hourInput.setFilters(new InputFilter[] { new RangeInputFilter("0", "23") });
		minuteInput.setFilters(new InputFilter[] { new RangeInputFilter("0", "59") });
		
		
		cancelar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				spinner.setSelection(0);
				dismiss();
			}

		});

		aceptar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {										
				
				// Prefixing "0" lets an empty field parse as 0 ("" gives "0", "15" gives "015" =
				// 15). For example, 1 day, 2 hours and 5 minutes give 1440 + 120 + 5 = 1565.
				int totalmins = 24*60*Integer.valueOf("0"+dayInput.getText().toString());
				totalmins += 60*Integer.valueOf("0"+hourInput.getText().toString());
				totalmins += Integer.valueOf("0"+minuteInput.getText().toString());				
				
				ArrayAdapter<DurationLabel> adapter = (ArrayAdapter<DurationLabel>) spinner.getAdapter();
				
				// Inserting at count-1 keeps the old last entry last. With 5 entries the label
				// goes to index 4 and the count becomes 6, so count-2 selects index 4.
				adapter.insert(DurationLabel.formatMinutes(getActivity(),totalmins), adapter.getCount()-1);
				spinner.setSelection(adapter.getCount()-2);
				
				dismiss();
			}
		});


		return v;
	}
	
	
	
	
	
	
}
