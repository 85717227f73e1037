/*
 * On any broadcast it receives, logs a line, then asks CalendarUtils to send its refresh broadcast
 * and then to update every widget, in that order.
 */
package com.valtaren.calephant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valtaren.calephant.util.CalendarUtils;

public class NativeEventChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent data) {
        Log.d("something", "updating");
        CalendarUtils.sendRefreshBroadcast(context);
        CalendarUtils.updateAllWidgets(context);
    }
}
