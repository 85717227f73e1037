/*
 * Stores the widget's display settings in the default preferences and provides helpers around
 * them. Seven boolean keys, each defaulting to true, switch the event types on or off.
 * getEnabledTypes and getEnabledTypesString turn those keys into type indices 0 to 6, while
 * setTypeEnabled writes them by a position from 1 to 7, and setEnabledTypes bridges the two. Each
 * widget also keeps its own comma-separated type list under a key built from its id. The remaining
 * methods decide whether reminders apply today, format a minute count as text, and count or order
 * elements by the "1" mark in custom2.
 */
package com.valtaren.calephant.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valtaren.calephant.Elemento;
import com.valtaren.calephant.R;

import java.util.ArrayList;
import java.util.Calendar;

public class WidgetSettings {
	/**
	 * Preference keys for the seven type switches; every reader in this class treats a missing key
	 * as enabled.
	 */
	static String typeGeneric="generictype";
	static String typeClass="classtype";
	static String typeWork="worktype";
	static String typeBirth="birthtype";
	static String typeRemember="remembertype";
	static String typeHoliday="holidaytype";
	static String typeTask="tasktype";
	
    /**
     * Builds the list in fixed index order. With all switches on it gives 0 through 6, and with
     * class and birth off it gives 0, 2, 4, 5, 6.
     */
    public static ArrayList<Integer> getEnabledTypes(Context context) {
    	ArrayList<Integer> enabled=new ArrayList<Integer>();
    	
    	if(isGenericEnabled(context)) enabled.add(0);
    	if(isClassEnabled(context)) enabled.add(1);
    	if(isWorkEnabled(context)) enabled.add(2);
    	if(isBirthEnabled(context)) enabled.add(3);
    	if(isRememberEnabled(context)) enabled.add(4);
    	if(isHolidayEnabled(context)) enabled.add(5);
    	if(isTaskEnabled(context)) enabled.add(6);
    	
    	return enabled;
    }
    
    public static Boolean isGenericEnabled(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);	
    	return prefs.getBoolean(typeGeneric, true);
    }
    
    public static Boolean isClassEnabled(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	return prefs.getBoolean(typeClass, true);
    }
    
    public static Boolean isWorkEnabled(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	return prefs.getBoolean(typeWork, true);
    }
    
    public static Boolean isBirthEnabled(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);	
    	return prefs.getBoolean(typeBirth, true);
    }
    
    public static Boolean isRememberEnabled(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	return prefs.getBoolean(typeRemember, true);
    }
    
    public static Boolean isHolidayEnabled(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);	
    	return prefs.getBoolean(typeHoliday, true);
    }
    
    public static Boolean isTaskEnabled(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	return prefs.getBoolean(typeTask, true);
    }
    
    /**
     * Counts elements whose custom2 contains the character 1 anywhere, so "01" and "1" both count.
     */
    public int countMarked(ArrayList<Elemento> elementos) {
    	int count=0;
        
        for (int i = 0; i < elementos.size(); i++) {
    		Elemento elemento=elementos.get(i);
    		if(elemento.custom2.contains("1")) count++;
    	}
        
        return count;
    }
    
    /**
     * The same string joinTypes returns when all seven flags are true.
     */
    public String defaultTypes(){
    	return "0,1,2,3,4,5,6";
    }
    
    /**
     * Splits the count into whole days, then hours, then remaining minutes, renders each through
     * its plural resource and joins them with spaces. For example, 1530 gives 1 day, leaving 90,
     * which gives 1 hour and 30 minutes. The minutes part is added for any non-negative remainder,
     * so 60 gives an hour plus zero minutes, and a negative input returns an empty string.
     */
    public String formatMinutes(Context context,int minutes){
		String label="";
    	int days=0;
		if(minutes>=24*60){
			days=minutes/(24*60);
			minutes=(minutes%(24*60));
        	label=context.getResources().getQuantityString(R.plurals.Ndays, days, days);
        }
        int hours=0;
        if(minutes>=60){
        	hours=minutes/60;
        	minutes=minutes%60;
        	if(label.length()>0) label=label+" "+context.getResources().getQuantityString(R.plurals.Nhours, hours, hours);
        	else label=label+context.getResources().getQuantityString(R.plurals.Nhours, hours, hours);
        }
        if(minutes>=0){
        	if(label.length()==0) label=context.getResources().getQuantityString(R.plurals.Nmins, minutes, minutes);
        	else label=label+" "+context.getResources().getQuantityString(R.plurals.Nmins, minutes, minutes);
        }
        
        return label;
    }
    
    /**
     * The list is stored under "widgettypes" plus the id; a widget with no saved list gets all
     * seven types.
     */
    public String getWidgetTypes(Context context,long widgetId) {
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("widgettypes"+widgetId, defaultTypes());
	}
    
	/**
	 * Appends each enabled index with a comma and then drops the last comma. For example, only
	 * generic and task give "0,6", and no flags give an empty string.
	 */
	public String joinTypes(Boolean generic,Boolean classe,Boolean work,Boolean birth,Boolean remember,Boolean holiday,Boolean task) {
		String types="";
		
		if(generic) types+="0,";
		if(classe) types+="1,";
		if(work) types+="2,";
		if(birth) types+="3,";
		if(remember) types+="4,";
		if(holiday) types+="5,";
		if(task) types+="6,";
		
		if(types.length()>0) types=types.substring(0, types.length()-1);
		
		return types;
	}
    
    /**
     * The type is 1-based here, 1 for generic through 7 for task, which is one above the indices
     * the readers return. Any other value writes nothing, though the commit still runs.
     */
    public void setTypeEnabled(Context context,int type,Boolean enabled) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor editor = prefs.edit();
    	switch (type) {
	    	case 1:{
		    	editor.putBoolean(typeGeneric, enabled);
		    	break;
		    }case 2:{
		    	editor.putBoolean(typeClass, enabled);
		    	break;
		    }case 3:{
		    	editor.putBoolean(typeWork, enabled);
		    	break;
		    }case 4:{
		    	editor.putBoolean(typeBirth, enabled);
		    	break;
		    }case 5:{
		    	editor.putBoolean(typeRemember, enabled);
		    	break;
		    }case 6:{
		    	editor.putBoolean(typeHoliday, enabled);
		    	break;
		    }case 7:{
		    	editor.putBoolean(typeTask, enabled);
		    	break;
		    }
    	}
    	editor.commit();
    }
    
    public void setWidgetTypes(Context context,long widgetId,String types) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=prefs.edit();
		editor.putString("widgettypes"+widgetId, types);
		editor.commit();
	}
    
    /**
     * Each listed index from 0 to 6 turns on the switch at position index plus one, every unlisted
     * switch is turned off, and values outside that range are ignored. Null counts as an empty
     * array and disables all seven. For example, {0, 5} leaves only generic and holiday on. Each
     * of the seven writes commits separately.
     */
    public void setEnabledTypes(Context context,int[] types) {
    	if(types==null) types=new int[0];
    	
    	for (int i = 1; i < 8; i++) {
    		Boolean enabled=false;
    		for (int j = 0; j < types.length; j++) {
    			if(types[j]==(i-1)) enabled=true;
    		}
    		
    		setTypeEnabled(context,i, enabled);
    	}
    }
    
    /**
     * The "remind" setting is stored as a number string. 0 always reminds and 3 never does. 2
     * skips Saturday and Sunday, and any other value skips Friday and Saturday. A string that is
     * not a number makes Integer.valueOf throw.
     */
    public boolean shouldRemind(Context context){
    	boolean remind=true;
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	int remindSetting=Integer.valueOf(prefs.getString("remind", "0"));
    	
    	if(remindSetting==0) remind=true;
    	else{
    		if(remindSetting==3) remind=false;
    		else{
    			if(remindSetting==2){
    				Calendar calToday=Calendar.getInstance();
					int day_of_week_today=calToday.get(Calendar.DAY_OF_WEEK);
					
					if(day_of_week_today==Calendar.SUNDAY || day_of_week_today==Calendar.SATURDAY){
						remind=false;
					}
    			}else{
    				Calendar calToday=Calendar.getInstance();
					int day_of_week_today=calToday.get(Calendar.DAY_OF_WEEK);
					
					if(day_of_week_today==Calendar.FRIDAY || day_of_week_today==Calendar.SATURDAY){
						remind=false;
					}
    			}
    		}
    	}
    	
    	return remind;
    }
    
    /**
     * Pads the enabled list to eight entries by repeating its first index, so at least one type
     * must be enabled. For example, [2, 5] becomes [2, 5, 2, 2, 2, 2, 2, 2].
     */
    public ArrayList<Integer> getEnabledTypesFilled(Context context) {
    	ArrayList<Integer> types = getEnabledTypes(context);
		
		for (int i = types.size(); i < 8; i++) {
			types.add(types.get(0));
		}
		
		return types;
    }
    
    /**
     * Returns a new list with the marked elements first, meaning those whose custom2 contains "1",
     * and the rest after them, keeping input order within each group. A null list gives an empty
     * result.
     */
    public ArrayList<Elemento> sortByMarked(ArrayList<Elemento> list) {
    	ArrayList<Elemento> marked=new ArrayList<Elemento>();
    	ArrayList<Elemento> unmarked=new ArrayList<Elemento>();
    	ArrayList<Elemento> sorted=new ArrayList<Elemento>();
    	ArrayList<Elemento> heads=new ArrayList<Elemento>();
    	
    	if(list!=null){
    		for (int i = 0; i < list.size(); i++) {
    			Elemento elemento=list.get(i);
    			if(elemento.custom2.contains("1")) marked.add(elemento);
    			else unmarked.add(elemento);
    		}
    		sorted.addAll(heads);sorted.addAll(marked);sorted.addAll(unmarked);
    	}
    	
    	return sorted;
    }
    
    /**
     * Reads the same seven keys with the same defaults and passes them to joinTypes, so the result
     * is getEnabledTypes as a string. For example, with class and task off it gives "0,2,3,4,5".
     */
    public String getEnabledTypesString(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	
    	return joinTypes(prefs.getBoolean(typeGeneric, true),
    			prefs.getBoolean(typeClass, true),
    			prefs.getBoolean(typeWork, true),
    			prefs.getBoolean(typeBirth, true),
    			prefs.getBoolean(typeRemember, true),
    			prefs.getBoolean(typeHoliday, true),
    			prefs.getBoolean(typeTask, true));
    }
    
}
