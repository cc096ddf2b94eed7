/*
 * Constants and one shared position for components that talk through broadcasts. Each STATE_ value
 * travels as the "state" extra of an ACTION_STATE broadcast built by sendAppState, while
 * ACTION_NEWPOS and ACTION_REFRESH carry no data.
 */
package com.vt77.questbattle.Util;

import android.content.Context;
import android.content.Intent;

public class AppState {

    public static final String STATE_LOADING = "loading";
    public static final String STATE_NOGPS= "nogps";
    public static final String STATE_NOCONNECT="noconnect";
    public static final String STATE_READY="ready";

    public static final String ACTION_STATE = "com.vt77.questbattle.app.STATE";
    public static final String ACTION_NEWPOS = "com.vt77.questbattle.app.NEWPOS";


    public static final String ACTION_REFRESH = "com.vt77.questbattle.app.REFRESH"; //receive to refresh wq

    public static final String STATE_LOADQUEST = "loadquest";
    /**
     * Last known position, written by MainActivity's location receiver just before it broadcasts
     * ACTION_NEWPOS; it is null until the first update arrives.
     */
    public static Position location;

    public static void sendAppState(Context context, String state) {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATE);
        intent.putExtra("state", state);
        context.sendBroadcast(intent);
    }

}
