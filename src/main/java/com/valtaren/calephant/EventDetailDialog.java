/*
 * Shows one calendar event in a frameless dialog. onCreateView reads the serialized Elemento from
 * the arguments and wires the share, edit and delete buttons, then bindEvent fills in the title,
 * dates, type, recurrence, reminders, location, description and participants. Edit and delete hand
 * the event back to the host activity through EventActionListener, and the dialog is dismissed
 * after each. Reminders and attendees come either from strings stored on the event or, when
 * hasAlarm or hasAtendee is set, from AccountsProvider queries keyed by the event id. Participant
 * rows are built by addContact for parsed records or by addParticipantContacts for contact lookup
 * keys, and both append to participantsLayout.
 */
package com.valtaren.calephant;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtaren.calephant.util.AccountsProvider;
import com.valtaren.calephant.util.CalendarUtils;
import com.valtaren.calephant.util.WidgetSettings;
import com.rey.material.widget.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EventDetailDialog extends DialogFragment{
	boolean loaded=false;
	View rootView;
	TextView titleView, startView, typeView, repeatView, locationView, descriptionView;
	ImageView editIcon;
	/**
	 * The event being shown. onCreateView sets it from the "elemento" argument and bindEvent sets
	 * it again; the click handlers read it when they run.
	 */
	Elemento event;
	/**
	 * The host activity cast to EventActionListener in onCreateView; the cast throws if the
	 * activity does not implement that interface.
	 */
	EventActionListener listener;
	LinearLayout participantsLayout;
	private EventRepository store;
	RelativeLayout eventLayout;
	/**
	 * Start and end moments rebuilt by bindEvent from day offsets and minute counts; the start
	 * year also feeds the age shown for type 3 events.
	 */
	Calendar startCalendar, endCalendar;
	/**
	 * Matched in onActivityResult. Nothing in this class assigns it, so it keeps its default of 0.
	 */
	int requestCode;
	SharedPreferences preferences;
	CalendarUtils utils = new CalendarUtils();

	@Override

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The frameless style is applied only when this boolean resource is true; otherwise the
		// dialog keeps the default DialogFragment style.
		if (getResources().getBoolean(R.bool.is_post_api_11)) {
			setStyle(STYLE_NO_FRAME, R.style.DialogMuestra);
		}

	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog=super.onCreateDialog(savedInstanceState);
		dialog.setCanceledOnTouchOutside(true);
		// Title removal has to be requested before the dialog's content is installed, so it is
		// done here rather than in onCreateView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
		return dialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		// Only a successful result for the stored request code acts here: it passes RESULT_OK to
		// the host's own caller and finishes the whole host activity, not just this dialog.
		if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
			Intent i = new Intent(getActivity(), EventDetailDialog.class);
			getActivity().setResult(Activity.RESULT_OK, i);
			getActivity().finish();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.muestra_eventov4, container, false);
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		store=(((AppClass)getActivity().getApplicationContext()).getStore());
		eventLayout=(RelativeLayout)rootView.findViewById(R.id.eventov2);
		titleView=(TextView)rootView.findViewById(R.id.idAsunto);
		startView=(TextView)rootView.findViewById(R.id.idInicial);
		editIcon=(ImageView)rootView.findViewById(R.id.idEdit);editIcon.setVisibility(View.GONE);
		repeatView=(TextView)rootView.findViewById(R.id.idRepeticiones);
		typeView=(TextView)rootView.findViewById(R.id.idTipo);
		locationView=(TextView)rootView.findViewById(R.id.idUbicacion);
		descriptionView=(TextView)rootView.findViewById(R.id.idDescripcion);
		participantsLayout=(LinearLayout)rootView.findViewById(R.id.idParticipantes);

		// The arguments must carry a serializable Elemento under "elemento"; without it event is
		// null and the readOnly check below throws.
		event=(Elemento)getArguments().getSerializable("elemento");
		listener=(EventActionListener)getActivity();

		FloatingActionButton borrar=(FloatingActionButton)rootView.findViewById(R.id.idEliminar);
		FloatingActionButton editar=(FloatingActionButton)rootView.findViewById(R.id.idEditar);
		FloatingActionButton compartir=(FloatingActionButton)rootView.findViewById(R.id.idCompartir);
		// Read-only events (readOnly above 0) keep only the share button. Delete and edit are
		// hidden, so their listeners can never fire.
		if (event.readOnly>0){
			borrar.setVisibility(View.GONE);
			editar.setVisibility(View.GONE);
		}
		compartir.setVisibility(View.VISIBLE);
		compartir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The share action runs 80 ms after the tap on a new Handler; any exception,
				// including having no share target, is caught and ignored.
				new Handler().postDelayed(new Runnable(){

					@Override
					public void run() {
						try {
							Resources res=getResources();
							// The message reuses the already bound type, start and repeat texts,
							// so it depends on bindEvent having run. The location and description
							// lines are added only when those fields are non-empty.
							String msg=typeView.getText()+"\n";
							msg+=""+res.getString(R.string.hint_what)+": "+event.asunto+"\n";
							msg+=""+res.getString(R.string.when_label)+": "+startView.getText()+"\n";
							msg+=""+res.getString(R.string.repeats_label)+": "+repeatView.getText()+"\n";
							if (event.ubicacion.length()>0){
								msg+=""+res.getString(R.string.hint_where)+": "+event.ubicacion+"\n";
							}
							if (event.descripcion.length()>0){
								msg+=""+res.getString(R.string.hint_description)+": "+event.descripcion+"\n";
							}
							msg+="\nEvent created by Calephant:\n";
							msg+="https://play.google.com/store/apps/details?id=com.valtaren.calephant"+"\n";
							Intent sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.putExtra(Intent.EXTRA_TEXT, ""+msg);
							sendIntent.setType("text/plain");
							startActivity(Intent.createChooser(sendIntent, res.getString(R.string.abc_shareactionprovider_share_with)));

						}catch(Exception e){
						}
					}
				},80);

			}
		});
		editar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// After the delay the host receives the event to edit and the dialog is dismissed;
				// an exception in either step is caught and can leave the dialog open.
				new Handler().postDelayed(new Runnable(){

					@Override
					public void run() {
						try {
							listener.editEvent(event);
							getDialog().dismiss();
						}catch(Exception e){
						}
					}
				},80);

			}
		});
		borrar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Same delayed pattern as edit, but the host is asked to delete the event.
				new Handler().postDelayed(new Runnable(){

					@Override
					public void run() {
						try {
							listener.deleteEvent(event);
							getDialog().dismiss();
						}catch(Exception e){
						}
					}
				},80);

			}
		});

		// Plays the shrink animation on press only. Returning false leaves the touch unconsumed,
		// so the button's click listener still runs. Inside this method, the parameter named event
		// hides the field of the same name.
		View.OnTouchListener touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						Animation a= AnimationUtils.loadAnimation(getActivity(), R.anim.bshrink);
						view.startAnimation(a);
						break;
				}
				return false;
			}
		};
		borrar.setOnTouchListener(touchListener);
		editar.setOnTouchListener(touchListener);
		compartir.setOnTouchListener(touchListener);
		// Binding runs last because bindEvent writes to every view field looked up above.
		bindEvent(event);
		return rootView;
	}

	boolean dirty=false, busy=false;

	/**
	 * Fills every section of the layout from one event and stores that event in the field.
	 * Sections with nothing to show are hidden rather than left empty.
	 */
	private void bindEvent(Elemento event){
		this.event=event;
		titleView.setText(""+event.asunto);
		int delta=event.inicioDias;
		int  minutes=event.inicioMins;
		startCalendar=Calendar.getInstance();
		// Days are counted from a fixed base day at midnight. Setting MINUTE past 59 rolls forward
		// through the lenient Calendar, so inicioDias 10 and inicioMins 90 give the tenth day
		// after the base at 01:30. Milliseconds keep the current clock value.
		startCalendar.set(1973, Calendar.JANUARY, 1,0,0,0);
		startCalendar.add(Calendar.DAY_OF_YEAR, delta);
		startCalendar.set(Calendar.MINUTE,minutes);
		delta=event.finalDias;
		minutes=event.finalMins;
		endCalendar=Calendar.getInstance();
		// The end moment is built the same way from finalDias and finalMins.
		endCalendar.set(1973, Calendar.JANUARY, 1,0,0,0);
		endCalendar.add(Calendar.DAY_OF_YEAR, delta);
		endCalendar.set(Calendar.MINUTE,minutes);
		ArrayList<Elemento> eventos=new ArrayList<Elemento>();
		eventos.add(event);
		// A one-item EventAdapter draws the event header by reusing eventLayout as the view for
		// position 0.
		EventAdapter adapter=new EventAdapter(getActivity(), eventos, -1,false,false,0);
		adapter.getView(0, eventLayout, null);
		// Events from an account show that account's label. Local events index lista_tipos by
		// tipo, which must lie within that array.
		if (event.accountType.length()>0){
			typeView.setText("Account: "+AccountsProvider.getAccountLabel(getActivity(), event.accountType));
		}else{
			String[] tipos=getResources().getStringArray(R.array.lista_tipos);
			typeView.setText(""+tipos[event.tipo]);
			if (event.tipo==3){
				// Prefixing "0" lets an empty custom1 parse as 0, which skips the age suffix. A
				// positive value is subtracted from the start year, so a difference of 30 shows ":
				// 30 years.". A non-numeric custom1 throws.
				int orig=Integer.valueOf("0"+event.custom1);
				if (orig>0){
					orig=startCalendar.get(Calendar.YEAR)-orig;
					typeView.append(": "+orig+" years.");
				}
			}
		}
		int repeats=event.num_repeticiones;
		// An empty rule means the event does not repeat. Otherwise the count after the first dot
		// picks the plural, and the first keyword matched below, in this order, picks the wording.
		if (event.repeticiones.length()==0){
			repeatView.setText(""+getResources().getString(R.string.does_not_repeat));
		}else{
			int repeat = parseRepeatInterval(event.repeticiones);
			if (event.repeticiones.contains("EVERYDAY")) {
				repeatView.setText("" + getResources().getQuantityString(R.plurals.daily, repeat, repeat));
			}else if(event.repeticiones.contains("DAYOFWEEK")){
				repeatView.setText(""+getResources().getQuantityString(R.plurals.recurrence_interval_weekly, repeat, repeat));
			}else if(event.repeticiones.contains("LISTOFWEEK")){
				// The selected days are read as a string of single digits, one per day; any
				// character that is not a digit makes parsing throw.
				String selectedDays=""+event.getInicioReps();
				String[] dayName=DateFormatSymbols.getInstance().getShortWeekdays();
				ArrayList<String> items=new ArrayList<String>();
				String listOfDays="";
				for (int i=0; i<selectedDays.length(); i++){
					int day=Integer.valueOf(""+selectedDays.charAt(i));
					// shift to Calendar weekday numbering (1..7), wrapping past the last day
					day=day+1;
					// For example, digit 0 becomes 1, which is Sunday in Calendar numbering, and
					// digit 7 becomes 8 and wraps to 1. getShortWeekdays is indexed from 1, so the
					// shifted value is used directly.
					if (day>7) day-=7;
					listOfDays+=""+dayName[day]+" ";
				}
				// listOfDays ends with a space and fills the second format argument of the weekly
				// plural.
				repeatView.setText(""+getResources().getQuantityString(R.plurals.weekly, repeat, repeat,listOfDays));
			}else if(event.repeticiones.contains("DAYOFMONTH")){
				repeatView.setText(""+getResources().getQuantityString(R.plurals.recurrence_interval_monthly, repeat, repeat));
			}else if(event.repeticiones.contains("WEEKOFMONTH")){
				// WEEKOFMONTH uses the same monthly wording as DAYOFMONTH.
				repeatView.setText(""+getResources().getQuantityString(R.plurals.recurrence_interval_monthly, repeat, repeat));
			}else{ // YEARLY
				// Any non-empty rule without one of the earlier keywords is shown with the yearly
				// wording.
				repeatView.setText(""+getResources().getQuantityString(R.plurals.recurrence_interval_yearly, repeat, repeat));
			}

		}
		int[] values=getResources().getIntArray(R.array.not_tiempo);
		List<String> labels=new ArrayList<String>();
		// Values under 60 get minute labels, values under a day get hour labels and values under a
		// week get day labels; longer values add no label, so labels can be shorter than values.
		for(int i=0;i<values.length;i++){
			int v=values[i];
			if (v<60) labels.add(getResources().getQuantityString(R.plurals.Nmins,v, v) );
			else  if (v<60*24) labels.add(getResources().getQuantityString(R.plurals.Nhours,v/60, v/60) );
			else  if (v<60*24*7) labels.add(getResources().getQuantityString(R.plurals.Ndays,v/(60*24), v/(60*24)) );
		}
		String[] alarmTypes=getResources().getStringArray(R.array.reminder_methods_labels);
		String alarmaPopup=getResources().getString(R.string.preferences_alerts_popup_title);
		// Labels for the stored alarm codes: entries 0 and 3 of reminder_methods_labels plus the
		// popup title, matched below to N, A and any other letter.
		final String[] metodos={alarmTypes[0],alarmTypes[3],alarmaPopup};
		// The first matching source wins: provider alarms when hasAlarm is set, else the event's
		// own alarm string, else the reminder section is hidden.
		if (event.hasAlarm){
			AccountsProvider ap=new AccountsProvider();
			// Alarms are fetched from AccountsProvider by event id; an empty result hides the
			// container.
			ArrayList<Alarm> items=ap.getAlarms(getActivity(), event.id);
			LinearLayout contenedor=(LinearLayout)rootView.findViewById(R.id.idContainerNotificaciones);
			if (items.size()==0){
				contenedor.setVisibility(View.GONE);
			}else {
				for (int i = 0; i < items.size(); i++) {
					TextView v = new TextView(getActivity());
					WidgetSettings ws = new WidgetSettings();
					String[] methodNames = getActivity().getResources().getStringArray(R.array.reminder_methods_labels);
					try {
						// method is 1-based into methodNames. An out-of-range method is caught here,
						// and the row is still added with no text.
						v.setText("" + methodNames[items.get(i).method - 1] + " - " + ws.formatMinutes(getActivity(), items.get(i).minutes));
					} catch (Exception e) {
						e.printStackTrace();
					}
					contenedor.addView(v);
				}
			}
		}else if(event.alarmas.length()>0 && !event.hasAlarm){
			LinearLayout contenedor=(LinearLayout)rootView.findViewById(R.id.idContainerNotificaciones);
			// Reads up to five stored alarms, slots 1 to 5, and stops at the first empty slot. In
			// each slot the first character is the method code, and the text from index 2 on is
			// the minute count, which must be numeric.
			for (int i=1; i<6;i++){
				if (event.getAlarma(i).length()==0) break;
				String a=event.getAlarma(i).substring(0,1);
				String timeLabel = "";
				int minutos=Integer.valueOf(event.getAlarma(i).substring(2));
				// DurationLabel turns the minute count into display text, which is appended after
				// the method label.
				DurationLabel dur=DurationLabel.formatMinutes(getActivity(),minutos);
				timeLabel=dur.text;
				if (a.contentEquals("N")){
					a=metodos[0]+" - "+timeLabel;
				}else if (a.contentEquals("A")){
					a=metodos[1]+" - "+timeLabel;
				}else {
					a=metodos[2]+" - "+timeLabel;
				}
				TextView v=new TextView(getActivity());
				v.setText(""+a);
				contenedor.addView(v);
			}

		}else{
			LinearLayout contenedor=(LinearLayout)rootView.findViewById(R.id.idContainerNotificaciones);
			contenedor.setVisibility(View.GONE);
		}
		locationView.setText(""+event.ubicacion);
		// The location is underlined to mark it as a link; tapping it opens a map search for the
		// text.
		locationView.setPaintFlags(locationView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		final String loc=""+event.ubicacion;
		locationView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The location text is encoded into the map search path.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps/search/" + Uri.encode(loc)));
				startActivity(intent);
			}
		});
		descriptionView.setText(""+event.descripcion);
		final View participantsView=rootView.findViewById(R.id.idContainerParticipantes);
		// Participants come from the event's stored string first. AccountsProvider attendees are
		// used only when that string is empty and hasAtendee is set; with neither, the section is
		// hidden.
		if (!event.participantes.isEmpty()) {
			// Participantes
			if (event.getParticipantes().contains("new:")){
				if (event.getParticipantes().length()>4){
					String guests=event.getParticipantes();
					guests=guests.substring(4);
					String[] splittedGuests=guests.split(";");
					for(String c:splittedGuests){
						PipeRecord p= PipeRecord.parse(c);
						addContact(p);
					}
				}else{
					participantsView.setVisibility(View.GONE);
				}
			}else {
				addParticipantContacts(event.participantes);
			}
		}else if (event.hasAtendee){
			AccountsProvider ap=new AccountsProvider();
			ArrayList<PipeRecord> attendees=ap.getAttendees(getActivity(), event.id);
			if (attendees.size()>0){
				for(int i=0; i<attendees.size();i++){
					PipeRecord c=attendees.get(i);
					addContact(c);
				}
			}else{
				participantsView.setVisibility(View.GONE);
			}
		}else{
			//Sin invitados
			participantsView.setVisibility(View.GONE);
		}
		try{
			// Hides the location block when the location is empty; an error here is reported
			// through CalendarUtils.showMessage instead of stopping the binding.
			if (event.ubicacion.length()==0){
				View v=rootView.findViewById(R.id.idContainerUbicacion);
				v.setVisibility(View.GONE);
			}
		}catch(Exception e){
			e.printStackTrace();
			utils.showMessage(getActivity(),"MuestraEvento","ubicationerror",""+e.getMessage());
		}
		// The description block is hidden the same way when the description is empty.
		if (event.descripcion.length()==0){
			View v=rootView.findViewById(R.id.idContainerDescripcion);
			v.setVisibility(View.GONE);
		}

	}
	/**
	 * Returns 1 for an empty string and otherwise the parsed integer; a non-numeric value throws
	 * NumberFormatException.
	 */
	int parseCount(String val){
		int res=1;
		if (val.length()==0) res=1;
		else{
			res=Integer.valueOf(val);
		}
		return res;
	}
	/**
	 * Adds one participant row from a parsed record. The mail and call icons are shown and wired
	 * only when the record has an email or a phone number, and the mail draft uses the event title
	 * as its subject.
	 */
	void addContact(final PipeRecord c){
		RelativeLayout vi = (RelativeLayout) getActivity().
				getLayoutInflater().inflate(R.layout.contacto2, null);
		TextView nameView=(TextView)vi.findViewById(R.id.idNombre);
		nameView.setText(c.name);
		final ImageView enviar=(ImageView)vi.findViewById(R.id.idCorreo);
		final ImageView llamar=(ImageView)vi.findViewById(R.id.idLlamar);
		if (c.email.length()>0){
			final String email=c.email;
			enviar.setVisibility(View.VISIBLE);
			enviar.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
							emailIntent.setType("message/rfc822");
							emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, event.asunto);
							emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String []{""+email});
							startActivity(Intent.createChooser(emailIntent, "Send mail..."));
						}
					}
			);
		}
		if (c.phone.length()>0){
			final String phone=c.phone;
			llamar.setVisibility(View.VISIBLE);
			llamar.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// ACTION_DIAL opens the dialer with the number filled in; no call is
							// placed until the user confirms.
							String telUrl = "tel:"+phone;
							Intent dialIntent = new Intent(Intent.ACTION_DIAL);
							dialIntent.setData(Uri.parse(telUrl));
							startActivity(Intent.createChooser(dialIntent, "Call number"));
						}
					}
			);
		}

		participantsLayout.addView(vi);
	}

	/**
	 * Uses the part after the first dot as the count, so "DAYOFWEEK.2" gives 2 and a rule with no
	 * dot gives 1. split drops trailing empty strings, so "DAYOFWEEK." also gives 1, while a
	 * non-numeric part throws.
	 */
	int parseRepeatInterval(String val){
		int res=1;
		String[] items=val.split("\\.");
		if (items.length==1){

		}else {
			res =parseCount(items[1]);
		}
		return  res;
	}

	/**
	 * Builds one row for each ";"-separated contact lookup key in event.participantes. Each key is
	 * resolved through ContactsContract to a contact URI, and the contact's display name becomes a
	 * link to the contact card. An exception for one key is caught, so the remaining keys still
	 * load.
	 */
	void addParticipantContacts(final String participantes){
		String[] items=event.participantes.split(";");
		for(String item:items){
			try {
				Uri lookupUri = Uri.withAppendedPath(
						ContactsContract.Contacts.CONTENT_LOOKUP_URI,
						"" + item);
				Uri uri = ContactsContract.Contacts.lookupContact(getActivity().getContentResolver(), lookupUri);
				// The first row of the contact query supplies the display name and, from its first
				// column, the id used to find the contact's email rows.
				Cursor l = getActivity().getContentResolver().query(uri, null, null, null, null);
				l.moveToFirst();
				final String nombre = l.getString(l.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				RelativeLayout vi = (RelativeLayout) getActivity().
						getLayoutInflater().inflate(R.layout.contacto, null);
				TextView nameView = (TextView) vi.findViewById(R.id.idNombre);
				ImageView enviar = (ImageView) vi.findViewById(R.id.idEnviar);
				ImageView borrar = (ImageView) vi.findViewById(R.id.idBorrar);
				nameView.setText(nombre);
				nameView.setPaintFlags(nameView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				nameView.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent contactIntent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(contactIntent);
							}
						}
				);
				String[] projection = new String[]{ContactsContract.CommonDataKinds.Email.DATA,
						ContactsContract.CommonDataKinds.Email.TYPE};

				// Email rows are selected by CONTACT_ID; the mail icon becomes visible only if at
				// least one row exists.
				Cursor emailCur = getActivity().getContentResolver().query(
						ContactsContract.CommonDataKinds.Email.CONTENT_URI,
						projection,
						ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
						new String[] { String.valueOf(l.getInt(0)) }, null);
				emailCur.moveToFirst();
				int defaultMail=emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
				int type=emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
				// Each pass replaces the icon's click listener, so the mail icon ends up bound to
				// the last address read.
				while (emailCur.isAfterLast() == false) {
					final String address = emailCur.getString(defaultMail);
					ContactsContract.CommonDataKinds.Email.getTypeLabelResource(emailCur.getInt(type));
					emailCur.moveToNext();
					enviar.setVisibility(View.VISIBLE);
					enviar.setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {

									Handler handler=new Handler();
									// A snapshot of the whole dialog is taken from its drawing
									// cache and written as a JPEG at quality 95 to a fixed file on
									// external storage. If the write fails, a toast appears but
									// the mail is still offered.
									rootView.setDrawingCacheEnabled(true);
									Bitmap bitmap=rootView.getDrawingCache();
									File root=Environment.getExternalStorageDirectory();
										final File imgFile=new File(root, "/mailtemp.jpg");
										try{
											FileOutputStream os=new FileOutputStream(imgFile);
											bitmap.compress(Bitmap.CompressFormat.JPEG, 95, os);
											os.close();
										  }catch (IOException fnf){
											Toast.makeText(getActivity(),"Couldn't create temp file",Toast.LENGTH_SHORT).show();
										}
									// 20 ms later a mail draft to this contact opens with the
									// snapshot attached by file URI and a text body holding a
									// clickable link span; if no mail app is installed, a toast is
									// shown.
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											try {
												SpannableStringBuilder cs = new SpannableStringBuilder();
												cs.append("Event created by Calephant \n");
												int begin = cs.length();
												cs.append("https://play.google.com/store/apps/details?id=com.valtaren.calephant");
												int end = cs.length();
												cs.setSpan(new URLSpan("https://play.google.com/store/apps/details?id=com.valtaren.calephant"), begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
												Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
												emailIntent.setType("message/rfc822");
												emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String []{""+address});
												emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Calephant");
												emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://"+imgFile.getAbsolutePath()));
												emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, cs);
												startActivity(Intent.createChooser(emailIntent, "Send mail..."));
											}catch(ActivityNotFoundException anf){
												Toast.makeText(getActivity(),"There are no email clients installed.",Toast.LENGTH_SHORT).show();
											}
										}
									},20);

								}
							}
					);
				}
				emailCur.close();
				// Lookup rows hide their remove icon before the row is appended to the
				// participants list.
				borrar.setVisibility(View.GONE);

				participantsLayout.addView(vi);


				l.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
