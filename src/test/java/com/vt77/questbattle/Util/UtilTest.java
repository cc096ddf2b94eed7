/*
 * Checks Util's text at its rounding and unit edges, and the distance and bearing to points one
 * degree from the origin.
 */
package com.vt77.questbattle.Util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The distance and direction that every card shows. */
public class UtilTest {

    @Test
    public void distanceStringAtItsEdges() {
        // The choice between meters and kilometers is made before rounding, so 999.6 shows as
        // 1000m while 1000 is already 1.0km.
        assertEquals("999m", Util.distanceString(999.4));
        assertEquals("1000m", Util.distanceString(999.6));
        assertEquals("1.0km", Util.distanceString(1000));
        assertEquals("1.3km", Util.distanceString(1250));
        // Exactly 100000 m still prints with one decimal, but a tenth of a meter more gives
        // >100km.
        assertEquals("100.0km", Util.distanceString(100000));
        assertEquals(">100km", Util.distanceString(100000.1));
    }

    @Test
    public void directionStringRoundsToTheNearestOfEightSectors() {
        // Sectors are 45 degrees wide and centred on each point, so 20 is N, 23 is past 22.5 and
        // so NE, and 350 wraps round to N.
        assertEquals("N", Util.directionString(20));
        assertEquals("NE", Util.directionString(23));
        assertEquals("SE", Util.directionString(135));
        assertEquals("W", Util.directionString(270));
        assertEquals("N", Util.directionString(350));
    }

    @Test
    public void distanceAndBearingOnKnownPoints() {
        Position origin = new Position(0, 0, 5);
        // One degree along the equator or a meridian is 6378.137 km * pi / 180, in whole meters.
        assertEquals(111319, LocationDistanceDirection.distanceInMeters(origin, new Position(0, 1, 5)), 0);
        assertEquals(111319, LocationDistanceDirection.distanceInMeters(origin, new Position(1, 0, 5)), 0);
        // As these bearings show, Position takes latitude then longitude, so (1, 0) lies due north
        // and bearings run clockwise through 0, 90, 180 and 270.
        assertEquals(0, LocationDistanceDirection.direction(origin, new Position(1, 0, 5)), 1e-9);
        assertEquals(90, LocationDistanceDirection.direction(origin, new Position(0, 1, 5)), 1e-9);
        assertEquals(180, LocationDistanceDirection.direction(origin, new Position(-1, 0, 5)), 1e-9);
        assertEquals(270, LocationDistanceDirection.direction(origin, new Position(0, -1, 5)), 1e-9);
    }
}
