/*
 * Keeps a five-day forecast cached in the default preferences and maps forecast condition codes to
 * icon drawables. fetchWeatherByIp gets a location query from the IP service on a background
 * thread and passes it to fetchWeather. fetchWeather downloads the forecast JSON, writes one
 * semicolon-separated entry per day into the weather slots, stamps the fetch day, commits and
 * broadcasts a redraw intent. getWeatherForDay reads those slots back only while the stamp equals
 * the current day, and updateIfStale starts a new fetch once it does not. All of them share the
 * preferences and the single editor created in the constructor.
 */
package com.valtaren.calephant.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtaren.calephant.DayWeather;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Caches a five-day forecast in the default preferences. Slots "weather0" to "weather4" hold the
 * days, and "dayWeather" holds the daysSinceEpoch number of the fetch day. The addresses of the
 * two services are the settings "weather_ip_url" and "weather_forecast_url".
 */
public class WeatherFetcher {
	
	/**
	 * Created once in the constructor along with the editor below; fetchWeather stages all of its
	 * puts on that one editor and commits them together.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	Context context;
	/**
	 * Captured when the object is built and never advanced, so getWeatherForDay measures today
	 * from construction time, while updateIfStale and fetchWeather each take a fresh Calendar.
	 */
	Calendar calendar=Calendar.getInstance();
	CalendarUtils dateHelper = new CalendarUtils();
	
	public WeatherFetcher(Context context) {
		this.context=context;
		prefs=PreferenceManager.getDefaultSharedPreferences(this.context);
        editor=prefs.edit();
	}
	
	/**
	 * Maps a condition code to a base drawable name and then resolves it by name among this
	 * package's drawables. Several codes share one name. A code not listed leaves the name empty,
	 * so only the suffix "w" is looked up.
	 */
	public Drawable getWeatherIcon(int code,int type) {
		String icon = "";
        
        switch (code) {
			case 113:{
				icon="weather2";
				break;
			}case 116:{
				icon="weather5";
				break;
			}case 119:{
				icon="weather4";
				break;
			}case 122:{
				icon="weather1";
				break;
			}case 143:{
				icon="weather3";
				break;
			}case 176:{
				icon="weather14";
				break;
			}case 179:{
				icon="weather15";
				break;
			}case 182:{
				icon="weather8";
				break;
			}case 185:{
				icon="weather9";
				break;
			}case 200:{
				icon="weather16";
				break;
			}case 227:{
				icon="weather15";
				break;
			}case 230:{
				icon="weather15";
				break;
			}case 248:{
				icon="weather7";
				break;
			}case 260:{
				icon="weather7";
				break;
			}case 263:{
				icon="weather14";
				break;
			}case 266:{
				icon="weather14";
				break;
			}case 281:{
				icon="weather9";
				break;
			}case 284:{
				icon="weather9";
				break;
			}case 293:{
				icon="weather14";
				break;
			}case 296:{
				icon="weather14";
				break;
			}case 299:{
				icon="weather14";
				break;
			}case 302:{
				icon="weather14";
				break;
			}case 305:{
				icon="weather14";
				break;
			}case 308:{
				icon="weather14";
				break;
			}case 311:{
				icon="weather9";
				break;
			}case 314:{
				icon="weather9";
				break;
			}case 317:{
				icon="weather14";
				break;
			}case 320:{
				icon="weather15";
				break;
			}case 323:{
				icon="weather15";
				break;
			}case 326:{
				icon="weather15";
				break;
			}case 329:{
				icon="weather15";
				break;
			}case 332:{
				icon="weather15";
				break;
			}case 335:{
				icon="weather15";
				break;
			}case 338:{
				icon="weather15";
				break;
			}case 350:{
				icon="weather9";
				break;
			}case 353:{
				icon="weather14";
				break;
			}case 356:{
				icon="weather14";
				break;
			}case 359:{
				icon="weather14";
				break;
			}case 362:{
				icon="weather9";
				break;
			}case 365:{
				icon="weather9";
				break;
			}case 368:{
				icon="weather15";
				break;
			}case 371:{
				icon="weather15";
				break;
			}case 374:{
				icon="weather15";
				break;
			}case 377:{
				icon="weather9";
				break;
			}case 386:{
				icon="weather16";
				break;
			}case 395:{
				icon="weather15";
				break;
			}case 392:{
				icon="weather16";
				break;
			}case 389:{
				icon="weather16";
				break;
			}default:{
				break;
			}
		}
        
        int id;
        
        // Type 0 returns the "w" variant alone. Any other type returns a state list showing the
        // plain icon when neither pressed nor selected, and the "w" variant when selected.
        if(type==0){
        	id = context.getResources().getIdentifier(icon+"w", "drawable", context.getPackageName());
        	return context.getResources().getDrawable(id);
        }
        else{
        	Drawable selectedIcon = context.getResources().getDrawable(context.getResources().getIdentifier(icon+"w", "drawable", context.getPackageName()));
			Drawable icondrawable = context.getResources().getDrawable(context.getResources().getIdentifier(icon, "drawable", context.getPackageName()));
			StateListDrawable stateDrawable = new StateListDrawable();
			// A view that is pressed but not selected matches neither entry, so it shows no icon.
			stateDrawable.addState(new int[] {-android.R.attr.state_pressed,-android.R.attr.state_selected}, icondrawable);
			stateDrawable.addState(new int[] {android.R.attr.state_selected}, selectedIcon);
			
			return stateDrawable;
        }
        
	}
	
	/**
	 * Returns the cached entry for an absolute day number, or null when the cache was not stamped
	 * today, the day lies outside the five slots, or the slot is empty. For example, with today at
	 * 19000, asking for 19002 reads slot weather2, and asking for 18999 gives null.
	 */
	public DayWeather getWeatherForDay(int daysSinceEpoch) {
		int weatherDay=prefs.getInt("dayWeather", 0);
		
		int today = dateHelper.daysSinceEpoch(calendar);
		
		if(today==weatherDay){
			
			// Slot indices count from the fetch day, so slot i holds the right day only when the
			// service's first entry is today.
			int relativeday=daysSinceEpoch-today;
			
			DayWeather weather=null;
			
			String elementWeather="";
			
			switch (relativeday) {
				case 0:{
					elementWeather=prefs.getString("weather0", "");
					break;
				}case 1:{
					elementWeather=prefs.getString("weather1", "");
					break;
				}case 2:{
					elementWeather=prefs.getString("weather2", "");
					break;
				}case 3:{
					elementWeather=prefs.getString("weather3", "");
					break;
				}case 4:{
					elementWeather=prefs.getString("weather4", "");
					break;
				}default:{
					break;
				}
			}
			
			// An empty string, from a missing slot or an out-of-range day, leaves the result null.
			if(elementWeather.length()!=0) weather=new DayWeather(elementWeather);
			
			return weather;
		}
		else{
			return null;
		}
	}
	
	/**
	 * Compares a fresh day number with the stored stamp and starts the asynchronous IP-based fetch
	 * on any mismatch; it returns before that fetch finishes.
	 */
	public void updateIfStale() {
		Calendar cal = Calendar.getInstance();
		int dayOfWeather=prefs.getInt("dayWeather", 0);
		
		if(dateHelper.daysSinceEpoch(cal) != dayOfWeather){
			fetchWeatherByIp();
		}
	}
	
	/**
	 * Does blocking network I/O on the calling thread, which is why fetchWeatherByIp runs it from
	 * its worker thread. Any exception from the request, JSON parsing or date parsing is printed
	 * and skips the commit and broadcast.
	 */
	public void fetchWeather(String mylocation) {
		try{
			// The preferred language goes into the request and also picks the translated
			// description key read below.
			String lang=com.valtaren.calephant.util.CalendarUtils.getPreferredLocale(context).getLanguage();
			
			DefaultHttpClient httpClient = new DefaultHttpClient();
			String url=prefs.getString("weather_forecast_url", "http://api.worldweatheronline.com/free/v2/weather.ashx")+"?q="+mylocation;
			String language="lang="+lang;
			// Asks for five days with one 24-hour block each, which is why only the first hourly
			// object per day is read.
			HttpGet httpGet = new HttpGet(url+"&format=json&num_of_days=5&tp=24&"+language+"&key=YOUR_WEATHER_API_KEY");
			
			httpGet.addHeader("host", "http://www.worldweatheronline.com");
			
			HttpResponse response = httpClient.execute(httpGet);
	        HttpEntity r_entity = response.getEntity();
	        
	        r_entity.getContentLength();
	        
	        String jsonString = EntityUtils.toString(r_entity);
	        
	        Log.d("str","1: "+jsonString);
	        JSONObject json=new JSONObject(jsonString);
	        
	        JSONObject data=new JSONObject(json.getString("data"));
			
			// fails early when the current conditions are missing
			new JSONArray(data.getString("current_condition"));
			
			JSONArray weatherJSONArray=new JSONArray(data.getString("weather"));
			
			Calendar dayForWeather=Calendar.getInstance();
			
			for(int i=0;i<weatherJSONArray.length();i++){
				JSONObject weatherobject=weatherJSONArray.getJSONObject(i);
				
				JSONArray astronomyA=new JSONArray(weatherobject.getString("astronomy"));
				JSONObject astronomy=astronomyA.getJSONObject(0);
				
				JSONArray hourlyA=new JSONArray(weatherobject.getString("hourly"));
				JSONObject hourlyObject=hourlyA.getJSONObject(0);
				
				JSONArray description=null;
				
				// Uses the "lang_" array for the preferred language when the response has it,
				// otherwise the default "weatherDesc" array.
				try{
					description=hourlyObject.getJSONArray("lang_"+lang);
				}catch(Exception e){
					description=hourlyObject.getJSONArray("weatherDesc");
				}
				
				String dayDate=weatherobject.getString("date")+"";
				SimpleDateFormat dateOfDayFormat = new SimpleDateFormat("yyyy-MM-dd");
				Calendar dayDateCal=Calendar.getInstance();

				// Turns the service date into a day number on the same scale getWeatherForDay
				// uses, and stores it as the entry's first field.
				dayDateCal.setTime(dateOfDayFormat.parse(dayDate));
				int dayNumber=dateHelper.daysSinceEpoch(dayDateCal);
				String day=dayNumber+"";
				
				String maxtempC=weatherobject.getString("maxtempC")+"";
				String maxtempF=weatherobject.getString("maxtempF")+"";
				String mintempC=weatherobject.getString("mintempC")+"";
				String mintempF=weatherobject.getString("mintempF")+"";
					
				String weatherCode=hourlyObject.getString("weatherCode")+"";
				String myDescription=description.getJSONObject(0).getString("value")+"";
				String precipMM=hourlyObject.getString("precipMM")+"";
				
				String sunrise=astronomy.getString("sunrise")+"";
				String sunset=astronomy.getString("sunset")+"";
				
				// Joins ten fields with semicolons, day number first; getWeatherForDay hands this
				// string unchanged to DayWeather.
				String weatherEntry=day+";"+maxtempC+";"+maxtempF+";"+mintempC+";"+mintempF+";"+weatherCode+";"+myDescription+";"+precipMM+";"+sunrise+";"+sunset;
				// The slot index is the array position, not the date. Slots beyond the returned
				// count keep whatever they held before.
				editor.putString("weather"+i, weatherEntry);
			}
			
			// The stamp is the fetch day, not the first forecast date.
			editor.putInt("dayWeather", dateHelper.daysSinceEpoch(dayForWeather));
			
			editor.commit();
				
			// Sent after the commit so that receivers reading the slots see the new entries.
			Intent intent = new Intent("com.valtaren.calephant.actualizarpantalla");
			context.sendBroadcast(intent);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts a new thread on every call, and runs both the IP lookup and the whole forecast fetch
	 * on it.
	 */
	public void fetchWeatherByIp() {
		new Thread(new Runnable(){
			public void run(){
				try{
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet(prefs.getString("weather_ip_url", "http://ip-api.com/json"));
					
					HttpResponse response = httpClient.execute(httpGet);
			        HttpEntity r_entity = response.getEntity();
			        
			        r_entity.getContentLength();
			        
			        String jsonString = EntityUtils.toString(r_entity);
			        
			        JSONObject json=new JSONObject(jsonString);
			        // The "query" field of the IP response becomes the location parameter of the
			        // forecast request.
			        String query=json.getString("query");
			        
			        fetchWeather(query);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
	    }).start();
	}

}
