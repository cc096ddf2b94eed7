/*
 * Runs as a single Robolectric test that works as a driver. System properties choose the account
 * and a semicolon-separated list of steps, and each step is split on whitespace into a command and
 * its arguments. launch prepares the app, play performs one step and then gives background threads
 * about 1.5 s, and show prints visible texts, the top dialog, the latest toast and the server's
 * stored position before overwriting target/start.png. Native graphics mode and the 360 by 640 dp
 * qualifier make that picture drawable at a fixed size.
 */
package com.vt77.questbattle;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.vt77.questbattle.service.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The start (README): runs the backend stand-in, launches MainActivity in Robolectric as Android
 * would with location granted, answers the account chooser with -Daccount (Google's sign-in
 * service, played here; no account leaves it unanswered), starts the LocationService that it asked
 * for, then plays the user's -Dsteps. After each it prints the texts that the screen shows, and it
 * writes a picture of the last to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends AppTest {

    @Test
    public void launch() throws Exception {
        System.out.println("Backend stand-in at " + backend.url());
        // Location is granted, as a returning user has it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String account = System.getProperty("account");
        MainActivity activity = account == null ? start() : signedIn(account);
        // Robolectric records startService; Android would start the service that was asked for.
        Intent service = shadowOf(activity).getNextStartedService();
        // Null when MainActivity found the service already running or asked for none.
        if (service != null) {
            Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
        }
        show(activity, "start", account);
        // An empty -Dsteps splits into one blank string, which the isBlank check skips, as it does
        // the gap between doubled semicolons.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.isBlank()) {
                // For example, "fix 50.45 30.52" becomes [fix, 50.45, 30.52] and is shown under
                // that title.
                play(activity, step.trim().split("\\s+"));
                show(activity, step.trim(), account);
            }
        }
    }

    /** One user step: load ID, page N, fix LAT LON, checkin [ANSWER], setpos, refresh, about, compass, ok. */
    private void play(MainActivity activity, String[] step) throws Exception {
        switch (step[0]) {
            case "load":
                // Commands that take an argument throw ArrayIndexOutOfBoundsException when it is
                // missing.
                load(activity, step[1]);
                break;
            // Users count pages from 1, so "page 3" selects adapter item 2. false switches pages
            // without a smooth scroll.
            case "page":
                ((ViewPager2) activity.findViewById(R.id.pager)).setCurrentItem(Integer.parseInt(step[1]) - 1, false);
                break;
            case "fix":
                // Accuracy here is always 5 m.
                gpsFix(Double.parseDouble(step[1]), Double.parseDouble(step[2]), 5);
                break;
            case "checkin":
                activity.findViewById(R.id.button_checkin).performClick();
                // Too far from the point, the dialog on top is too_far, with no field.
                if (step.length > 1 && ShadowDialog.getLatestDialog().findViewById(R.id.quest_answer) != null) {
                    answer(step[1]);
                }
                break;
            case "setpos":
                // Menu item 1 exists only once a quest is loaded for the author's account.
                shadowOf(activity).clickMenuItem(1);
                ok();
                break;
            case "refresh":
                activity.onRefresh();
                break;
            case "about":
                shadowOf(activity).clickMenuItem(R.id.menu_about);
                break;
            case "compass":
                shadowOf(activity).clickMenuItem(R.id.menu_compass);
                break;
            case "ok":
                ok();
                break;
            default:
                // An unknown command throws and ends the whole run.
                throw new IllegalArgumentException("Unknown step " + step[0]);
        }
        // The backend answers on AsyncTask's own thread, and the service's timer ticks each second.
        for (int i = 0; i < 75; i++) {
            // 75 rounds of a 20 ms sleep plus an idle give about 1.5 s, enough for a backend reply
            // and at least one timer tick.
            Thread.sleep(20);
            idle();
        }
    }

    private static void show(MainActivity activity, String title, String account) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("---- screen after: " + title + " ----");
        print(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog]");
            print(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
            // Reset so that the next step prints only a toast it showed itself.
            ShadowToast.reset();
        }
        if (account != null && backend.position(account) != null) {
            System.out.println("  [backend stand-in] position of " + account + ": " + backend.position(account));
        }
        // Each call overwrites the same file, so only the last step's screen remains.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // Hidden views are skipped along with their whole subtrees, so the printout lists only
        // what a user could see.
        if (!view.isShown()) {
            return;
        }
        // Buttons are TextViews too, so their labels print, while empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
