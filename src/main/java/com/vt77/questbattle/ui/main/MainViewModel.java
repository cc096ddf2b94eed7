/*
 * Holds the cards of one quest for the main screen and keeps them in step with a backend and a
 * local cache. The quest is filled by populateData, either from the JSON saved under "cache" when
 * the model is built or from loadQuest's response. That clears the card list, rebuilds it, and
 * sends "ready" through AppState. setCardCheck and setCardLocation edit one card, give it a new
 * serialId and rewrite the cache with toJson, which produces the same shape populateData reads
 * back. The nested QuestCard works out its direction and distance from the shared
 * AppState.location.
 */
package com.vt77.questbattle.ui.main;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.vt77.questbattle.Util.AppState;
import com.vt77.questbattle.Util.Position;
import com.vt77.questbattle.Util.Util;
import com.vt77.questbattle.connect.BackendConnector;
import com.vt77.questbattle.connect.BackendConnectorInterface;
import com.vt77.questbattle.connect.ConnectCommandCompleteInterface;
import com.vt77.questbattle.connect.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainViewModel extends AndroidViewModel {

    private final String Tag = "MainViewModel::";

    /**
     * Passed as the third Position argument for every card location read by populateData.
     */
    public static final int POSITION_ACCURACY = 25;

    /**
     * Starts at 1 and nextId pre-increments it, so the first card ever loaded gets serialId 2.
     */
    private int itemsUpdateCntr = 1;

    /**
     * The list inside is changed in place by populateData and the setters. This LiveData reference
     * itself is never reassigned.
     */
    private final LiveData<List<QuestCard>> mQuestsList = new MutableLiveData<>(new ArrayList<>());

    public String questName="";

    public boolean canEdit = false;

    private String questId = null;

    public MainViewModel(Application application){

        super(application);

        // Restores the last cached quest, if any. populateData then sends "ready", so a cached
        // quest is shown without a network call.
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(getApplication());

        if( spf == null ) {return;}

        String data = spf.getString("cache",null);

        if( data != null ){
            try {
                JSONObject json = new JSONObject(data);
                populateData(json);
            }   catch (Exception e)
            {
                e.printStackTrace();
                Toast.makeText(getApplication(),"Error load saved quest",Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Each call returns a value no earlier card has had, across reloads as well. For example,
     * loading three cards gives ids 2, 3 and 4.
     */
    private int nextId(){
        return ++itemsUpdateCntr;
    }

    public int getItemId(int pos){
        return mQuestsList.getValue().get(pos).serialId;
    }

    /**
     * After three cards get 2, 3 and 4, a change to card 1 gives it 5. An id seen before the edit
     * then no longer matches in containsItem or getItemId.
     */
    private int updateItemId(int pos){
        return mQuestsList.getValue().get(pos).serialId=nextId();
    }

    public boolean containsItem(long serialId){
        for( QuestCard qcard: mQuestsList.getValue()){
            if( qcard.serialId == serialId){
                return true;
            }
        }
        return false;
    }

    /**
     * Sends "loading" and then loads the quest. On success the raw response and the quest id are
     * cached before parsing, so a response that fails to parse is still cached. The callback gets
     * a null result. When the request fails, "ready" shows the cards still held, or "newgame" the
     * Load button when there are none.
     */
    public void loadQuest(String questId, ConnectCommandCompleteInterface callback)  {

        // Built as an anonymous RequestParams subclass whose initializer block fills the two
        // request fields.
        RequestParams params = new RequestParams(){{
            put("action","loadquest");
            put("id",questId);
        }};

        sendModelStatus("loading");

        BackendConnector.getInstance().AsyncApiRequest(
            BackendConnectorInterface.RequestType.LOAD_QUEST,
            params,
                (success, reqType, rs) -> {

                    try {
                        if( !success ){
                            sendModelStatus(count() > 0 ? "ready" : "newgame");
                            return;
                        }
                        JSONObject json = rs.getJsonData();

                        SharedPreferences.Editor spfe = PreferenceManager.getDefaultSharedPreferences(getApplication()).edit();

                        spfe.putString("cache", json.toString(1));
                        spfe.putString("last",questId);
                        spfe.apply();

                        populateData(json);

                    } catch ( Exception e ){
                        e.printStackTrace();
                        Toast.makeText(getApplication(),"Error load quest",Toast.LENGTH_LONG).show();

                    } finally {
                        if( callback != null ){
                            // success reflects only the request, so a response that fails to parse
                            // still reports true here.
                            callback.onCommandComplete(success,reqType,null);
                        }
                    }
                }
        );

    }

    /**
     * Throws JSONException before touching any state when "points", "name" or "id" is missing. A
     * point without "loc", "lat" or "lon" throws after the list was cleared, leaving only the
     * earlier cards and sending no "ready".
     */
    public void populateData(JSONObject json) throws JSONException {

        JSONArray points = json.getJSONArray("points");

        Log.d("populate", "Load" + points);

        questName = json.getString("name");
        questId = json.getString("id");

        // A "check" written as the text "true" or "false" by QuestCard.toJson is also read back as
        // a boolean here.
        canEdit = json.optBoolean("edit",false);

        mQuestsList.getValue().clear();

        for ( int i = 0 ; i < points.length() ; i++ ){
            JSONObject qj = points.optJSONObject(i);
            // Null entries are skipped, but i still advances, so cnt keeps the array index: points
            // [a, null, b] give cards with cnt 0 and 2.
            if( qj == null )
            {
                continue;
            }
            QuestCard qcard = new QuestCard(questId, i,  (String) qj.get("name"));

            JSONObject jl = qj.getJSONObject("loc");

            qcard.location = new Position(jl.getDouble("lat"),jl.getDouble("lon"),POSITION_ACCURACY);

            qcard.question = qj.optString("quest","");

            qcard.check = qj.optBoolean("check",false);

            qcard.serialId = nextId();

            Log.d("populate", "Check is :" + qcard.check);

            mQuestsList.getValue().add(qcard);
        }
        Log.d("populate","Loaded. Send Ready state");
        sendModelStatus("ready");
    }

    public void setCardCheck(int pos,boolean ch ){
        mQuestsList.getValue().get(pos).setCheck(ch);
        updateItemId(pos);
        saveToCache();
    }

    /**
     * Assigns the field directly, so QuestCard.setLocation's own id update is not repeated.
     */
    public void setCardLocation(int pos,Position pp){
        mQuestsList.getValue().get(pos).location = pp;
        updateItemId(pos);
        saveToCache();
    }

    /**
     * Produces the shape populateData expects, so the cached quest can be reloaded on the next
     * start.
     */
    public JSONObject toJson() throws JSONException{

        JSONObject q = new JSONObject();

        JSONArray qlist = new JSONArray();

        for( QuestCard qcard: mQuestsList.getValue()){
            qlist.put(qcard.toJson());
        }

        q.put("points",qlist);
        q.put("name", questName);
        q.put("edit", canEdit);
        q.put("id", questId);

        return q;
    }

    /**
     * Failures are only logged, so an edit stays in memory even when it could not be written.
     */
    private void saveToCache(){
        try {
            JSONObject qjson = toJson();
            SharedPreferences.Editor spfe = PreferenceManager.getDefaultSharedPreferences(getApplication()).edit();
            spfe.putString("cache", qjson.toString(1));
            spfe.apply();
        } catch ( Exception e )
        {
            Log.e("saveToCache","Error save cache "+ e.toString());
        }
    }

    public int count(){
        return mQuestsList.getValue().size();
    }

    public QuestCard get( int pos ){
        return mQuestsList.getValue().get(pos);
    }

    public void sendModelStatus(String status){
        AppState.sendAppState(getApplication(),status);
    }

    /**
     * Inner (non-static) class so setLocation can renumber itself through the owning model's
     * updateItemId.
     */
    public class QuestCard{

        public QuestCard(String id, int cnt,String name) {
            this.id = id ;
            this.cnt = cnt ;
            this.name = name;
        }

        public String id;

        public int cnt;

        public String name;

        public String status;

        public String direction;

        public int distance;

        public Boolean editable = false;

        public String question = "";

        private Boolean check = false;

        private Position location;

        public int serialId = 0;

        /**
         * For quest id "abc" and cnt 2 this gives "abc-2".
         */
        public String getCardId(){
            return id+"-"+cnt;
        }

        public String getDistanceString(){
            return Util.distanceString(distance);
        }

        public String directionString(){
            return direction;
        }

        /**
         * Leaves direction and distance unchanged while AppState.location is null. The distance is
         * rounded to whole meters, so 12.6 becomes 13.
         */
        public void updatePosition(){
            if(AppState.location != null ) {
                direction = Util.directionString(AppState.location.direction(location));
                distance = (int)Math.round(AppState.location.distanceInMeters(location));
            }

        }

        public void setCheck(boolean ch){
            Log.d("card","set check "+ch);
            check = ch;
        }

        public boolean getCheck(){
            Log.d("card","get check "+check);
            return check;
        }

        public void setLocation(Position loc){
            location = loc;
            // Uses cnt as the list position, which matches only when no null points were skipped
            // before this card.
            updateItemId(cnt);
        }

        public Position getLocation(){
            return location;
        }

        public JSONObject toJson(){

            JSONObject jsQcard  = new JSONObject();
            try {
                jsQcard.put("name",name);
                jsQcard.put("quest",question);
                // Stored as text rather than a JSON boolean.
                jsQcard.put("check",Boolean.toString(check));
                JSONObject jsLoc = new JSONObject();
                jsLoc.put("lat",location.getLatitude());
                jsLoc.put("lon",location.getLongitude());

                jsQcard.put("loc",jsLoc);

            } catch ( JSONException je ){
                Log.e("toJson","Error"+je.toString());
            }
            return jsQcard;
        }
    }
}
