/*
 * Manages the app's password lock. The password and its flags are kept in default shared
 * preferences, and the live restricted and suppressed flags are kept on the application object. An
 * activity calls checkLockOnStart when it starts; that call finishes the activity, opens the
 * password screen or lets it through, and then records the activity's class name as the last one
 * started. lockIfLeavingApp clears suppressed only if that same activity is still the last one
 * recorded, so the next start asks for the password again.
 */
package com.valtaren.calephant.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.valtaren.calephant.AppClass;
import com.valtaren.calephant.PasswordGet;
import com.valtaren.calephant.R;

public class PasswordHelper {

    /**
     * The Boolean is unboxed, so a null state throws.
     */
    public static void setLockState(Context ctx, Boolean state) {
        AppClass appState = getAppState(ctx);
        appState.setRestricted(state.booleanValue());
    }
    /**
     * Removing passwordnotused makes isPasswordUnused read its default of true again until the
     * next successful unlock.
     */
    public static void savePassword(Context ctx, String password){
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("password",password).commit();
    PreferenceManager.getDefaultSharedPreferences(ctx).edit().remove("passwordnotused").commit();
    }
    /**
     * Reads true when the flag is absent; only unlockWithPassword writes false.
     */
    public static boolean isPasswordUnused(Context ctx){
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("passwordnotused",true);
    }

    public static void clearPassword(Context ctx){
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().remove("password").commit();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().remove("passwordnotused").commit();
    }

    /**
     * Compares the stored string with the SHA-1 hex of the candidate, so a match needs the stored
     * value to be that digest; any exception while hashing leaves the result false.
     */
    public static boolean checkPassword(Context context,String testPassword){

        String pass = PreferenceManager.getDefaultSharedPreferences(context).getString("password", "");
        boolean result = false;

        try {
            if (pass.contentEquals(CalendarUtils.sha1Hex(testPassword)))
            {
                result = true;
            }
        } catch (Exception e1) {

        }
        return result;
    }

    public static void checkLockOnStart(Context context){
        // While restricted, only a class named MainActivity avoids being finished; the casts here
        // and in showPasswordScreen need the context to be an Activity.
        if (!context.getClass().getSimpleName().contentEquals("MainActivity") && getAppState(context).getRestricted()) {

            ((Activity) context).finish();
        }
        else if (!getAppState(context).getSuppressed()) {
                showPasswordScreen(context);
        }
        else {
            getAppState(context).setSuppressed(true);
        }
        // The class name is saved on every path, even after finish, so lockIfLeavingApp can tell
        // whether another activity has started since.
        saveLastStart(context);
    }

    /**
     * On success it also marks the password as used and sets suppressed, so checkLockOnStart lets
     * later starts through until lockApp or lockIfLeavingApp clears it.
     */
    public static boolean unlockWithPassword(Context context, String testPassword){
        boolean result = checkPassword(context, testPassword);
        if (result) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("passwordnotused",false).commit();
            getAppState(context).setRestricted(false);
            getAppState(context).setSuppressed(true);
        }
        return result;
    }

    public static void lockApp(Context context){
        getAppState(context).setSuppressed(false);
    }

    /**
     * Clears suppressed only when this activity is still the last one recorded; isLastStarted also
     * returns true when nothing has been saved yet.
     */
    public static void lockIfLeavingApp(Context context){
            if (isLastStarted(context))
            getAppState(context).setSuppressed(false);
    }

    /**
     * Both the activation switch and a non-empty stored password are required, and the switch
     * defaults to off.
     */
    public static boolean isPasswordActive(Context context) {
        Boolean active = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("password_activate",false);
        String password = PreferenceManager.getDefaultSharedPreferences(context).getString("password","");

        return (active && password.length()>0);
    }

    /**
     * Repeats the isPasswordActive test before launching PasswordGet with a slide transition.
     */
    public static void showPasswordScreen(Context context) {
        // Comprobamos si hay que mostrar la ventana
        Boolean active = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("password_activate",false);
        String password = PreferenceManager.getDefaultSharedPreferences(context).getString("password","");

        if (active && password.length()>0) {
            Intent i=new Intent(context,PasswordGet.class);
            context.startActivity(i);

            ((Activity) context).overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
        }

    }

    public static boolean isLastStarted(Context context){
        String lastStart = PreferenceManager.getDefaultSharedPreferences(context).getString("lastStart",context.getClass().getSimpleName());
        return lastStart.contentEquals(context.getClass().getSimpleName());
    }

    public static void saveLastStart(Context context){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lastStart",context.getClass().getSimpleName()).commit();
    }

    /**
     * The cast needs the app's application class to be AppClass, which holds the restricted and
     * suppressed flags.
     */
    private static AppClass getAppState(Context ctx) {
        return ((AppClass) ctx.getApplicationContext());
    }

}
