/*
 * Declares one callback that receives an application state name.
 */
package com.vt77.questbattle.ui.main;

public interface AppStateListener {
    public void onAppStateChanged(String state);
}
