/*
 * AsyncTask that parses the string Fun.get returns for a fixed URL as XML, pulling the
 * temperature, a condition code and the humidity from it with an XmlPullParser. The condition code
 * becomes one of tornado, storm, rain, snow, cloud, wind, sun or night, and the result is stamped
 * with update_time. On the UI thread, onPostExecute hands any non-empty result to
 * Listener.onUpdate.
 */
package com.brilarex.haclient.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.StringReader;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class WeatherHandlerOld extends AsyncTask<Void, Void, JSONObject>{
	private Listener listener;
	
	public interface Listener {
		public void onUpdate(JSONObject weather_data);
	}
	
	public WeatherHandlerOld(Listener listener) {
		this.listener = listener;
	}
	
	@Override
	protected JSONObject doInBackground(Void... params) {
		Log.e("WeatherHandler", "start");
		JSONObject result_obj = new JSONObject();
		
		// If Fun.get throws, this stays empty, parsing is skipped and an empty object is returned.
		String result_xml = "";
		try {
			result_xml = Fun.get("http://weather.yahooapis.com/forecastrss?w=2165352&u=c");
		} catch(Exception ex) { ex.printStackTrace(); }
		if(!result_xml.contentEquals("")) {
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	            XmlPullParser parser = factory.newPullParser();
				parser.setInput(new StringReader(result_xml));

				int eventType = parser.getEventType();
				// In the mapping below, checks run in increasing order, so each <= covers the
				// codes above the previous branch. For example, 10 gives rain, 26 cloud, 38 storm,
				// 44 cloud, and any code above 47 gives sun.
				int cond_code = 0;
				// Walks every pull event to the end of the document. Only start tags are examined,
				// and a repeated tag overwrites the values stored earlier.
				while(eventType != XmlPullParser.END_DOCUMENT) {
					switch(eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							String name = parser.getName();
							if(name.equals("yweather:condition")) {
								// Attributes are read by position, not by name: index 1 is parsed
								// as the condition code and index 2 is stored as temp. A different
								// attribute order changes the result, and a non-numeric code
								// throws into the catch.
								cond_code = Integer.parseInt(parser.getAttributeValue(1));
								result_obj.put("temp", parser.getAttributeValue(2));
								// Maps the condition code to an icon name
								if(cond_code <= 2) {
									result_obj.put("condition", "tornado");
								}
								else if(cond_code == 3) {
									result_obj.put("condition", "storm");
								}
								else if(cond_code == 4) {
									result_obj.put("condition", "rain");
								}
								else if(cond_code <= 7) {
									result_obj.put("condition", "snow");
								}
								else if(cond_code <= 12) {
									result_obj.put("condition", "rain");
								}
								else if(cond_code <= 18) {
									result_obj.put("condition", "snow");
								}
								else if(cond_code <= 22) {
									result_obj.put("condition", "cloud");
								}
								else if(cond_code <= 24) {
									result_obj.put("condition", "wind");
								}
								else if(cond_code == 25) {
									result_obj.put("condition", "sun");
								}
								else if(cond_code <= 30) {
									result_obj.put("condition", "cloud");
								}
								else if(cond_code == 31) {
									result_obj.put("condition", "night");
								}
								else if(cond_code == 32) {
									result_obj.put("condition", "sun");
								}
								else if(cond_code == 33) {
									result_obj.put("condition", "night");
								}
								else if(cond_code == 34) {
									result_obj.put("condition", "sun");
								}
								else if(cond_code == 35) {
									result_obj.put("condition", "rain");
								}
								else if(cond_code == 36) {
									result_obj.put("condition", "sun");
								}
								else if(cond_code <= 39) {
									result_obj.put("condition", "storm");
								}
								else if(cond_code == 40) {
									result_obj.put("condition", "rain");
								}
								else if(cond_code <= 43) {
									result_obj.put("condition", "snow");
								}
								else if(cond_code <= 44) {
									result_obj.put("condition", "cloud");
								}
								else if(cond_code == 45) {
									result_obj.put("condition", "storm");
								}
								else if(cond_code == 46) {
									result_obj.put("condition", "snow");
								}
								else if(cond_code == 47) {
									result_obj.put("condition", "storm");
								}
								else {
									result_obj.put("condition", "sun");
								}
							}
							else if(name.equals("yweather:atmosphere")) {
								result_obj.put("humidity", parser.getAttributeValue(0));
							}
							break;
						case XmlPullParser.END_TAG:
							break;
					}
					eventType = parser.next();
				}
				// Added only when parsing finishes. After a parse error, the fields read so far
				// are returned without it.
				result_obj.put("update_time", System.currentTimeMillis());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result_obj;
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		Log.e("WeatherHandler", "result: "+result.toString());
		// Only a non-empty object reaches the listener, so a failed download produces no callback.
		if(result.length() > 0) listener.onUpdate(result);
	}
}
