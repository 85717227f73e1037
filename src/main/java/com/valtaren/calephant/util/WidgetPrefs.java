/*
 * Stores widget settings in default shared preferences: one global hour picker choice, plus a
 * theme and a transparency kept per widget id under keys such as Widget/42 and WidgetTrans/42.
 */
package com.valtaren.calephant.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class WidgetPrefs {
    static String hourPickerKey = "hour_picker";

    /**
     * The value is stored as a string and parsed here; an unset key gives 0, and a non-numeric
     * value throws NumberFormatException.
     */
    public static int getHourPicker(Context context) {

        return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(hourPickerKey,"0"));
    }

    /**
     * A widget with no saved theme gets 3, and one with no saved transparency gets 100.
     */
    public static int getWidgetTheme(Context context,long widgetId) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("Widget/"+widgetId,3);
    }

    public static void setWidgetTheme(Context context,long widgetId, int theme) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("Widget/"+widgetId,theme).commit();
    }

    public static int getWidgetTransparency(Context context,long widgetId) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("WidgetTrans/"+widgetId,100);
    }

    public static void setWidgetTransparency(Context context,long widgetId, int transparency) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("WidgetTrans/"+widgetId,transparency).commit();
    }


}
