/*
 * Callback for a finished command, giving success, its request type and a result text.
 */
package com.vt77.questbattle.connect;

public interface ConnectCommandCompleteInterface {
        public void onCommandComplete(boolean status, BackendConnectorInterface.RequestType commandAction, String resultText);
}
