/*
 * Main quest screen: a ViewPager2 shows one WayPointFragment per card in the activity-scoped
 * MainViewModel, with one tab per card, plus buttons to load a quest and to check in at the shown
 * card. Broadcast receivers registered in onStart switch the visible panel on state changes,
 * reload the quest saved under the "last" preference on refresh, and update the accuracy label on
 * new positions. Dialogs answer through onDialogOk, which sends load requests to loadGame and
 * check-in answers to sendCardAnswer. After backend replies or a quest load, pagerAdapter is
 * notified so the pages rebuild from the view model's cards.
 */
package com.vt77.questbattle.ui.main;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.vt77.questbattle.R;
import com.vt77.questbattle.Util.AppState;
import com.vt77.questbattle.Util.Position;
import com.vt77.questbattle.connect.BackendConnector;
import com.vt77.questbattle.connect.BackendConnectorInterface;
import com.vt77.questbattle.connect.RequestParams;
import com.vt77.questbattle.ui.dialog.AboutDialog;
import com.vt77.questbattle.ui.dialog.CheckInDialog;
import com.vt77.questbattle.ui.dialog.CompassDialog;
import com.vt77.questbattle.ui.dialog.DialogActionListener;
import com.vt77.questbattle.ui.dialog.LoadGameDialog;

import org.json.JSONObject;

public class MainFragment extends Fragment implements DialogActionListener
{

    /**
     * Menu ID of the position-setting item that onCreateOptionsMenu adds and onOptionsItemSelected
     * handles.
     */
    private static final int MENU_ITEM_SETPOS =  1;

    private ViewPager2 mPager;
    private FragmentStateAdapter pagerAdapter;
    /**
     * Assigned in onViewCreated. The adapter, menu and receivers all read cards and flags from it,
     * so they depend on that step having run.
     */
    MainViewModel mViewModel = null;
    BroadcastReceiver mStateReceiver;
    BroadcastReceiver mLocationUpdate;

    //Receive intent to refresh game
    BroadcastReceiver mRefreshReceiver;

    public static MainFragment newInstance()
    {
         return new MainFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        Log.d("Main fragment","Create");

        // The three receivers are only created here; onStart registers them with the activity.
        mStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra carries the key switchLayout matches ("loading", "ready" or
                // "newgame"); any other value leaves the panels unchanged.
                String state = intent.getStringExtra("state");
                Log.d("statechange",state);
                switchLayout(state);
            }
        };

        mRefreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reloads the quest whose ID is stored under "last"; if nothing is stored, the
                // broadcast is ignored.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String last_game = preferences.getString("last",null);

                if(last_game!=null)
                {
                    Log.d("Refresh","Load "+last_game);
                    loadGame(last_game);
                }
            }
        };

        mLocationUpdate = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TextView accuracyView = getView().findViewById(R.id.accuracy);
                // The accuracy string resource is used as a format pattern with the integer
                // accuracy of AppState.location as its single argument.
                String label = getResources().getString(R.string.accuracy);
                int accuracy = AppState.location.getAccuracy();
                accuracyView.setText(String.format(label, accuracy) );
            }
        };

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.main_fragment, container, false);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Each action maps to one receiver built in onCreateView, and they are registered on the
        // activity context.
        requireActivity().registerReceiver( mStateReceiver , new IntentFilter(AppState.ACTION_STATE));
        requireActivity().registerReceiver( mRefreshReceiver , new IntentFilter(AppState.ACTION_REFRESH));
        requireActivity().registerReceiver( mLocationUpdate , new IntentFilter(AppState.ACTION_NEWPOS));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered from the same activity they were registered with in onStart.
        requireActivity().unregisterReceiver(mStateReceiver);
        requireActivity().unregisterReceiver(mRefreshReceiver);
        requireActivity().unregisterReceiver(mLocationUpdate);

    }

    /**
     * Makes one WayPointFragment per card. Item IDs come from the view model, so after
     * notifyDataSetChanged FragmentStateAdapter can tell which existing page fragments still match
     * a card and keep them.
     */
    private class WayPointPagerAdapter extends FragmentStateAdapter {

        public WayPointPagerAdapter(MainFragment fragment) {
            super( fragment );
        }

        @Override
        public Fragment createFragment(int position) {
            // The page only gets its position under "pos"; the card data stays in the shared view
            // model.
            Fragment fragment = new WayPointFragment();
            Bundle args = new Bundle();
            args.putInt("pos", position );
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getItemCount() {
            // Read live, so the page count follows the view model after each notify call.
            return mViewModel.count();
        }

        @Override
        public boolean containsItem(long itemId) {
            Log.d("MainFragment","CHeck contains item "+itemId);
            // FragmentStateAdapter uses this together with getItemId to decide which fragments
            // survive a data change. Both must agree: any ID returned by getItemId has to be
            // reported as contained here.
            return mViewModel.containsItem( itemId );
        }

        @Override
        public long getItemId(int position) {
            // The view model's int ID is widened to the long that the adapter expects.
            int item_id = mViewModel.getItemId(position);
            Log.d("MainFragment","Get item id "+item_id);
            return item_id;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Scoped to the activity, so the loaded quest outlives this fragment's view and is the
        // same instance the page fragments can get from that activity.
        mViewModel = new ViewModelProvider( getActivity() ).get(MainViewModel.class);

        // Instantiate a ViewPager2 and a PagerAdapter.
        mPager = view.findViewById(R.id.pager);

        // While swiping, the page to the right fades, shrinks toward 0.75 scale and sits behind
        // the left page, which slides normally.
        mPager.setPageTransformer(new DepthPageTransformer());

        // Must come after mViewModel is assigned, because getItemCount reads from it.
        pagerAdapter =  new WayPointPagerAdapter( this );
        mPager.setAdapter( pagerAdapter );

        TabLayout layout = view.findViewById(R.id.tab_layout);

        mPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                Log.d("mPager","Page selected"+position);
                super.onPageSelected(position);
            }
        });

        // Tab labels are 1-based, so position 0 shows "OBJECT 1". attach() needs the pager's
        // adapter to be set already.
        new TabLayoutMediator(layout, mPager, (tab, position) -> tab.setText("OBJECT " + (position + 1)))
                .attach();

        //Dialogs
        Button btn = view.findViewById(R.id.button_load);
        // The button and the menu item open the same dialog, with this fragment as its listener.
        btn.setOnClickListener(v -> {
             new LoadGameDialog(getActivity(),this).create().show();
        });

        btn = view.findViewById(R.id.button_checkin);
        btn.setOnClickListener(v -> {
            // Check-in always targets the page currently shown.
            int index = mPager.getCurrentItem();
            MainViewModel.QuestCard card = mViewModel.get( index );
            // Called before distance is read, so the comparison below uses the value after this
            // update.
            card.updatePosition();

            // Check-in is refused when the distance is greater than the card location's accuracy.
            // For example, with accuracy 30, a distance of 30 passes and 31 shows the too-far
            // error.
            int d = card.distance;
            Log.d("chackin","Card "+index+"Distance "+d);
            //Check distance
            if(d > card.getLocation().getAccuracy())
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage(R.string.too_far);
                dialog.setTitle(R.string.error);
                dialog.setPositiveButton("OK", null);
                dialog.setCancelable(true);
                dialog.create().show();

                // Returning here means no answer dialog or request follows the error.
                return;
            }

            // Cards with a question open the answer dialog, which replies through onDialogOk.
            // Cards without one check in at once with a null answer.
            if(card.question != null && ! card.question.isEmpty())
                new CheckInDialog(card,getActivity(),this).create().show();
            else {
                sendCardAnswer(index, card.getCardId(), null);
            }
        });

        // Picks the first panel from data already in the view model, such as when the view is
        // recreated with a quest loaded. With zero cards the state is "loadquest", which
        // switchLayout has no case for, so the panels stay as inflated.
        switchLayout(mViewModel.count() > 0 ? "ready" : "loadquest");

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_toolbar,menu);
        // canEdit is read only while the menu is being built.
        if(mViewModel.canEdit)
        {
            MenuItem item = menu.add(0, MENU_ITEM_SETPOS, Menu.NONE, "Set position 1");
            item.setIcon(R.drawable.ic_baseline_gps_fixed_24);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // Asks for confirmation, then sends the device's current coordinates as the new
            // position of the card on the shown page.
            case MENU_ITEM_SETPOS:
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage(R.string.set_pos_question);
                dialog.setTitle(R.string.set_pos_title);
                dialog.setPositiveButton(android.R.string.yes, (dialog_, which) -> {

                        // The index is taken when Yes is pressed, not when the menu item was
                        // chosen.
                        int index = mPager.getCurrentItem();

                        MainViewModel.QuestCard card = mViewModel.get( index );

                        // The coordinates are captured once, so the local update in the callback
                        // matches exactly what was sent.
                        double latD = AppState.location.getLatitude();
                        double lonD = AppState.location.getLongitude();
                        // Double-brace initialization: an anonymous RequestParams subclass whose
                        // instance initializer fills in the parameters.
                        RequestParams request_params = new RequestParams() {{
                            put("act", "setpos");
                            put("card", card.getCardId() );
                            put("lat",Double.toString( latD) );
                            put("lon",Double.toString( lonD ) );
                        }};

                        Log.d("setpos","Update card position "+card.getCardId());
                        BackendConnector.getInstance().AsyncApiRequest(BackendConnectorInterface.RequestType.CARD_POSITION,request_params,
                                (success, request_type, response) ->
                                {
                                    // Only a successful reply moves the card locally and redraws
                                    // its page; a failed request changes nothing.
                                    if(success)
                                    {
                                        Toast.makeText(getActivity(),R.string.set_pos_complete,Toast.LENGTH_LONG).show();
                                        // The new Position uses the sent coordinates with the
                                        // fixed MainViewModel.POSITION_ACCURACY, not the device's
                                        // fix accuracy.
                                        mViewModel.setCardLocation(index,new Position(latD,lonD,MainViewModel.POSITION_ACCURACY));
                                        pagerAdapter.notifyItemChanged(index);
                                    }
                                }
                        );
                    }
                );

                dialog.setNegativeButton(android.R.string.cancel,null);
                dialog.setCancelable(true);
                dialog.create().show();
            break;
            case R.id.menu_about:
                new AboutDialog(getActivity()).create().show();
                return true;
            case R.id.menu_compass:
                new CompassDialog(getActivity()).create().show();
                return true;
            case R.id.menu_load_quest:
                new LoadGameDialog(getActivity(),this).create().show();
                return true;

        }

        // Items not handled above go to the base implementation.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows either the quest view or the loader panel. Inside the loader, "loading" shows the
     * progress indicator and hides the reload view, while "newgame" does the reverse. "ready" also
     * fills in the quest name, and leaves the loader's children as they were since their parent is
     * hidden.
     */
    private void switchLayout(String state)
    {
        switch(state)
        {
            case "loading":
                getView().findViewById(R.id.view_quest).setVisibility(View.GONE);
                getView().findViewById(R.id.view_loader).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.view_reload).setVisibility(View.GONE);
                getView().findViewById(R.id.progress_loading).setVisibility(View.VISIBLE);
            break;
            case "ready":
                ((TextView)getView().findViewById(R.id.quest_name)).setText(mViewModel.questName);
                getView().findViewById(R.id.view_loader).setVisibility(View.GONE);
                getView().findViewById(R.id.view_quest).setVisibility(View.VISIBLE);
            break;
            case "newgame" :
                getView().findViewById(R.id.view_quest).setVisibility(View.GONE);
                getView().findViewById(R.id.view_loader).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.view_reload).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.progress_loading).setVisibility(View.GONE);
            break;
        }
    }

    @Override
    public void onDialogOk(String id,String... values) {

        // Each dialog uses its own value layout: load sends only the quest ID, while check-in
        // sends index, card ID and answer.
        switch (id)
        {
            case LoadGameDialog.DIALOG_ID:

                Log.d("onDialogOk","Loading game "+values[0]);
                loadGame(values[0]);

            break;
            case CheckInDialog.DIALOG_ID:
                // values[0] is the card's cnt, which CheckInDialog sent as a string; it is parsed
                // back to an int index here.
                sendCardAnswer(Integer.parseInt(values[0]) /*index*/,values[1] /* Card id */,values[2] /*answer*/);
            break;
        }
    }

    /**
     * Sends a check-in for one card and blocks the screen with a progress dialog until the reply
     * arrives. The answer is null for cards without a question.
     */
    private void sendCardAnswer(int cardIndex,String cardId,String answer )
    {
        // Indeterminate, shown at once, and closed in the callback.
        ProgressDialog dialog = ProgressDialog.show(getActivity(), "Checkin",
                getResources().getString(R.string.answer_check), true);

        RequestParams request_params = new RequestParams() {{
            put("action", "answer");
            put("answer", answer);
            put("card", cardId);
        }};

        BackendConnector.getInstance().AsyncApiRequest(BackendConnectorInterface.RequestType.CARD_CHECKIN,request_params,
                (success,request_type, response) ->
                {
                    if(success)
                    {
                        try {
                            JSONObject jdata = response.getJsonData() ;
                            // A missing msg makes getString throw; the catch block below turns
                            // that into a toast with the exception text.
                            String msg = jdata.getString("msg");

                                // Maps the reply to a message: "ok" gives answer_right and redraws
                                // the shown page, "wrong" gives answer_wrong, and any other text
                                // gives error_unknown.
                                int message = 0;
                                if( msg.equals("ok") ){
                                    message = R.string.answer_right;
                                    pagerAdapter.notifyItemChanged(mPager.getCurrentItem());
                                }

                                if( msg.equals("wrong") ){
                                    message = R.string.answer_wrong;
                                }

                                message = message == 0 ? R.string.error_unknown : message;

                                AlertDialog.Builder resultDialog = new AlertDialog.Builder(getActivity());
                                resultDialog.setMessage(message);
                                resultDialog.setTitle("CheckIn");
                                resultDialog.setPositiveButton("OK", null);
                                resultDialog.setCancelable(true);
                                resultDialog.create().show();

                            // Records the check on the card at cardIndex, then redraws that page
                            // so it reflects the new state.
                            mViewModel.setCardCheck(cardIndex,true);
                            pagerAdapter.notifyItemChanged(cardIndex);


                        } catch (Exception e) {
                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                    // Reached on every outcome, since exceptions in the success branch are caught
                    // above, so the progress dialog never stays open.
                    dialog.dismiss();
                }
        );
    }

    /**
     * Delegates fetching to the view model. The callback runs without checking success and
     * rebuilds all pages, with stable item IDs letting unchanged cards keep their fragments.
     */
    private void loadGame(String questId)
    {
        mViewModel.loadQuest(questId,
            (success, request_type, response) ->
            {
                // A full refresh is used because a new quest can change both the number and the
                // identity of cards.
                pagerAdapter.notifyDataSetChanged();
                // The "Set position 1" item depends on canEdit of the loaded quest.
                requireActivity().invalidateOptionsMenu();
            }
        );
    }


}
