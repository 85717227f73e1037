// Stands for the maker's shared widget palette and day-count helper.
package com.valtaren.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.valtaren.calephant.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ThemeColors {

    // Widget themes 1..n: {main colour (headers, background tint), secondary colour (month header)}.
    static final int[][] PALETTE = {
            {0xFF3F51B5, 0xFF303F9F}, // 1 indigo
            {0xFF009688, 0xFF00796B}, // 2 teal
            {0xFF1976D2, 0xFF0D47A1}, // 3 blue
            {0xFFE53935, 0xFFB71C1C}, // 4 red
            {0xFF424242, 0xFF212121}, // 5 dark grey
    };

    private static List<List<Integer>> themes;

    public static void load(Context context) {
        themes = new ArrayList<List<Integer>>();
        for (int[] theme : PALETTE) {
            themes.add(Arrays.asList(theme[0], theme[1]));
        }
    }

    public static int getThemeCount() {
        return PALETTE.length;
    }

    // theme is 1-based; values outside 1..n take the nearest theme.
    public static List<Integer> getColors(Context context, int theme) {
        if (themes == null) {
            load(context);
        }
        return themes.get(Math.max(1, Math.min(theme, PALETTE.length)) - 1);
    }

    // Days since 1973-01-01.
    public static int getDayIndex(Calendar calendar) {
        return CalendarUtils.daysSinceEpoch(calendar);
    }

    // Day index of the app's first install; today if the package is not found.
    public static int getInstallDayIndex(Context context) {
        Calendar installed = Calendar.getInstance();
        try {
            installed.setTimeInMillis(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return getDayIndex(installed);
    }
}
