/*
 * Computes great-circle distance and initial bearing between positions given in degrees. Distance
 * uses the haversine formula with the equatorial earth radius in kilometres. Bearing is returned
 * in degrees clockwise from north, in the range [0, 360).
 */
package com.vt77.questbattle.Util;

public class LocationDistanceDirection {

	static final double _eQuatorialEarthRadius = 6378.137;
	static final double _d2r = (Math.PI / 180.0);
	
	public static double distanceInMeters(Position from, Position to)
	{
		return HaversineInM(from.getLatitude(),from.getLongitude(),
		              to.getLatitude(),to.getLongitude() );
	}

	public static double direction(Position from, Position to)
	{
		double lat1 = from.getLatitude();
		double lon1 = from.getLongitude();
		double lat2 = to.getLatitude();
		double lon2 = to.getLongitude();

		// Преобразование градусов в радианы
		double lat1Rad = Math.toRadians(lat1);
		double lat2Rad = Math.toRadians(lat2);

		// Вычисление разницы долготы
		double deltaLon = Math.toRadians(lon2 - lon1);

		// Вычисление азимута
		double y = Math.sin(deltaLon) * Math.cos(lat2Rad);
		double x = Math.cos(lat1Rad) * Math.sin(lat2Rad) -
				Math.sin(lat1Rad) * Math.cos(lat2Rad) * Math.cos(deltaLon);
		double azimuthRad = Math.atan2(y, x);

		// Преобразование радиан в градусы
		double azimuthDeg = Math.toDegrees(azimuthRad);
		// atan2 returns -180..180, so this shift wraps negatives into 0..360; for example, -90
		// (due west) becomes 270.
		azimuthDeg = (azimuthDeg + 360) % 360;

		return azimuthDeg;
	}

	/**
	 * Calculate distance in meters between two point in earth surface
	 */
	public static int HaversineInM(double flat1, double flon1, double flat2, double flon2) {
		// The cast truncates to whole metres, for example 1.2349 km becomes 1234.
		return (int) (1000.0 * HaversineInKM(flat1, flon1, flat2, flon2));
	}
	public static double HaversineInKM(double flat1, double flon1, double flat2,
					  double flon2) {

		double dlon = flon2 - flon1;
		double dlat = flat2 - flat1;

		double a = Math.pow(Math.sin((dlat * _d2r) / 2), 2) + Math.cos(flat1
				* _d2r)
				* Math.cos(flat2 * _d2r)
				* Math.pow(Math.sin((dlon * _d2r) / 2), 2);

		// c is the central angle in radians; multiplying it by the radius in km gives the arc
		// length.
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

		return _eQuatorialEarthRadius * c;
	}
		
}
