/*
 * Turns a minute count into a label of days, hours and minutes joined by spaces, and keeps the
 * count beside the text; toString gives the label.
 */
package com.valtaren.calephant;

import android.content.Context;

public class DurationLabel {

	String text;
	int minutes;
	
	DurationLabel(String cad, int mins) {
		text = cad;
		minutes = mins;
	}

	static DurationLabel formatMinutes(Context context,int minutos) {
		int days = minutos / 1440;
		int resto = minutos % 1440;
		int horas = resto / 60;
		int mins =  resto % 60;
		String cad = "";
		if (days>0) { cad = "" +context.getResources().getQuantityString(R.plurals.Ndays, days,days);
					  if ((horas > 0) || (mins >0)) cad = cad + " ";
		}
		if (horas>0) { cad = cad +context.getResources().getQuantityString(R.plurals.Nhours, horas,horas);
		  			   if (mins > 0)  cad = cad + " ";
		}
		// A zero count still gets a minutes label, so the text is never empty; 1500 gives one day
		// and one hour with a space between.
		if ((mins>0) || (cad.length() == 0)) cad = cad + context.getResources().getQuantityString(R.plurals.Nmins, mins,mins);
		return (new DurationLabel(cad, minutos));
	}
	
	@Override
	public String toString() {
		return(text);
	}
}
