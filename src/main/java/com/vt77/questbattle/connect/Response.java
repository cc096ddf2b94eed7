package com.vt77.questbattle.connect;

import org.json.JSONObject;

/**
* Type of response transport object
*  @data - Json object with response
*  @responseType - responce type
 */
public class Response {
        /**
         * Holds the "data" JSONObject of a successful request. getJsonData casts, so storing
         * another type makes it throw ClassCastException.
         */
        public Object data = null;
        public BackendConnectorInterface.RequestType responseType;

        public Response(BackendConnectorInterface.RequestType type){
                this.responseType = type;
        }

        public JSONObject getJsonData(){
                return (JSONObject) this.data;
        }

        /**
         * Plain responses are never errors; ResponseError overrides this.
         */
        public Boolean isError(){
                return false;
        }
}
