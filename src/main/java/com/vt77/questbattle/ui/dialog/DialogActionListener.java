/*
 * Callback for an OK press, keyed by dialog ID, with each dialog's string values.
 */
package com.vt77.questbattle.ui.dialog;

public interface DialogActionListener {
    void onDialogOk(String dialogID,String...values);
}
