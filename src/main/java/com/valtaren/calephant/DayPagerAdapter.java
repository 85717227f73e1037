/*
 * Supplies the pages of a day-by-day ViewPager. Each page index is a day offset from 1 January
 * 1973, and each page is a new DayFragment given its index and a shared list of hour labels.
 * fragmentsByPosition follows the pager's lifecycle: instantiateItem adds to it and destroyItem
 * removes from it, so getFragmentAt finds only pages that exist now. Page titles show the weekday
 * and day of month in upper case, in bold on the page whose index equals today's day count.
 */
package com.valtaren.calephant;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.valtaren.calephant.util.CalendarUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DayPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {


    FragmentManager fragmentManager;
    private DayFragment currentFragment;
    SparseArray<Fragment> fragmentsByPosition = new SparseArray<>();
    /**
     * Fixed number of pages; indexes run from 0 to 72999.
     */
    private int pageCount = 73000;
    ArrayList<String> hourLabels = new ArrayList<String>();
    Context context;

    public DayPagerAdapter(Context context, FragmentManager fm){
        super(fm);

        this.fragmentManager = fm;
        this.context = context;

        // Builds 25 labels for hours 0 to 24. A lenient Calendar rolls hour 24 over to the next
        // midnight, so the last label repeats the 12 am label.
        for(int x = 0; x < 25; x++){

            Calendar myCalendar = Calendar.getInstance();
            myCalendar.clear();
            myCalendar.set(Calendar.HOUR_OF_DAY, x);

            // Two-digit 12-hour hour, a newline, then the am/pm marker, all lower-cased; hour 13
            // gives "01" over "pm" in English.
            String hourLabel = DateFormat.format("hh\na", myCalendar).toString().toLowerCase();

            hourLabels.add(hourLabel);

        }
    }

    @Override
    public Fragment getItem(int i) {

        // The pager calls this only when a page has no saved fragment; currentFragment keeps just
        // the last one created.
        currentFragment = new DayFragment();

        Bundle b = new Bundle();
        // Every page gets the same label list under "hora12" and its own index under
        // "current_page".
        b.putStringArrayList("hora12", hourLabels);
        b.putInt("current_page", i);
        currentFragment.setArguments(b);
        return currentFragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment =
                (Fragment) super.instantiateItem(container, position);
        // Records the fragment whether the base class created it or restored it, so getFragmentAt
        // also works for restored pages.
        fragmentsByPosition.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragmentsByPosition.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount(){
        return this.pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        int today = CalendarUtils.daysSinceEpoch(Calendar.getInstance());

        Calendar myCalendar = new GregorianCalendar(1973,0,1,0,0,0);
        // Position 0 is 1 January 1973; position 31, for example, gives 1 February 1973.
        myCalendar.add(Calendar.DAY_OF_YEAR,position);

        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE dd", CalendarUtils.getPreferredLocale(context));

        SpannableStringBuilder temp = new SpannableStringBuilder(dateFormat.format(myCalendar.getTime()).toUpperCase());

        // Bolds the whole title when this page's index equals today's day count from
        // CalendarUtils.
        if (position == today) {
            temp.setSpan(new StyleSpan(Typeface.BOLD), 0, temp.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return temp;
    }

    public Fragment getFragmentAt(int position)
    {
        // Returns null when the page at that position is not instantiated at the moment.
        return fragmentsByPosition.get(position);
    }

}
