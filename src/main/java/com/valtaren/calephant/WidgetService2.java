/*
 * Hands each widget list request, such as the agenda widget's list, a DayWidgetFactory built from
 * the application context and the intent.
 */
package com.valtaren.calephant;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService2 extends RemoteViewsService {

	public WidgetService2() {
		super();
	}
	
	public DayWidgetFactory createFactory(Intent intent) {
		return new DayWidgetFactory(getApplicationContext(),intent);
	}
	
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return createFactory(intent);
	}
}
