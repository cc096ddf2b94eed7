/*
 * Sends backend requests without blocking the caller. AsyncApiRequest wraps the request type and
 * params in an AsyncTask, whose background step runs APIRequest; that POSTs the params as JSON to
 * the type's endpoint, with a bearer token if one was set. A 200 reply with status "ok" becomes a
 * Response holding the "data" object. Every other outcome yields null, and a non-"ok" status is
 * also passed to the error handler. onPostExecute then calls the callback on the main thread.
 * Token and error handler are shared fields read at send time, so set them before requests go out.
 */
package com.vt77.questbattle.connect;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Connector that POSTs request params as JSON to an endpoint per request type and hands the result
 * to a callback through an AsyncTask. Callers only ever get a Response or null.
 */
public class BackendConnector implements BackendConnectorInterface {

        /**
         * Default base address, used by the constructor unless the system property overrides it.
         */
        private final String URL = "https://api.example/app";
        /**
         * Created lazily by getInstance; the public constructor still allows separate instances
         * with their own token and handler.
         */
        private static BackendConnector _instance;

        private String url = null;
        /**
         * When null, requests go out with no Authorization header and a warning is logged.
         */
        private String token = null;

        /**
         * Called only for a 200 reply whose status is not "ok", and from the background thread;
         * other response codes and exceptions are only logged.
         */
        private ErrorHandler errorHandler = null;

        private Map<RequestType,String> handlers ;

        /**
         * Takes effect for any request whose background step reads the field afterwards, including
         * ones already queued.
         */
        public void setToken(String token) {
                this.token = token;
        }
        public void setErrorHandler(ErrorHandler handler) {
                this.errorHandler = handler;
        }
        public static BackendConnector getInstance() {
                if( _instance == null )
                        _instance = new BackendConnector();
                return _instance;
        }

        public BackendConnector(){
                // Every RequestType needs an entry here. For a type without one, handlers.get
                // gives null, building the URL throws, and the request ends in the catch with a
                // null result.
                // The base address is URL unless the system property questbattle.backend names
                // another.
                String base = System.getProperty("questbattle.backend", URL);
                handlers = new HashMap<RequestType,String>() {{
                        put(RequestType.USER_REFRESH_KEY,base + "/refreshkey");
                        put(RequestType.LOAD_QUEST,base + "/load");
                        put(RequestType.CARD_POSITION,base + "/cardpos");
                        put(RequestType.USER_POSITION_UPDATE,base + "/position");
                        put(RequestType.CARD_CHECKIN,base + "/checkin");
                }};
        }

        /**
         * Returns at once and builds a new task for each call, since an AsyncTask can execute only
         * once; a null callback means the result is dropped.
         */
        public void AsyncApiRequest(RequestType requestType, RequestParams requestParams, BackendDataInterface callback){
                AsyncAPIRequest async = new AsyncAPIRequest(requestType,requestParams,callback);
                async.execute();
        }

        /**
         Posts the params as JSON to the endpoint of the request type.
         @return response with the "data" object, or null on failure
         */
        private Response APIRequest(RequestType requestType, RequestParams requestParams){
                try {
                        String reqUrl = this.handlers.get(requestType) ;
                        URL url = new URL(reqUrl);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
                        conn.setRequestProperty("Accept","application/json");
                        if( token != null ) {
                                conn.setRequestProperty("Authorization", "Bearer " + this.token);
                        }else{
                                Log.w("BackendConnector","Unuthorized request");
                        }
                        // Must be set before getOutputStream so the connection sends a request
                        // body.
                        conn.setDoOutput(true);

                        Writer writer = null;
                        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                        writer = new BufferedWriter(new OutputStreamWriter(dos, "UTF-8"));

                        // Each map entry becomes a JSON string field, e.g. lat=50.1 and lon=30.5
                        // give {"lat":"50.1","lon":"30.5"}, in HashMap order.
                        JSONObject paramsJSON = new JSONObject(requestParams);
                        Log.d("BackendConnector","Write request : "+paramsJSON.toString());

                        writer.write( paramsJSON.toString());
                        writer.flush();
                        writer.close();
                        dos.close();

                        //parse response
                        int responseCode = conn.getResponseCode();
                        Log.d("Response", "" + responseCode);
                        if( responseCode == 200 ){//request ok
                                InputStream in = new BufferedInputStream(conn.getInputStream());
                                //read response, and decode it as UTF-8 once it is whole
                                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                int count = 0;
                                byte[] buffer = new byte[1024];
                                while( (count = in.read(buffer)) != -1){
                                        bytes.write(buffer,0,count);
                                }
                                in.close();
                                // Decoding after the loop keeps a multibyte UTF-8 character that
                                // spans two 1024-byte reads intact.
                                String readed = bytes.toString("UTF-8");
                                Log.d("Response","Got response " + readed );
                                JSONObject json = new JSONObject(readed);
                                //check status
                                if( json.optString("status","").equals("ok")){
                                        Response r = new Response(requestType);
                                        // Throws if "data" is missing or not an object, which
                                        // lands in the catch and gives null.
                                        r.data = json.getJSONObject("data");
                                        Log.d("resp",r.data.toString());
                                        return r;
                                }else{
                                        Log.d("resp status",json.optString("status",""));
                                        String errorMessage = json.optString("msg","Unknown error");
                                        ResponseError errResponse = new ResponseError(requestType, errorMessage);
                                        if ( this.errorHandler != null)
                                                this.errorHandler.onRequestError(requestType, errResponse);
                                };
                        }
                }catch(Exception e) {
                        Log.e("server_error","Something with request : " + e);
                }
                return null;
        }

        /**
         * Carries one request through the AsyncTask; it calls the outer APIRequest, so it shares
         * the connector's token and error handler.
         */
        private class AsyncAPIRequest extends AsyncTask<String,Void,Response> {

                BackendDataInterface callback = null;
                RequestType requestType;
                RequestParams requestParams;

                public AsyncAPIRequest(RequestType type, RequestParams params, BackendDataInterface handler){
                        this.callback = handler;
                        this.requestType = type;
                        this.requestParams = params;
                }

                @Override
                protected Response doInBackground(String... s) {
                        return APIRequest(this.requestType, this.requestParams);
                }

                @Override
                protected void onPostExecute(Response response) {
                        if( callback != null)
                                callback.dataHandler(response != null,requestType,response);
                }
        }

}
