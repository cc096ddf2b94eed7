/*
 * Static helpers for checking whether a service is running, whether GPS or network location is
 * enabled, building a Location from coordinates, formatting distance and compass direction text,
 * and making random strings.
 */
package com.vt77.questbattle.Util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;

public class Util {

	public static boolean isLocationServiceRunning(Class<?> cls, Activity activity) {

		ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		// Matches a running service by its fully qualified class name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (cls.getName().equals(service.service.getClassName())) {
				Log.i ("Service status", "Running");
				return true;
			}
		}
		Log.i ("Service status", "Not running");
		return false;
	}

	public static boolean isLocationEnabledt(final Context context) {

		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return ( manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				||  manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) );
	}

	public static Location coordToLocation(double lat,double lon)
    {
        Location loc = new Location("");
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        return loc;
    }

    public static String distanceString(double distance)
    {
        // Under 1 km the value is rounded to whole metres, so 999.6 gives "1000m".
        if(distance<1000.0)
            return Long.toString(Math.round(distance)) + "m";
        if(distance>100000.0)
            return ">100km";

        // Between 1 and 100 km the value is shown with one decimal, rounding half up: 1234 m gives
        // "1.2km" and 1250 m gives "1.3km".
        BigDecimal bd = BigDecimal.valueOf(distance/1000.0);
        bd = bd.setScale(1, RoundingMode.HALF_UP);
        return bd.toPlainString()+"km";
    }

	public static String directionString(double direction)
	{
		String[] direction_strings = new String[]{"N","NE","E","SE",
				"S","SW","W","NW"};

		// Each name covers a 45-degree sector centred on it. For example, 100/45 = 2.22 rounds to
		// 2 ("E"), and 350/45 = 7.78 rounds to 8, which wraps to 0 ("N").
		int dir_index = (int)Math.round(Math.abs(direction)/45);
		if ( dir_index>=8)
			dir_index = 0;

		return direction_strings[dir_index];
	}

	private static final String ALLOWED_CHARACTERS ="0123456789qwertyuiopasdfghjklzxcvbnm";
    /**
     * Each character is drawn uniformly by SecureRandom from the 36 characters of
     * ALLOWED_CHARACTERS.
     */
    public static String getRandomString(int len)
    {
        SecureRandom rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder( len );
        for( int i = 0; i < len; i++ )
            sb.append( ALLOWED_CHARACTERS.charAt( rnd.nextInt(ALLOWED_CHARACTERS.length()) ) );
        return sb.toString();
    }
	
}
