/*
 * AlertDialog builder whose constructor only passes the context to the base builder.
 */
package com.vt77.questbattle.ui.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

public class LocationDialog extends AlertDialog.Builder {

    public LocationDialog(Context context)
    {
        super(context);
    }
}
