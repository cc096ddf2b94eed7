/*
 * Exercises the network paths end to end against the QuestBackend server: signing in through the
 * account chooser, loading a quest by id or by the last id, check-ins with right and wrong
 * answers, an author moving a point, and BackendConnector's split between error statuses and HTTP
 * failures. Each test drives MainActivity through AppTest's helpers and uses waitFor for replies
 * that arrive on background threads. The tests rely on the server's quest q1: its name, its three
 * cards, the first card's question, and the points' coordinates.
 */
package com.vt77.questbattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.vt77.questbattle.Util.Position;
import com.vt77.questbattle.connect.BackendConnector;
import com.vt77.questbattle.connect.BackendConnectorInterface;
import com.vt77.questbattle.connect.RequestParams;
import com.vt77.questbattle.ui.main.MainViewModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

/** Jobs 2, 3, 4, 7 and 8 against the backend stand-in, and BackendConnector's error paths. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest extends AppTest {

    /**
     * The server treats these two accounts differently. Only the author gets the "Set position"
     * menu items (authorMovesAPoint), and the player gets none (loadsAQuestById).
     */
    private static final String PLAYER = "player@example.com";
    private static final String AUTHOR = "author@example.com";

    @Test
    public void signsInThroughTheChooserOnceAndReusesTheToken() throws Exception {
        MainActivity cancelled = start();
        ShadowActivity.IntentForResult chooser = chooser(cancelled);
        shadowOf(cancelled).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        idle();
        // A cancelled chooser must leave no token stored.
        assertNull(preferences().getString("token", null));

        signedIn(PLAYER);
        assertEquals(PLAYER, preferences().getString("account", null));

        // This clears only the in-memory token, and the stored account stays. The next activity
        // therefore signs in again without showing the chooser, and it can still load.
        BackendConnector.getInstance().setToken(null);
        MainActivity next = start();
        assertNull(chooser(next));
        load(next, "q1");
        waitFor(() -> next.findViewById(R.id.view_quest).getVisibility() == View.VISIBLE);
    }

    @Test
    public void loadsAQuestById() throws Exception {
        MainActivity activity = signedIn(PLAYER);
        // The Load button opens the same dialog as the menu item, so answer finds its quest_id
        // field.
        activity.findViewById(R.id.button_load).performClick();
        answer("q1");
        waitFor(() -> activity.findViewById(R.id.view_quest).getVisibility() == View.VISIBLE);
        // "loading" showed the progress, which "ready" leaves as it was.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_loading).getVisibility());
        assertEquals("Old town walk", ((TextView) activity.findViewById(R.id.quest_name)).getText().toString());
        assertEquals(3, ((ViewPager2) activity.findViewById(R.id.pager)).getAdapter().getItemCount());
        // A successful load stores the id as "last" and the whole quest JSON as "cache".
        // swipeReloadsTheLastQuest and ScreenTest rely on those same keys.
        assertEquals("q1", preferences().getString("last", null));
        JSONObject cache = new JSONObject(preferences().getString("cache", null));
        assertEquals("City gate", cache.getJSONArray("points").getJSONObject(0).getString("name"));
        // Menu item id 1 is the author's first "Set position" entry, and a player's menu has none.
        assertNull(menu(activity).findItem(1));
    }

    @Test
    public void unknownQuestShowsTheBackendsMessage() throws Exception {
        MainActivity activity = signedIn(PLAYER);
        load(activity, "nope");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No quest with id 'nope'", ShadowToast.getTextOfLatestToast());
        // A failed load must not record its id as the last quest.
        assertNull(preferences().getString("last", null));
        // The failed load leaves "loading" for the Load button again.
        waitFor(() -> activity.findViewById(R.id.view_reload).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_loading).getVisibility());

        // A reply of more than one read buffer, with two-byte characters across its edges.
        String id = "щ".repeat(600);
        load(activity, id);
        // Waiting on a count of two, rather than on the text, avoids matching the earlier toast
        // that is still the latest until the new one arrives.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("No quest with id '" + id + "'", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void swipeReloadsTheLastQuest() throws Exception {
        MainActivity activity = signedIn(PLAYER);
        // commit writes synchronously, so "last" is already stored when onRefresh reads it, even
        // though this activity never loaded anything.
        preferences().edit().putString("last", "q1").commit();
        activity.onRefresh();
        waitFor(() -> activity.findViewById(R.id.view_quest).getVisibility() == View.VISIBLE);
        assertEquals("Old town walk", ((TextView) activity.findViewById(R.id.quest_name)).getText().toString());
    }

    @Test
    public void checksInWithWrongAndRightAnswers() throws Exception {
        MainActivity activity = loaded(PLAYER);
        // This fix is close enough to the first card for check-in to show that card's question.
        fix(50.4486, 30.5133);
        activity.findViewById(R.id.button_checkin).performClick();
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("How many towers does the gate have?", title.getText().toString());
        answer("3");
        // The verdict comes back asynchronously, so the test waits for the message instead of
        // reading it at once.
        waitFor(() -> "Wrong answer".equals(message()));

        activity.findViewById(R.id.button_checkin).performClick();
        answer("2");
        waitFor(() -> "Right answer!".equals(message()));
        // After a right answer, card_check is shown as well.
        waitFor(() -> activity.findViewById(R.id.card_check).getVisibility() == View.VISIBLE);
    }

    @Test
    public void tooFarOrEmptyAnswerSendsNothing() throws Exception {
        MainActivity activity = loaded(PLAYER);
        // This fix is about 480 m from the one below: 0.0043 degrees of latitude is about 478 m,
        // plus about 71 m east. Check-in rejects it with too_far.
        fix(50.4529, 30.5143);
        activity.findViewById(R.id.button_checkin).performClick();
        assertEquals(activity.getString(R.string.too_far), message());
        Dialog tooFar = ShadowDialog.getLatestDialog();
        tooFar.dismiss();

        fix(50.4486, 30.5133);
        activity.findViewById(R.id.button_checkin).performClick();
        Dialog question = ShadowDialog.getLatestDialog();
        answer("");
        idle();
        // An empty answer sends no request and keeps the question dialog on top, so no verdict
        // dialog replaces it.
        assertSame(question, ShadowDialog.getLatestDialog());
    }

    @Test
    public void cardWithoutQuestionChecksInAtOnce() throws Exception {
        MainActivity activity = loaded(PLAYER);
        ((ViewPager2) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        // Item 2 is the third card, which has no question. Pressing check-in near it sends the
        // check-in straight away, with no dialog to answer.
        fix(50.4501, 30.5234);
        activity.findViewById(R.id.button_checkin).performClick();
        waitFor(() -> "Right answer!".equals(message()));
    }

    @Test
    public void authorMovesAPoint() throws Exception {
        MainActivity activity = loaded(AUTHOR);
        // The author's menu item appears only after the load reply, so the test waits for it.
        waitFor(() -> menu(activity).findItem(1) != null);
        assertEquals("Set position 1", menu(activity).findItem(1).getTitle().toString());
        fix(50.45, 30.52);
        // Menu item 1 moves the first point to the current fix, and ok confirms the dialog it
        // opens.
        shadowOf(activity).clickMenuItem(1);
        ok();
        waitFor(() -> activity.getString(R.string.set_pos_complete).equals(ShadowToast.getTextOfLatestToast()));

        // The view model's first card now has the fix's coordinates, but its accuracy is 25 rather
        // than the broadcast's 5.
        Position moved = new ViewModelProvider(activity).get(MainViewModel.class).get(0).getLocation();
        assertEquals(50.45, moved.getLatitude(), 0);
        assertEquals(30.52, moved.getLongitude(), 0);
        assertEquals(25, moved.getAccuracy());
        // The cached quest JSON is updated as well, so a restart that restores from "cache" sees
        // the moved point.
        JSONObject cached = new JSONObject(preferences().getString("cache", null))
                .getJSONArray("points").getJSONObject(0).getJSONObject("loc");
        assertEquals(50.45, cached.getDouble("lat"), 0);
    }

    @Test
    public void errorStatusReachesTheHandlerAndHttpErrorDoesNot() throws Exception {
        AtomicReference<String> handled = new AtomicReference<>();
        AtomicReference<Boolean> status = new AtomicReference<>();
        RequestParams params = new RequestParams();
        params.put("id", "q1");

        // This is a new connector rather than the singleton, and the server rejects its load as
        // Unauthorized. That error status reaches both the callback, as false, and the error
        // handler.
        BackendConnector connector = new BackendConnector();
        connector.setErrorHandler((type, error) -> handled.set(error.getMessage()));
        connector.AsyncApiRequest(BackendConnectorInterface.RequestType.LOAD_QUEST, params,
                (ok, type, response) -> status.set(ok));
        waitFor(() -> status.get() != null);
        assertFalse(status.get());
        assertEquals("Unauthorized", handled.get());

        handled.set(null);
        status.set(null);
        // The base URL points at a path the server does not serve, so the request fails at the
        // HTTP level. The finally block restores the URL whatever happens, so later connectors are
        // unaffected.
        System.setProperty("questbattle.backend", backend.url() + "/missing");
        try {
            connector = new BackendConnector();
        } finally {
            System.setProperty("questbattle.backend", backend.url());
        }
        connector.setErrorHandler((type, error) -> handled.set(error.getMessage()));
        connector.AsyncApiRequest(BackendConnectorInterface.RequestType.LOAD_QUEST, params,
                (ok, type, response) -> status.set(ok));
        waitFor(() -> status.get() != null);
        assertFalse(status.get());
        // An HTTP failure still reports false to the callback but never reaches the error handler.
        assertNull(handled.get());
    }

    private MainActivity loaded(String account) throws InterruptedException {
        MainActivity activity = signedIn(account);
        load(activity, "q1");
        waitFor(() -> activity.findViewById(R.id.view_quest).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static Menu menu(MainActivity activity) {
        // Idling first applies menu changes posted after a reply. The menu is read from the
        // activity's action bar Toolbar.
        idle();
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }
}
