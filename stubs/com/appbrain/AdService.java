// Stand-in for the AppBrain ad SDK's ad service: the offer wall only shows a "No offers" toast.
package com.appbrain;

import android.content.Context;
import android.widget.Toast;

public class AdService {

    public String getOfferWallButtonLabel(Context context) {
        return "More apps";
    }

    public void showOffers(Context context) {
        Toast.makeText(context, "No offers", Toast.LENGTH_SHORT).show();
    }
}
