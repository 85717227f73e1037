/*
 * Reads whether weather is shown from default shared preferences, defaulting to shown when the key
 * is unset.
 */
package com.valtaren.calephant.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class WeatherPrefs {
    public static boolean isWeatherShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("show_weather", true);
    }


}
