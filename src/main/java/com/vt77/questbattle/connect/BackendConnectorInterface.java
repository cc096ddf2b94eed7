/*
 * Lists the request kinds the connector maps to endpoints, and declares its asynchronous request
 * call that reports to a data handler.
 */
package com.vt77.questbattle.connect;

public interface BackendConnectorInterface {

        public enum  RequestType{
                LOAD_QUEST,
                USER_POSITION_UPDATE,
                USER_REFRESH_KEY,
                CARD_POSITION,
                CARD_CHECKIN
        }

        void AsyncApiRequest(RequestType requestType,RequestParams requestParams, BackendDataInterface handler);
}
