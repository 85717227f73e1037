/*
 * Builds RemoteViews for the home-screen widget: a trial-ended banner, an empty-day placeholder
 * and a single event row, each wired to open MainActivity with extras. populateEventView fills the
 * event row. It turns the event's day and minute counts into calendars, derives the background and
 * text colors from the event color, draws a solid color marker into a bitmap, and shows or hides
 * the important, icon, alarm and repeat indicators.
 */
package com.valtaren.calephant.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.valtaren.calephant.DateFormatter;
import com.valtaren.calephant.Elemento;
import com.valtaren.calephant.MainActivity;
import com.valtaren.calephant.R;

import java.util.Calendar;

public class WidgetViewBuilder {
    /**
     * Supplies the package name, resources and intent targets; the constructor expects the
     * application context.
     */
    Context context;

    public WidgetViewBuilder(Context applicationContext)
    {
        context = applicationContext;
    }

    public RemoteViews buildTrialEndedView(int widgetId)
    {
        RemoteViews view = new RemoteViews(context.getPackageName(),  R.layout.widget_evento_premium);
        view.setTextViewText(R.id.idSuperior, context.getResources().getString(R.string.trial_ended));
        Intent premiumIntent =new Intent(context, MainActivity.class);
        // Every PendingIntent here uses request code 0, so the widget id is appended to the
        // intent's data to make each widget's intent distinct; equal intents would share one
        // PendingIntent, and FLAG_UPDATE_CURRENT would overwrite each other's extras.
        premiumIntent.setData(Uri.parse(premiumIntent.toUri(Intent.URI_INTENT_SCHEME)+"//"+widgetId));
        premiumIntent.putExtra("premium", 1);
        view.setOnClickPendingIntent(R.id.idEvento, PendingIntent.getActivity(context, 0, premiumIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        return view;
    }
    public RemoteViews buildNoEventView(int requestDay,int widgetId)
    {
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.no_event2);
        Intent emptyIntent =new Intent(context, MainActivity.class);
        emptyIntent.setData(Uri.parse(emptyIntent.toUri(Intent.URI_INTENT_SCHEME)+"//"+widgetId));
        emptyIntent.putExtra("newevent",1);
        emptyIntent.putExtra("neweventday",requestDay);

        view.setOnClickPendingIntent(R.id.idLista, PendingIntent.getActivity(context, 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        return view;
    }
    public RemoteViews buildEventView(Elemento elemento,int requestDay,Boolean small)
    {
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_evento2);

        populateEventView(view,elemento,requestDay,small);
        Intent eventIntent=new Intent(context, MainActivity.class);
        // The data holds both the day and the event id, so each event row on each day gets its own
        // PendingIntent.
        eventIntent.setData(Uri.parse(eventIntent.toUri(Intent.URI_INTENT_SCHEME)+"//"+requestDay+"//"+elemento.getId()));
        eventIntent.putExtra("elementoid",elemento.getId());
        eventIntent.putExtra("elemento",elemento);
        view.setOnClickPendingIntent(R.id.idEvento, PendingIntent.getActivity(context, 0, eventIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        return view;
    }

    public void populateEventView(RemoteViews view,Elemento elemento,int day,Boolean small)
    {
        // Day counts start at 1 January 1973, and clear() zeroes the time fields; leniency rolls
        // extra minutes into hours, so inicioMins 630 gives 10:30.
        Calendar startCal = Calendar.getInstance();
        startCal.clear();
        startCal.set(1973, 0, 1);
        startCal.add(Calendar.DAY_OF_YEAR, elemento.inicioDias);
        startCal.set(Calendar.MINUTE, elemento.inicioMins);

        Calendar endCal = Calendar.getInstance();
        endCal.clear();
        endCal.set(1973, 0, 1);
        endCal.add(Calendar.DAY_OF_YEAR, elemento.finalDias);
        endCal.set(Calendar.MINUTE, elemento.finalMins);

        try {
            // fondo keeps the RGB but masks the alpha with 0x70, so an opaque 0xFF336699 becomes a
            // translucent 0x70336699; texto keeps only the alpha, giving 0xFF000000, which is
            // black text at the event's opacity.
            int fondo = (elemento.color & 0x70ffffff);
            int texto = (elemento.color & 0xff000000);

            view.setInt(R.id.idEvento, "setBackgroundColor", fondo);
            view.setInt(R.id.idInferior, "setTextColor", texto);
            view.setInt(R.id.idSuperior, "setTextColor", texto);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Both gradient stops are the same color, which gives a solid fill; it is drawn into a
        // bitmap sized by the marker dimensions so it can be passed through setImageViewBitmap.
        GradientDrawable customDrawable = createColorBackground(elemento.color);
        Bitmap marcaColor = Bitmap.createBitmap(Math.round(context.getResources().getDimension(R.dimen.marca_ancho_widget)),
         Math.round(context.getResources().getDimension(R.dimen.marca_alto_widget)), Bitmap.Config.ARGB_8888);
        Canvas lienzomarcaColor = new Canvas(marcaColor);
        customDrawable.setBounds(0, 0, marcaColor.getWidth(), marcaColor.getHeight());
        customDrawable.draw(lienzomarcaColor);
        view.setImageViewBitmap(R.id.idMarcaColor,marcaColor);
        // Small rows hide the important mark and the icon; an event counts as important when
        // custom2 contains the character 1.
        if (!small && elemento.custom2.contains("1")) { //important event
            view.setViewVisibility(R.id.idImportant2, View.VISIBLE);
        } else {
            view.setViewVisibility(R.id.idImportant2, View.GONE);
        }

        // The icon is tested through its string form and loaded as a URI, with the event color set
        // behind it.
        boolean hasIcon = ("" + elemento.icon).length() >0;

        if (hasIcon && !small){
            view.setInt(R.id.idIconW, "setBackgroundColor", elemento.color);
            view.setImageViewUri(R.id.idIconW, Uri.parse(""+elemento.icon));
            view.setViewVisibility(R.id.idIconW, View.VISIBLE);
        }
        else
        {
            view.setViewVisibility(R.id.idIconW, View.GONE);
        }

        // The alarm indicator shows when hasAlarm is set or when the alarmas string is non-empty.
        if (elemento.hasAlarm) {
            view.setViewVisibility(R.id.idAlarms, View.VISIBLE);
        } else {
            if (elemento.alarmas.length()==0)
            {
                view.setViewVisibility(R.id.idAlarms, View.GONE);
            }
            else {
                view.setViewVisibility(R.id.idAlarms, View.VISIBLE);

            }
        }

        if (elemento.repeticiones.length()==0)
        {
            view.setViewVisibility(R.id.idRepeat, View.GONE);
        }
        else {
            view.setViewVisibility(R.id.idRepeat, View.VISIBLE);

        }

        view.setTextViewText(R.id.idSuperior, ""+elemento.asunto);

        DateFormatter df = new DateFormatter(context);
        String range=  ""+df.formatEventRange(day,startCal, endCal);

        view.setTextViewText(R.id.idInferior, range);
        // This fill-in intent takes effect only when the view is a row of a collection widget; its
        // elemento extra is then merged into the collection's pending-intent template.
        Intent eventIntent=new Intent();
        eventIntent.putExtra("elemento", elemento);

        view.setOnClickFillInIntent(R.id.idEvento, eventIntent);
    }

    GradientDrawable createColorBackground(int c)
    {
        int[] colors = { c, c };
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
    }
}
