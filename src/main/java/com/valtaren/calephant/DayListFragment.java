/*
 * Shows one day's events in a list under a header with that day's date, the day given by the
 * "current_page" argument. onCreate reads the page index and takes the hosting activity as its
 * EventActionListener; onCreateView inflates the page, sets the header and keeps the ListView.
 * refreshEvents fills that ListView from the application's store, so it must run after
 * onCreateView.
 */
package com.valtaren.calephant;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valtaren.calephant.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DayListFragment extends Fragment{
	
	Calendar dayCalendar;
	// page number: day offset from 1 Jan 1973
    private int pageIndex;
    ArrayList<Elemento> events = new ArrayList<>();
    // list view kept to update its data from outside the class
    ListView listView;
    EventAdapter adapter=null;

    CalendarUtils utils = new CalendarUtils();
    int hourHeight;

    EventActionListener host;
    
	/**
	 * The first call creates the adapter and attaches it; later calls only hand it the new list.
	 * Any failure, such as listView still null before onCreateView, is printed and shown as a
	 * message instead of thrown.
	 */
	void refreshEvents(){
		try{
			ArrayList<Elemento> dayEvents = ((AppClass)getActivity().getApplicationContext()).getStore().getEventsForDay(pageIndex);
			if(adapter==null){
				adapter = new EventAdapter(getActivity(),dayEvents,pageIndex,true,false,1);
				listView.setAdapter(adapter);				
			}else{
				adapter.setEvents(dayEvents, pageIndex);
			}
		}catch(Exception e){
			e.printStackTrace();
			utils.showMessage(getActivity(), "PageDayListFragment", "actualiza", e.getMessage());
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Store instance variables
		host = (EventActionListener)getActivity();
        // Without arguments the page is 0, the first day of the count.
        pageIndex = getArguments() != null ? getArguments().getInt("current_page") : 0;
        hourHeight=getResources().getDimensionPixelSize(R.dimen.hora);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_dia_lista, container, false);
		listView=(ListView)rootView.findViewById(R.id.listaEventos);
		TextView nombre=(TextView)rootView.findViewById(R.id.nombreDia);
		DateFormatter dateFormatter=new DateFormatter(getActivity());
		// Los días se cuentan desde el 1 de enero de 1973
		dayCalendar=new GregorianCalendar(1973,0,1,0,0,0);
		// add rolls over months and years, so page 31 gives 1 February 1973 and page 365 gives 1
		// January 1974.
		dayCalendar.add(Calendar.DAY_OF_YEAR, pageIndex);
		String fecha=dateFormatter.formatDateWithYear(dayCalendar);
		
		nombre.setText(fecha);
		// Tapping the page outside the list items clears the selected event.
		rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				((EventActionListener)DayListFragment.this.getActivity()).clearSelection();

            }
        });
				
		return rootView;
	}
}
