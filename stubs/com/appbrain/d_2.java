// Stand-in for the AppBrain ad SDK's entry class, under the obfuscated name the callers use:
// init does nothing, and the offer wall only shows a "No offers" toast.
package com.appbrain;

import android.content.Context;
import android.widget.Toast;

public class d_2 {

    // SDK init.
    public static void a(Context context) {
    }

    // The ad service.
    public static Ads a() {
        return new Ads();
    }

    public static class Ads {

        // Label of the offer-wall button.
        public String b(Context context) {
            return "More apps";
        }

        // Shows the offer wall.
        public void a(Context context) {
            Toast.makeText(context, "No offers", Toast.LENGTH_SHORT).show();
        }
    }
}
