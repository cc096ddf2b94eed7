/*
 * Shows the dialog_compass layout in an alert. The Close button has an empty handler, so it only
 * dismisses the dialog and all content comes from the layout.
 */
package com.vt77.questbattle.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.vt77.questbattle.R;

public class CompassDialog extends AlertDialog.Builder {


    public CompassDialog( Context context)
    {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_compass, null);
        setView(view);
        setPositiveButton("Close", (dialog,n) -> {});

    }
}
