/*
 * Checks the main screen without any backend calls: the empty state with only the Load button, a
 * quest restored from the "cache" preference into the pager and tabs, the About dialog's version
 * label and tappable link, ErrorDialog's message, and the Compass dialog opening and closing. Each
 * test starts MainActivity through AppTest and reads views, or the latest dialog, from
 * Robolectric's shadows.
 */
package com.vt77.questbattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.vt77.questbattle.ui.dialog.ErrorDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1, 9 and 10: the main screen as it starts, About and Compass; the error dialog. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest extends AppTest {

    @Test
    public void withoutQuestShowsTheLoadButton() {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_loader).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_reload).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_load).getVisibility());
        // With no quest, the progress indicator stays hidden. Only a load shows it, as BackendTest
        // checks.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_loading).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.view_quest).getVisibility());
    }

    @Test
    public void restoresTheCachedQuest() {
        // This is the same JSON shape a load stores: id, name, and points, each with a name, a loc
        // and an optional quest. It is committed before start, so the activity finds it while it
        // is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("cache", "{\"id\":\"q1\",\"name\":\"Old town\",\"points\":["
                        + "{\"name\":\"Gate\",\"loc\":{\"lat\":50.45,\"lon\":30.52}},"
                        + "{\"name\":\"Tower\",\"loc\":{\"lat\":50.46,\"lon\":30.53},\"quest\":\"Year?\"}]}")
                .commit();
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_quest).getVisibility());
        assertEquals("Old town", ((TextView) activity.findViewById(R.id.quest_name)).getText().toString());
        assertEquals(2, ((ViewPager2) activity.findViewById(R.id.pager)).getAdapter().getItemCount());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        // Tab titles number the points from 1 and are shown in upper case.
        assertEquals("OBJECT 1", tabs.getTabAt(0).getText().toString());
        assertEquals("OBJECT 2", tabs.getTabAt(1).getText().toString());
        // The pager opens on the first point.
        assertEquals("Gate", ((TextView) activity.findViewById(R.id.card_title)).getText().toString());
    }

    @Test
    public void aboutShowsTheVersionAndATappableLink() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("QuestBattle v1.0.3", ((TextView) dialog.findViewById(R.id.about_label)).getText().toString());
        TextView link = dialog.findViewById(R.id.about_link);
        // getUrls is non-empty only when the text holds URL spans, and LinkMovementMethod is what
        // makes those spans respond to taps.
        assertTrue(link.getUrls().length > 0);
        assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void errorDialogShowsItsMessage() {
        new ErrorDialog("No connection", start(), null).create().show();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        // The text appears in the dialog's own dialog_message view.
        assertEquals("No connection", message.getText().toString());
    }

    @Test
    public void compassOpensAndCloses() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_compass);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // This only checks that the compass layout was inflated into the dialog.
        assertTrue(dialog.findViewById(R.id.compass_support) != null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button closes the dialog once the looper has run.
        assertFalse(dialog.isShowing());
    }
}
