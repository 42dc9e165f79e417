/*
 * Tracks the device location through LocationManager and turns each new fix into a weather request
 * sent with HttpPostAsyncTask. detectLocationService runs from the constructor and from every
 * provider callback of locationListener. It picks the network provider over GPS and keeps
 * locationService matched to what is registered. getWeather sends lat and lon at most once per 30
 * minutes. listener_weather turns the reply into a temperature string and a drawable id, caches
 * both in weather and passes them to Listener.onWeather. These paths share location,
 * getWeatherTime and weather, and end() unregisters the location listener.
 */
package com.brilarex.haclient.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.brilarex.haclient.R;

import org.json.JSONObject;

public class WeatherHandler {
	private Context context;
	private Listener listener;
	
	private LocationManager locationManager = null;
	/**
	 * Latest fix, taken from getLastKnownLocation or a location callback. It is null until one
	 * arrives and again after both providers are found disabled.
	 */
	private Location location = null;
	/**
	 * -1 means no provider is registered, 0 means network, 1 means GPS and 2 means both while both
	 * are disabled.
	 */
	private int locationService = -1;

    private boolean is_run = false;
    
    /**
     * Last parsed result with keys temp and icon_id, returned by getLastWeather and null before
     * the first success.
     */
    private JSONObject weather = null;
    /**
     * Time of the last reply handled by listener_weather. It is 0 until then, which lets the first
     * getWeather call pass its 30-minute check.
     */
    private long getWeatherTime = 0;

    public interface Listener {
        void onWeather(String temp, int res_id);
    }
    
	public WeatherHandler(Context context, Listener listener) {
		this.context = context;
		this.listener = listener;
		
        detectLocationService();
	}
	
	/**
	 * Resetting locationService to -1 makes a later detectLocationService register without calling
	 * removeUpdates first. Because locationManager is set to null, that call looks the service up
	 * again.
	 */
	public void end() {
		is_run = false;
		if(locationManager != null) {
			locationManager.removeUpdates(locationListener);
			locationManager = null;
		}
		locationService = -1;
	}
	
	// Switches location updates to the network provider if enabled, else to GPS
	private void detectLocationService() {
		if(locationManager == null) locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

		boolean isGPSEnabled = false;
		boolean isNetworkEnabled = false;
		
		try {
			if(locationManager != null) {
				isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				// When both providers are on, network wins. The locationService checks skip
				// re-registering when the chosen provider is already active, and removeUpdates
				// runs only when something was registered before.
				if(isGPSEnabled || isNetworkEnabled) {
					if(isNetworkEnabled) {
						if(locationService != 0) {
							if(locationService != -1) locationManager.removeUpdates(locationListener);
							locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
							// The last known fix seeds location, so weather can be requested
							// before the first callback arrives.
							Location tempLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							if(tempLocation != null) location = tempLocation;
							locationService = 0;
						}
					} else if(isGPSEnabled) {
						if(locationService != 1) {
							if(locationService != -1) locationManager.removeUpdates(locationListener);
							locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
							Location tempLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if(tempLocation != null) location = tempLocation;
							locationService = 1;
						}
					}
				} else if(locationService != 2) {
					// With no provider, the location is cleared, so getWeather does nothing and
					// getLastLocation returns null. The listener stays on both providers (2), so
					// enabling either one runs provider selection again; the disabled callbacks
					// that registering brings change nothing.
					location = null;
					locationManager.removeUpdates(locationListener);
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
					locationService = 2;
				}
				
				// getWeather applies its own 30-minute limit, so repeated provider changes do not
				// send repeated requests.
				if(location != null) {
					this.getWeather();
				}
			}
		} catch(Exception e) {
			// Any exception, for example from the location manager, is printed, and the state
			// reached so far is kept.
			e.printStackTrace();
		}		
	}
	
	/**
	 * Every provider or status change reruns provider selection. Only a non-null fix replaces
	 * location and asks for weather.
	 */
	private LocationListener locationListener = new LocationListener(){
		@Override
		public void onLocationChanged(Location loc) {
			if ( loc != null) {
				location = loc;
				getWeather();
			}
		}
		
		@Override
		public void onProviderDisabled(String arg0) {
			detectLocationService();
		}
		@Override
		public void onProviderEnabled(String arg0) {
			detectLocationService();
		}
		@Override
		public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
			detectLocationService();
		}
	};
	
	private HttpPostAsyncTask.Listener listener_weather = new HttpPostAsyncTask.Listener() {
		@Override
		public void onSuccess(final JSONObject resultObj) {
			// Reads data.main.temp and data.weather[0].id. A missing field throws into the catch,
			// leaving weather and the listener untouched, though getWeatherTime has already been
			// updated.
			if (resultObj != null) {
				getWeatherTime = System.currentTimeMillis();
		    	
		    	try {
		            String temp = resultObj.getJSONObject("data").getJSONObject("main").getString("temp");
		            
		            // Keeps one decimal when the first dot is followed by exactly two characters.
		            // In "21.57" the dot is at 2 and the length is 5, so the result is "21.5".
		            // Values such as "21.5" and "21" pass unchanged.
		            if(temp.indexOf(".") > 0 && temp.indexOf(".") == temp.length() - 3) {
		            	temp = temp.substring(0, temp.length() - 1);
		            }

		        	temp += " °C";
		        	int res_id = 0;
		        	
		        	// The id arrives as a string and is parsed, so a non-numeric value throws into
		        	// the catch.
		        	int weather_id = Integer.parseInt(resultObj.getJSONObject("data").getJSONArray("weather").getJSONObject(0).getString("id"));
		        	// Ranges are tested in increasing order, so each branch covers the ids above
		        	// the previous bound. For example, 250 gives storm, 781 tornado, 801 cloud,
		        	// 955 snow, and any id above 962 gives sun.
		        	if(weather_id < 300) {
		        		res_id = R.drawable.weather_storm;
		        	} else if(weather_id < 600) {
		        		res_id = R.drawable.weather_rain;
		        	} else if(weather_id < 700) {
		        		res_id = R.drawable.weather_snow;
		        	} else if(weather_id < 800) {
		        		if(weather_id == 781) {
		        			res_id = R.drawable.weather_tornado;
		        		} else {
		        			res_id = R.drawable.weather_cloud;
		        		}
		        	} else if(weather_id == 800) {
		        		res_id = R.drawable.weather_sun;
		        	} else if(weather_id < 900) {
		        		res_id = R.drawable.weather_cloud;
		        	} else if(weather_id == 900) {
		        		res_id = R.drawable.weather_tornado;
		        	} else if(weather_id == 901) {
		        		res_id = R.drawable.weather_storm;
		        	} else if(weather_id == 902) {
		        		res_id = R.drawable.weather_tornado;
		        	} else if(weather_id == 903) {
		        		res_id = R.drawable.weather_snow;
		        	} else if(weather_id == 904) {
		        		res_id = R.drawable.weather_sun;
		        	} else if(weather_id == 905) {
		        		res_id = R.drawable.weather_wind;
		        	} else if(weather_id == 906) {
		        		res_id = R.drawable.weather_snow;
		        	} else if(weather_id == 951) {
		        		res_id = R.drawable.weather_sun;
		        	} else if(weather_id < 957) {
		        		res_id = R.drawable.weather_snow;
		        	} else if(weather_id < 960) {
		        		res_id = R.drawable.weather_wind;
		        	} else if(weather_id < 962) {
		        		res_id = R.drawable.weather_storm;
		        	} else if(weather_id == 962) {
		        		res_id = R.drawable.weather_snow;
		        	} else {
		        		res_id = R.drawable.weather_sun;
		        	}
		        	
		        	JSONObject weatherObj = new JSONObject();
		        	weatherObj.put("temp", temp);
		        	weatherObj.put("icon_id", res_id);
		        	weather = weatherObj;
		        	
		        	listener.onWeather(temp, res_id);
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    	}
			} else if (getWeatherTime != 0) {
				// On a null reply after an earlier success, the timestamp is renewed, so the next
				// request waits another 30 minutes. Before any success it stays 0 and the next
				// call tries again.
				getWeatherTime = System.currentTimeMillis();
			}
		}

		@Override
		public void onError(JSONObject resultObj) {
		}
	};
	
	public void getWeather() {
		// Sends only when a location and a listener exist and more than 30 * 60 * 1000 = 1,800,000
		// ms have passed since the last handled reply. The time is set only when a reply arrives,
		// so calls made while a request is pending also pass.
		if(location != null && listener != null && System.currentTimeMillis() - getWeatherTime > 30*60*1000) {
			try {
				JSONObject paramObj = new JSONObject();
				paramObj.put("lat", location.getLatitude());
				paramObj.put("lon", location.getLongitude());
				// The request runs asynchronously, and its reply comes back through
				// listener_weather.
				new HttpPostAsyncTask(context, HttpPostAsyncTask.GET_WEATHER, paramObj, listener_weather).execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public JSONObject getLastWeather() {
		return weather;
	}
	
	/**
	 * Returns a new object holding lat and lon, or null when no fix is known.
	 */
	public JSONObject getLastLocation() {
		JSONObject result = null;
		
		try {
			if(location != null) {
				JSONObject locationObj = new JSONObject();
				locationObj.put("lat", location.getLatitude());
				locationObj.put("lon", location.getLongitude());
				result = locationObj;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Reads temp from main and the id from weather[0] at the top level of its result, with the
	 * same formatting and icon mapping as listener_weather. It reads and writes the outer
	 * getWeatherTime and weather fields.
	 */
	public class WeatherAsyncTask extends AsyncTask<Void, Void, JSONObject> {

	    private Location location = null;
	    
	    public WeatherAsyncTask(Location location){
	    	this.location = location;
	    }
	    
	    @Override    
	    protected JSONObject doInBackground(Void... unused) {

	        return null;
	    }

	    @Override   
	    protected void onPostExecute(JSONObject resultObj) {
	        // A null result refreshes getWeatherTime only after an earlier success, the same rule
	        // listener_weather follows.
	        if (resultObj != null) {
	        	getWeatherTime = System.currentTimeMillis();
	        	
	        	try {
		            String temp = resultObj.getJSONObject("main").getString("temp");
		            
		            if(temp.indexOf(".") > 0) {
			            if(temp.indexOf(".") == temp.length() - 3) {
			            	temp = temp.substring(0, temp.length() - 1);
			            }
		            }
		        	temp += " °C";
		        	int res_id = 0;
		        	
		        	int weather_id = Integer.parseInt(resultObj.getJSONArray("weather").getJSONObject(0).getString("id"));
		        	if(weather_id < 300) {
		        		res_id = R.drawable.weather_storm;
		        	} else if(weather_id < 600) {
		        		res_id = R.drawable.weather_rain;
		        	} else if(weather_id < 700) {
		        		res_id = R.drawable.weather_snow;
		        	} else if(weather_id < 800) {
		        		if(weather_id == 781) {
		        			res_id = R.drawable.weather_tornado;
		        		} else {
		        			res_id = R.drawable.weather_cloud;
		        		}
		        	} else if(weather_id == 800) {
		        		res_id = R.drawable.weather_sun;
		        	} else if(weather_id < 900) {
		        		res_id = R.drawable.weather_cloud;
		        	} else if(weather_id == 900) {
		        		res_id = R.drawable.weather_tornado;
		        	} else if(weather_id == 901) {
		        		res_id = R.drawable.weather_storm;
		        	} else if(weather_id == 902) {
		        		res_id = R.drawable.weather_tornado;
		        	} else if(weather_id == 903) {
		        		res_id = R.drawable.weather_snow;
		        	} else if(weather_id == 904) {
		        		res_id = R.drawable.weather_sun;
		        	} else if(weather_id == 905) {
		        		res_id = R.drawable.weather_wind;
		        	} else if(weather_id == 906) {
		        		res_id = R.drawable.weather_snow;
		        	} else if(weather_id == 951) {
		        		res_id = R.drawable.weather_sun;
		        	} else if(weather_id < 957) {
		        		res_id = R.drawable.weather_snow;
		        	} else if(weather_id < 960) {
		        		res_id = R.drawable.weather_wind;
		        	} else if(weather_id < 962) {
		        		res_id = R.drawable.weather_storm;
		        	} else if(weather_id == 962) {
		        		res_id = R.drawable.weather_snow;
		        	} else {
		        		res_id = R.drawable.weather_sun;
		        	}
		        	
		        	JSONObject weatherObj = new JSONObject();
		        	weatherObj.put("temp", temp);
		        	weatherObj.put("icon_id", res_id);
		        	weather = weatherObj;
		        	
		        	listener.onWeather(temp, res_id);
	        	} catch(Exception e) {
	        		e.printStackTrace();
	        	}
	        } else if(getWeatherTime != 0){
	        	getWeatherTime = System.currentTimeMillis();
	        }
	    }
	}
}
