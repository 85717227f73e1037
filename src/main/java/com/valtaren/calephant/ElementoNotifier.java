package com.valtaren.calephant;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.TypedValue;

import com.valtaren.calephant.util.CalendarUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Calendar;

public class ElementoNotifier{

	/**
	 * mode must be 0 (start alert) or 1 (end alert). The notification is built only in those
	 * branches.
	 */
	public static void showElementoNotification(Context context, Elemento elemento, int mode) {
		Calendar calNow = Calendar.getInstance();
		DateFormatter dateFormatter=new DateFormatter(context);
		Calendar calIni = CalendarUtils.calendarForDayAtMinute(elemento.inicioDias, elemento.inicioMins);
		Calendar calFin = CalendarUtils.calendarForDayAtMinute(elemento.finalDias, elemento.finalMins);
		
	    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
	    builder.setSmallIcon(R.drawable.ic_stat_modelo2);
	    
	    //Utilizo el original id del evento
	    int notificationId=(int)elemento.id;
	    Intent snoozeIntent=new Intent(context, MainActivity.class);
		if(elemento.accountType.length()>0){
			// Las notificaciones de Calendar tendrán números superiores
			notificationId=(int)((1000*1000)+elemento.id);
			// A different scheme for each source keeps the snooze intents of a local event and a
			// calendar event with the same id distinct.
			Uri data=Uri.fromParts("CalNotCalephant", ""+elemento.id, null);
			snoozeIntent.setData(data);
		}else{
			Uri data=Uri.fromParts("CalCalephant", ""+elemento.id, null);
			snoozeIntent.setData(data);
		}
	    snoozeIntent.putExtra("elemento", elemento);
	    // FLAG_UPDATE_CURRENT puts this occurrence's extras into a matching PendingIntent that
	    // already exists.
	    PendingIntent piSnooze=PendingIntent.getActivity(context, 0, snoozeIntent,
	            PendingIntent.FLAG_UPDATE_CURRENT);
	    builder.setContentIntent(piSnooze);

	    builder.setColor(elemento.color);
	    builder.setContentTitle(""+elemento.getAsunto());
	    builder.setContentText(""+dateFormatter.formatEventRange(CalendarUtils.daysSinceEpoch(calNow),calIni, calFin));
	    builder.setAutoCancel(true);
	    builder.setWhen(calNow.getTimeInMillis());
	    builder.setLights(Color.WHITE, 3000, 3000);
	    
	    PendingIntent piDismiss=null;
	    
	    builder.setDeleteIntent(piDismiss);

	    // Icono grande: forma con el color del evento y, encima, su icono
	    Bitmap largeIcon=null;
	    try{
	    	// The large icon is 32dp in pixels. At density 2.0 that is a 64×64 bitmap.
	    	float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, context.getResources().getDisplayMetrics());
	        GradientDrawable drawable = ShapeFactory.outlineShape(elemento.color);
	        // create a new bitmap
	        largeIcon = Bitmap.createBitmap(Math.round(px),Math.round(px), Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(largeIcon);
	        // fill the background with transparent white
	        canvas.drawColor(0x00FFFFFF);

	        /// "modify" canvas to set the generated drawable into the bitmap
	        drawable.setBounds(0, 0, largeIcon.getWidth(), largeIcon.getHeight());
	        drawable.draw(canvas);
	        
	        if(elemento.icon!=null && elemento.icon.length()>0){
	        	Uri path=Uri.parse(elemento.icon);
	        	InputStream ims=null;
	        	try {
	        	   ims = context.getContentResolver().openInputStream(path);
	        	} catch (FileNotFoundException e) {
	        	   e.printStackTrace();
	        	}
	        	if(ims!=null){
	        		Drawable ovalDrawable = Drawable.createFromStream(ims,path.toString());
	        		ims.close();
	        		// The event icon is inset 5px on every side. A 64px bitmap gets a 54×54 icon
	        		// over the colored shape.
	        		ovalDrawable.setBounds(5, 5, largeIcon.getWidth()-5, largeIcon.getHeight()-5);
	        		ovalDrawable.draw(canvas);
	        	}
	        	
	        }
	    }catch(Exception cc){
	    	cc.printStackTrace();
	    }
	    ///////////////////////////////////////////////////////
	    if(largeIcon!=null){
	    	builder.setLargeIcon(largeIcon);
	    }
	    
	    
		Notification note=null;
	
		if(mode==0){//aviso inicio
		    //sound
		    Uri soundFinal=null;
			// sound holds "start|end" URIs split on '|'. Start alerts use the first part, and an
			// empty first part falls back to the setting sonido_alerta, then the system sound.
			if(elemento.sound.length()>1){
				String [] sonidos = elemento.sound.split("\\|");
				if(sonidos[0].length()>0)
					soundFinal=Uri.parse(sonidos[0]);
			}

			if(soundFinal==null){
				//Sonido por defecto
				soundFinal = Uri.parse(PreferenceManager.getDefaultSharedPreferences(context)
						.getString("sonido_alerta", "content://settings/system/notification_sound"));
			}
           
			// In quiet hours the notification is posted without sound but still vibrates.
			if(soundFinal!=null && !CalendarUtils.isQuietHour(context))
				builder.setSound(soundFinal, AudioManager.STREAM_NOTIFICATION);
		    
		    //vibrate
		    final long[] vibrate1 = { 1000, 1000, 1000 };
		    builder.setVibrate(vibrate1);
		    
		    note = builder.build();
		}
		else if(mode==1){//aviso fin
			final long[] vibrate2 = {1000, 1000, 1000, 1000, 1000};
			builder.setVibrate(vibrate2);

			Uri soundFinal=null;
			if(elemento.sound.length()>1){
				String [] sonidos = elemento.sound.split("\\|");
				// End alerts use the second part. If it is missing or empty, the setting
				// sonido_alarm, then the bundled fadein resource, is used on the ring stream.
				if(sonidos.length>1 && !sonidos[1].equals(""))
					soundFinal=Uri.parse(sonidos[1]);
			}

			if(soundFinal==null){
				soundFinal=Uri.parse(PreferenceManager.getDefaultSharedPreferences(context).getString("sonido_alarm",
						"android.resource://" + context.getPackageName() + "/raw/fadein"));
			}
			if(soundFinal!=null  && !CalendarUtils.isQuietHour(context))
				builder.setSound(soundFinal, AudioManager.STREAM_RING);

			note = builder.build();
			// FLAG_INSISTENT repeats the sound until the notification is cancelled or opened.
			note.flags |= Notification.FLAG_INSISTENT;
		}

		note.defaults |= Notification.FLAG_AUTO_CANCEL;

	    // Post a notification to be shown in the status bar
	    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    // Posting again with the same id replaces this event's earlier notification.
	    notificationManager.notify(notificationId, note); 
	}
}
