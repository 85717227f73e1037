/*
 * Keeps per-app purchase flags in the default SharedPreferences and answers license queries from
 * them. Each flag is a numeric string made by generatePayload and accepted by isValidLicense. A
 * missing flag reads as "0", which fails that check. Flags are written in two ways: saveInventory
 * rewrites them from a store inventory, setting or removing each one, and savePurchase sets a
 * single flag after one purchase. The outer static methods choose a nested class through
 * getAppIndex, which looks at the package name, and they return a blank key or SKU when neither
 * app matches.
 */
package com.valtaren.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valtaren.util.ThemeColors;

import java.util.Calendar;

public class AppLicenses {
    /**
     * Holds the key, SKUs and preference keys for the app at index 0, which has three products:
     * full app, no ads and full widgets; each product has its own preference key.
     */
    public static class CalephantLicense {
        private static String keyPart4 = "mh99b/d/An6x6KIUlqK9SvHYkZeox+vMxaCZcdedRwl9/k88KOWdln2xdx7YVUQusUEx6YTJXzZTTA8pAzs2sNxhF05l1VJuK0euQ2uA3iOimxjkN6+oTZY1zZWqwZKgZ2HJlZ44cZ9J91q8wIDAQAB";
        private static String keyPart1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCg";
        private static String keyPart2 = "KCAQEAnpVkJIAnXtX9S2AQ3ym2V+G+uJY0VJfnvZoeWP2yvijkdG9cmFw5TKuHZ7Qved6yEomxrwm7akL8UfQ+ebMj";
        private static String keyPart3 = "8QZz6roRCfrbZxLqk9xD4ufvQqmTxWauyMv4KbVBREvF92epGS4PMt6H9zdSXdTL/71zJptgs+VHwjm2TzqdztSTr69rth/Cp9wxyqRSRFAlush4x";

        /**
         * Joins the parts in the order 1, 2, 3, 4, which is not the order they are declared in;
         * BillingManager.startSetup passes the result to IabHelper.
         */
        public static String getPublicKey() {
            return keyPart1 + keyPart2 + keyPart3 + keyPart4;
        }

        /**
         * Brings all three flags in line with the inventory: a purchase that is owned, in state 0
         * and carries a valid payload gets a fresh payload, and anything else removes the flag, so
         * a purchase missing from the inventory clears local access.
         */
        public static void saveInventory(Context context, Inventory inventory) {
            boolean fullApp = isPurchased(inventory, "com.valtaren.calephant.full_app");
            boolean noAds = isPurchased(inventory, "com.valtaren.calephant.no_ads");
            boolean fullWidgets = isPurchased(inventory, "com.valtaren.calephant.full_widgets");

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            if (fullApp) {
                editor.putString("abcdefg", generatePayload());
            } else {
                editor.remove("abcdefg");
            }
            if (noAds) {
                editor.putString("aceg", generatePayload());
            } else {
                editor.remove("aceg");
            }
            if (fullWidgets) {
                editor.putString("qwerty", generatePayload());
            } else {
                editor.remove("qwerty");
            }
            // commit writes synchronously, so all three changes land in one write before the
            // method returns.
            editor.commit();
        }

        /**
         * Sets only the flag whose SKU matches and never removes one; an unknown SKU writes
         * nothing, and a null SKU throws from sku.equals.
         */
        public static void savePurchase(Context context, String sku) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            if (sku.equals("com.valtaren.calephant.full_app")) {
                editor.putString("abcdefg", generatePayload());
                editor.commit();
            } else if (sku.equals("com.valtaren.calephant.no_ads")) {
                editor.putString("aceg", generatePayload());
                editor.commit();
            } else if (sku.equals("com.valtaren.calephant.full_widgets")) {
                editor.putString("qwerty", generatePayload());
                editor.commit();
            }
        }

        /**
         * An absent flag comes back as "0" and returns false early; a stored non-numeric value
         * would throw NumberFormatException from isValidLicense.
         */
        public static boolean isFullAppPurchased(Context context) {
            String state = PreferenceManager.getDefaultSharedPreferences(context).getString("abcdefg", "0");
            if (state.contentEquals("0"))
                return false;
            return AppLicenses.isValidLicense(state);
        }

        // Produces a value that passes isValidLicense.
        public static String generatePayload() {
            // Math.random() * 1000 truncates to some k from 0 to 999, so the value is k*331 -
            // 123454321; for k = 2 it is 662 - 123454321 = -123453659.
            return "" + ((long) (Math.random() * 1000.0) * 331L - 123454321L);
        }

        public static boolean isNoAdsPurchased(Context context) {
            String state = PreferenceManager.getDefaultSharedPreferences(context).getString("aceg", "0");
            if (state.contentEquals("0"))
                return false;
            return AppLicenses.isValidLicense(state);
        }

        public static boolean isFullWidgetsPurchased(Context context) {
            String state = PreferenceManager.getDefaultSharedPreferences(context).getString("qwerty", "0");
            if (state.contentEquals("0"))
                return false;
            return AppLicenses.isValidLicense(state);
        }

        /**
         * Returns 2 when the full-widgets or full-app flag is valid, 1 when today's day index is
         * before the fixed cutoff and fewer than 8 days have passed since install, and 0
         * otherwise; daysLeft holds this state, not a count of days, and the no-ads flag plays no
         * part.
         */
        public static int getTrialState(Context context) {
            int daysLeft = 0;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing flag reads as "0", which gives false here because 123454321 % 331 = 258.
            Boolean fullWidgets = AppLicenses.isValidLicense(prefs.getString("qwerty", "0"));
            Boolean fullApp = AppLicenses.isValidLicense(prefs.getString("abcdefg", "0"));
            Calendar now = Calendar.getInstance();
            int daysFromInstall = ThemeColors.getDayIndex(now) - ThemeColors.getInstallDayIndex(context);
            Calendar finalTrialDate = Calendar.getInstance();
            finalTrialDate.set(2016, 11, 31, 0, 0);

            if (fullWidgets || fullApp)
                daysLeft = 2;
            else if (ThemeColors.getDayIndex(finalTrialDate) > ThemeColors.getDayIndex(now) && (daysFromInstall < 8))
                daysLeft = 1;
            return daysLeft;
        }

        /**
         * True when the no-ads or full-app flag holds a valid value; the full-widgets flag is not
         * consulted.
         */
        public static boolean hasAnyLicense(Context context) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String noAds = prefs.getString("aceg", "0");
            String fullApp = prefs.getString("abcdefg", "0");
            Boolean isNoAdsValid = AppLicenses.isValidLicense(noAds);
            Boolean isFullAppValid = AppLicenses.isValidLicense(fullApp);

            if (isNoAdsValid || isFullAppValid) {
                if (!noAds.contentEquals("0") || !fullApp.contentEquals("0")) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Uses the same flag scheme for the app at index 1, which has one product and one preference
     * key.
     */
    public static class WeeklyPlannerLicense {
        public static String installationDateKey = "newInstallationDate";
        private static String keyPart1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgBm/dlkNBEBKv";
        private static String keyPart2 = "hW/Bp3IQLV+1izmb9wTg/O1xd6D+ZUoa1hULtrmDixlKxLJ6l2Z0lU6QXTAZxN01+sTW44PNuvlYzXKSf6V+/";
        private static String keyPart3 = "4xuf4ZwuTzouo31yigOMnxNJZ8cDu2vAcJ5IwpvPlkxCVLmhxcr6Vp80wdP0FlOhSPU2RQDif5xWvv";
        private static String keyPart4 = "rsWBx9z5697vtaBykf9JQLSAlU/a/J906zd5wZ1o3XLWK2u33lu746B5UwsIDO/5Gpxt+jF8bzx+L0k9C1JBCYyL";
        private static String keyPart5 = "gWV8i+1uZ3kHe+CX5WXrRLI1d6NdxIbMIx/fY8WFqxmVWq+OyEzUyDsCM0U7dugfeqQto0uwcgKSXQIDAQAB";

        /**
         * Joins the five parts in the order they are declared.
         */
        public static String getPublicKey() {
            return keyPart1 + keyPart2 + keyPart3 + keyPart4 + keyPart5;
        }

        /**
         * Sets the single full-app flag when the inventory holds a valid, owned purchase, and
         * removes it otherwise.
         */
        public static void saveInventory(Context context, Inventory inventory) {
            boolean fullApp = isPurchased(inventory, "com.valtaren.weeklyplanner.full_app");

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            if (fullApp) {
                editor.putString("fhsdfsdhf", generatePayload());
            } else {
                editor.remove("fhsdfsdhf");
            }
            editor.commit();
        }

        public static void savePurchase(Context context, String sku) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            if (sku.equals("com.valtaren.weeklyplanner.full_app")) {
                editor.putString("fhsdfsdhf", generatePayload());
                editor.commit();
            }
        }

        // Produces a value that passes isValidLicense.
        public static String generatePayload() {
            return "" + ((long) (Math.random() * 1000.0) * 331L - 123454321L);
        }
    }

    /**
     * A purchase counts only when the inventory has it, its purchase state is 0 and its developer
     * payload passes isValidLicense. Any exception, such as a null inventory or a non-numeric
     * payload, is printed and gives false.
     */
    public static boolean isPurchased(Inventory inventory, String sku) {
        boolean purchased = false;
        try {
            if (inventory.hasPurchase(sku)) {
                Purchase purchase = inventory.getPurchase(sku);
                int purchaseState = purchase.getPurchaseState();
                String license = purchase.getDeveloperPayload();

                if (purchaseState == 0 && isValidLicense(license)) {
                    purchased = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return purchased;
    }

    // 0 for Calephant, 1 for the weekly planner, -1 otherwise.
    static int getAppIndex(Context context) {
        if (context.getPackageName().contains("com.valtaren.calephant"))
            return 0;
        else if (context.getPackageName().contains("com.valtaren.weekyplanner"))
            return 1;
        else
            return -1;
    }

    // A license value is valid when, offset by 123454321, it is a multiple of 331.
    public static boolean isValidLicense(String license) {
        // Long.valueOf throws NumberFormatException on null or non-numeric input; callers either
        // catch it or fall back on the "0" default. For example, -123453659 + 123454321 = 662 =
        // 2*331, which is valid, while "0" gives 123454321 % 331 = 258, which is invalid.
        long x = Long.valueOf(license);
        if ((x + 123454321L) % 331L == 0L) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Dispatches on getAppIndex; for index -1 no case matches and nothing is written.
     */
    public static void saveInventory(Context mContext, Inventory mInventory) {
        switch (AppLicenses.getAppIndex(mContext)) {
            case 0:
                CalephantLicense.saveInventory(mContext, mInventory);
            case 1:
                WeeklyPlannerLicense.saveInventory(mContext, mInventory);
        }
    }

    /**
     * Dispatches on getAppIndex in the same way; for index -1 no flag is touched.
     */
    public static void savePurchase(Context context, String sku) {
        switch (AppLicenses.getAppIndex(context)) {
            case 0:
                CalephantLicense.savePurchase(context, sku);
            case 1:
                WeeklyPlannerLicense.savePurchase(context, sku);
        }
    }

    /**
     * Returns a blank key when the package matches neither app, and BillingManager.startSetup then
     * builds its helper with that blank key.
     */
    public static String getPublicKey(Context context) {
        String publicKey = "";
        switch (AppLicenses.getAppIndex(context)) {
            case 0:
                publicKey = CalephantLicense.getPublicKey();
                break;
            case 1:
                publicKey = WeeklyPlannerLicense.getPublicKey();
                break;
        }
        return publicKey;
    }

    /**
     * Returns a blank payload for index -1; a blank payload would fail isValidLicense with
     * NumberFormatException.
     */
    public static String generatePayload(Context context) {
        String payload = "";
        switch (AppLicenses.getAppIndex(context)) {
            case 0:
                payload = CalephantLicense.generatePayload();
                break;
            case 1:
                payload = WeeklyPlannerLicense.generatePayload();
                break;
        }
        return payload;
    }

    public static String getFullAppSku(Context context) {
        String sku = "";
        switch (AppLicenses.getAppIndex(context)) {
            case 0:
                sku = "com.valtaren.calephant.full_app";
                break;
            case 1:
                sku = "com.valtaren.weeklyplanner.full_app";
                break;
        }
        return sku;
    }

    /**
     * The app at index 1 has no no-ads product, so indexes 1 and -1 both give a blank SKU.
     */
    public static String getNoAdsSku(Context context) {
        String sku = "";
        switch (AppLicenses.getAppIndex(context)) {
            case 0:
                sku = "com.valtaren.calephant.no_ads";
                break;
            case 1:
                sku = "";
                break;
        }
        return sku;
    }

    /**
     * Only index 0 has a widgets product; every other index gives a blank SKU.
     */
    public static String getFullWidgetsSku(Context context) {
        String sku = "";
        switch (AppLicenses.getAppIndex(context)) {
            case 0:
                sku = "com.valtaren.calephant.full_widgets";
                break;
            case 1:
                sku = "";
                break;
        }
        return sku;
    }
}
