/*
 * Checks LocationService together with MainActivity. A GPS fix travels through the service to the
 * screen's accuracy, direction and distance texts, and moves reach QuestBackend only once they add
 * up to more than ten meters from the last sent fix. A destroyed service must leave no timer or
 * broadcasts behind and must be started again, and MainActivity starts the service only when it is
 * not already running and stops it on destroy. Robolectric records startService calls without
 * running them, so runService builds the service from the recorded intent.
 */
package com.vt77.questbattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.vt77.questbattle.service.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

/** Jobs 5, 6 and 11: the location service, its fixes and its restart. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest extends AppTest {

    /** Runs the LocationService that the activity asked for, as Android would. */
    private static ServiceController<LocationService> runService(MainActivity activity) {
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
        // create and then startCommand, with flags 0 and start id 1, as the system would call
        // them.
        return Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void fixShowsTheAccuracyAndTheCardsDirectionAndDistance() {
        // Granted before the activity starts, so the activity and the service may request
        // location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        preferences().edit().putString("cache", "{\"id\":\"q1\",\"name\":\"Walk\",\"points\":["
                + "{\"name\":\"Gate\",\"loc\":{\"lat\":50.45,\"lon\":30.52}}]}").commit();
        MainActivity activity = start();
        ServiceController<LocationService> service = runService(activity);

        // The fix is 0.01 degrees of latitude south of the card, about 1112 m, so the card lies
        // due north and shows as "1.1km". Accuracy 7.8 shows as 7, cut rather than rounded.
        gpsFix(50.44, 30.52, 7.8f);
        assertEquals("Accuracy: 7 m", ((TextView) activity.findViewById(R.id.accuracy)).getText().toString());
        assertEquals("N", ((TextView) activity.findViewById(R.id.card_direction)).getText().toString());
        assertEquals("1.1km", ((TextView) activity.findViewById(R.id.card_distance)).getText().toString());
        // Destroyed so that its timer does not keep running into the next test.
        service.destroy();
    }

    @Test
    public void movesOfMoreThanTenMetersReachTheBackend() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = signedIn("player@example.com");
        ServiceController<LocationService> service = runService(activity);

        gpsFix(50.0, 30.0, 5);
        // The sleeps let the service's one-second timer tick and send anything that is due.
        Thread.sleep(1200);
        // 0.00004 degrees of latitude is about 4.4 m, under the ten-meter threshold.
        gpsFix(50.00004, 30.0, 5);
        Thread.sleep(1200);
        idle();
        assertNull(backend.position("player@example.com"));

        // Slow steps add up: 8.9 m from the first fix sends nothing, 13.3 m does.
        gpsFix(50.00008, 30.0, 5);
        Thread.sleep(1200);
        idle();
        assertNull(backend.position("player@example.com"));
        gpsFix(50.00012, 30.0, 5);
        waitFor(() -> backend.position("player@example.com") != null);
        // The server stores the last reported fix as "lat,lon", here the fix that crossed ten
        // meters.
        assertEquals("50.00012,30.0", backend.position("player@example.com"));
        service.destroy();
    }

    @Test
    public void destroyedServiceStopsItsWorkAndStartsAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Two start commands and then destroy. Destroy broadcasts the restart that
        // RestartBackgroundService turns into a new start, and neither start may leave a timer
        // running.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1).startCommand(0, 2).destroy();
        idle();
        Intent restarted = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationService.class.getName(), restarted.getComponent().getClassName());

        // Cleared so that only broadcasts after destroy count, and a fix must now produce none.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        gpsFix(50.0, 30.0, 5);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        // java.util.Timer names its threads "Timer-" and a number, so none left means every timer
        // the service started has ended.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-")));
    }

    @Test
    public void runningServiceIsNotStartedAgainAndStopsWithTheActivity() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(RuntimeEnvironment.getApplication(), LocationService.class);
        // The shadow ActivityManager reports LocationService as already running, so MainActivity
        // must not call startService.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(activity.get()).getNextStartedService());
        activity.destroy();
        // Destroying the activity stops the service, even though this activity never started it.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(LocationService.class.getName(), stopped.getComponent().getClassName());
    }
}
