/*
 * Shows one quest card as a waypoint panel with its title, number, direction, distance and check
 * mark. The card is looked up by the position passed in the arguments, from the activity-scoped
 * MainViewModel, so it shares the list the activity holds. A broadcast receiver built in
 * onCreateView refreshes direction and distance whenever AppState.ACTION_NEWPOS arrives. It is
 * registered in onResume and unregistered in onPause, so updates arrive only while the fragment is
 * resumed.
 */
package com.vt77.questbattle.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.vt77.questbattle.R;
import com.vt77.questbattle.Util.AppState;

public class WayPointFragment extends Fragment {

    // Argument key for the card position
    public static final String PARAM_POSITION="pos";

    /**
     * Set in onCreate from the PARAM_POSITION argument. The fragment therefore needs arguments set
     * before it is created.
     */
    Integer mCardPosition = 0;

    /**
     * Created in onCreateView, which runs before onResume registers it.
     */
    BroadcastReceiver mLocationUpdate;

    public WayPointFragment() {

    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mCardPosition = getArguments().getInt(PARAM_POSITION);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final ViewGroup card = (ViewGroup) inflater.inflate(R.layout.waypoint_fragment, container, false);

        // Taken from the activity's ViewModelProvider rather than the fragment's, so the same
        // model instance is shared with the activity.
        final MainViewModel.QuestCard mCard = new ViewModelProvider(getActivity())
                .get(MainViewModel.class)
                .get(mCardPosition);

        Log.d("waypoint_fragment","Create fragment "+mCard.getCardId());

        ((TextView)card.findViewById(R.id.card_title)).setText(mCard.name);

        // Computes direction and distance once for the first display, before any position
        // broadcast arrives.
        mCard.updatePosition();

        ((TextView)card.findViewById(R.id.card_direction))
                .setText(mCard.directionString());

        ((TextView)card.findViewById(R.id.card_distance))
                .setText(mCard.getDistanceString());

        ((TextView)card.findViewById(R.id.card_number))
                .setText("#"+(mCard.cnt+1));

        // Only shows the mark. When the card is unchecked, the layout's initial visibility is
        // kept.
        if( mCard.getCheck() ){
            card.findViewById(R.id.card_check).setVisibility(View.VISIBLE);
        }

        mLocationUpdate = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mCard.updatePosition();

                ((TextView)card.findViewById(R.id.card_direction))
                        .setText(mCard.directionString());

                ((TextView)card.findViewById(R.id.card_distance))
                        .setText(mCard.getDistanceString());
            }
        };

        // Returning true consumes the long press, so no further long-click handling follows.
        card.setOnLongClickListener((View v) -> {
            Log.v("long clicked","pos: ");
            return true;
        });

        return card;
    }

    @Override
    public void onPause() {
        // Pairs with registration in onResume, so the receiver is never left registered once the
        // fragment stops being visible.
        requireActivity().unregisterReceiver(mLocationUpdate);
        super.onPause();
    }

    @Override
    public void onResume() {
        requireActivity().registerReceiver(mLocationUpdate,new IntentFilter(AppState.ACTION_NEWPOS));
        super.onResume();
    }
}
