/*
 * Builds an error alert titled with the error string resource, showing the given message in the
 * dialog_message layout's text view. The Ok button's handler is empty, so pressing it only
 * dismisses the dialog. The create override returns the base builder's dialog unchanged.
 */
package com.vt77.questbattle.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.vt77.questbattle.R;

public class ErrorDialog extends AlertDialog.Builder {

    public ErrorDialog(String message,Context context,DialogActionListener al) {

        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_message, null);
        TextView mess = view.findViewById(R.id.dialog_message);
        setTitle(R.string.error);
        mess.setText(message);
        setView(view);
        setPositiveButton("Ok", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int ok_code) { }
        });
    }

    @Override
    public AlertDialog create() {
        return super.create();
    }
}
