/*
 * Supplies a pager of 14400 WeekFragment pages and gives each page the same hour-label list plus
 * its own position. instantiateItem and destroyItem keep a SparseArray of the fragments currently
 * attached, so getFragmentAt can reach a live page and returns null once a page has been
 * destroyed.
 */
package com.valtaren.calephant;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;

public class HourPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

	/**
	 * Holds only the fragment most recently built by getItem; every call replaces it.
	 */
	private WeekFragment weekFragment ;
	SparseArray<android.support.v4.app.Fragment> fragments = new SparseArray<android.support.v4.app.Fragment>();
	
	android.support.v4.app.FragmentManager fragmentManager ;
	
	private int pageCount = 14400 ;

	ArrayList<String> hourLabels = new ArrayList<String>();

	public HourPagerAdapter(android.support.v4.app.FragmentManager fm) {
		super(fm);
		fragmentManager = fm ;
		// Builds 25 labels for hours 0 through 24, using the two-digit 12-hour hour, a newline and
		// the lowercased am/pm marker, so hour 13 gives "01\npm". cal.clear() leaves the hour as
		// the only set field, and the lenient default lets hour 24 roll to midnight, giving
		// "12\nam" again.
		for(int i=0;i<25;i++){
			Calendar cal=Calendar.getInstance();
			cal.clear();
			cal.set(Calendar.HOUR_OF_DAY, i);
			String hourLabel = DateFormat.format("hh\na", cal).toString().toLowerCase();
			hourLabels.add(hourLabel );
		}
	}
	
	
	@Override
	public android.support.v4.app.Fragment getItem(int position) {
		weekFragment = new WeekFragment();

		Bundle bundle = new Bundle() ;
		bundle.putStringArrayList("hora12", hourLabels);
		bundle.putInt("current_page", position);
		
		weekFragment.setArguments(bundle);	
		
		return weekFragment;

	}
	
	
	// Keep track of the live fragment for each position
	@Override
	public Object instantiateItem(ViewGroup container, int position){
		android.support.v4.app.Fragment fragment = (android.support.v4.app.Fragment) super.instantiateItem(container, position);
		// The fragment returned by super may be one the manager restored rather than a new getItem
		// result, so the map records whatever is actually attached.
		fragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object){
		// Removed before super tears the page down, so getFragmentAt never hands out a fragment
		// that is being destroyed.
		fragments.remove(position);
		super.destroyItem(container, position, object);
		
	}
	

	@Override
	public int getCount() {
		return pageCount;
	}

	public android.support.v4.app.Fragment getFragmentAt(int position){
		return fragments.get(position);
	}	
	
}
