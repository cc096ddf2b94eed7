/*
 * Receives each request's outcome; BackendConnector passes status true exactly when response is
 * non-null.
 */
package com.vt77.questbattle.connect;

public interface BackendDataInterface {
        public void dataHandler(Boolean status, BackendConnectorInterface.RequestType requestType, Response response);
}
