/*
 * Receives a ResponseError for a backend reply whose status is not "ok".
 */
package com.vt77.questbattle.connect;

public interface ErrorHandler {
        void onRequestError(BackendConnectorInterface.RequestType requestType, ResponseError errorResponse);
}
