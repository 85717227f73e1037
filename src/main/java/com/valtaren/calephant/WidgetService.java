/*
 * Hands each widget list request an EventsWidgetFactory built from the application context and the
 * request's intent.
 */
package com.valtaren.calephant;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {

	public WidgetService() {
		super();
	}
	
	public EventsWidgetFactory createFactory(Intent intent) {
		return new EventsWidgetFactory(getApplicationContext(),intent);
	}
	
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return createFactory(intent);
	}
}
