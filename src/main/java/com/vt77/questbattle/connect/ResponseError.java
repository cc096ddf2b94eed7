/*
 * Response for a backend reply with a failed status: isError reports true, getMessage gives the
 * reply's msg text, and data stays null.
 */
package com.vt77.questbattle.connect;

/**
 * Error response with a message
 */
public class ResponseError  extends Response {

        private String mMessage = null;

        public ResponseError(BackendConnectorInterface.RequestType type, String message){
                super(type);
                this.mMessage = message;
        };

        @Override
        public Boolean isError(){
                return true;
        }

        public String getMessage(){
                return this.mMessage;
        }

}
