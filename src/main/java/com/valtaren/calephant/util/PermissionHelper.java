/*
 * Checks and requests Android runtime permissions through the support library, with the calendar,
 * contacts and accounts permission names kept as shared strings. requestPermission asks only for a
 * permission that is not yet granted, and both hasPermission overloads log the outcome under the
 * tag permiso.
 */
package com.valtaren.calephant.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class PermissionHelper {
    public static String readCalendarPermission = "android.permission.READ_CALENDAR";
    public static String writeCalendarPermission = "android.permission.WRITE_CALENDAR";
    public static String calendarPermissionGroup = "android.permission-group.CALENDAR";
    public static String readContactsPermission = "android.permission.READ_CONTACTS";
    public static String getAccountsPermission = "android.permission.GET_ACCOUNTS";
    public static void requestPermission(Activity ctx,String permission,int requestCode){

        if (!hasPermission(ctx, permission)) {
            // An empty permission name falls back to requesting READ_CALENDAR.
            if(permission.length()==0){
                ActivityCompat.requestPermissions(ctx,new String[] {readCalendarPermission}, requestCode);
            }
            else{
                ActivityCompat.requestPermissions(ctx,new String[] {permission}, requestCode);
            }
        }

    }

    /**
     * Maps a numeric code to a permission name before checking it; only code 0 is mapped, to
     * READ_CONTACTS.
     */
    public static boolean hasPermission(Context ctx, int permission) {
        boolean perm;
        String permissionName = "";
        switch (permission) {
            case 0:
                permissionName = readContactsPermission;
                break;
        }

        if (ContextCompat.checkSelfPermission(ctx, permissionName)
                == PackageManager.PERMISSION_GRANTED) {
            Log.d("permiso", "true");
            perm = true;
        } else {
            perm = false;
            Log.d("permiso", "false");
        }
        return perm;
    }
    /**
     * Returns true only when the result equals PERMISSION_GRANTED, so a denied permission gives
     * false.
     */
    public static boolean hasPermission(Context ctx, String permission) {
        boolean perm;

        if (ContextCompat.checkSelfPermission(ctx, permission)
                == PackageManager.PERMISSION_GRANTED) {
            Log.d("permiso", "true");
            perm = true;
        } else {
            perm = false;
            Log.d("permiso", "false");
        }
        return perm;
    }
}
