/*
 * Base class for the Robolectric tests. A single QuestBackend server is started once per JVM, and
 * its URL reaches the app through the questbattle.backend system property. Before every test, the
 * server, the static AppState.location, the BackendConnector singleton's token and the cached
 * AndroidViewModelFactory are all cleared. Helpers drive MainActivity as a user would: starting
 * it, answering the account chooser, using menus and dialogs, and pushing fixes as a ready
 * broadcast or through the shadow LocationManager. Replies from background threads are awaited
 * with waitFor, which polls while idling the main looper.
 */
package com.vt77.questbattle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.vt77.questbattle.Util.AppState;
import com.vt77.questbattle.Util.Position;
import com.vt77.questbattle.connect.BackendConnector;
import com.vt77.questbattle.service.LocationService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.QuestBackend;

/**
 * Starts MainActivity as Android would, each test on a fresh process state, against the backend
 * stand-in.
 */
public abstract class AppTest {

    protected static QuestBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Only the first test class creates the server. Later classes reuse it and the property,
        // so state between tests is cleared by reset rather than by restarting the server.
        if (backend == null) {
            backend = new QuestBackend();
            // BackendTest shows that a BackendConnector reads this property when it is built, so
            // it has to be set before the app creates one.
            System.setProperty("questbattle.backend", backend.url());
        }
    }

    @Before
    public void freshProcess() throws Exception {
        backend.reset();
        // Statics survive from test to test in one JVM, so the last fix and the singleton's token
        // are cleared. Without this, a test could start already located or already signed in.
        AppState.location = null;
        BackendConnector.getInstance().setToken(null);
        // The view model factory keeps the first test's Application in a static field.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
    }

    protected MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup takes the activity through create, start, resume and visible. Idling afterwards
        // lets work posted to the main looper during those steps run before the test looks at
        // views.
        idle();
        return activity;
    }

    /** Starts MainActivity and answers its account chooser with this account. */
    protected MainActivity signedIn(String account) throws InterruptedException {
        MainActivity activity = start();
        ShadowActivity.IntentForResult chooser = chooser(activity);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra("authAccount", account));
        // Sign-in finishes off the main thread, so this polls until the token appears in the
        // default SharedPreferences.
        waitFor(() -> preferences().getString("token", null) != null);
        return activity;
    }

    /** Menu "Load quest", then the id in LoadGameDialog. */
    protected static void load(MainActivity activity, String questId) {
        shadowOf(activity).clickMenuItem(R.id.menu_load_quest);
        answer(questId);
    }

    /** Types into the text field of the dialog on top and presses its positive button. */
    protected static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // LoadGameDialog carries a quest_id field and the check-in question dialog a quest_answer
        // field, and whichever one exists receives the text.
        EditText field = dialog.findViewById(R.id.quest_id) != null
                ? dialog.findViewById(R.id.quest_id) : dialog.findViewById(R.id.quest_answer);
        field.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Presses the positive button of the dialog on top. */
    protected static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    protected static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown or when the top dialog has no
        // android.R.id.message view.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The account chooser that the activity asked for, request 1002, or null. */
    protected static ShadowActivity.IntentForResult chooser(Activity activity) {
        ShadowActivity.IntentForResult started;
        // Each call consumes the entries it reads. Activities started with other request codes are
        // skipped, and null is returned once the queue is empty.
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && started.requestCode != 1002);
        return started;
    }

    /** A location fix as LocationService broadcasts it. */
    protected static void fix(double lat, double lon) {
        // setPackage keeps the broadcast inside this app's package. The accuracy is always 5.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(LocationService.LOCATION_INTENT)
                .putExtra("location", new Position(lat, lon, 5))
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        idle();
    }

    /** A fix from the GPS, through the fused location stand-in. */
    protected static void gpsFix(double lat, double lon, float accuracy) {
        // The request asks for a fix every 10 s, and LocationManager keeps to it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        idle();
    }

    protected static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, as AsyncTask's work runs on its own thread. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with a 10 ms sleep, roughly five seconds plus idle time. It idles
        // between checks so callbacks posted back to the main thread get to run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // One last check after the loop means a condition met on the final pass still succeeds.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
