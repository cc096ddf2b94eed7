/*
 * Builds a dialog that asks for a quest ID and hands the typed text to the listener as the only
 * value when Load is pressed. MainFragment receives it in onDialogOk, reads it as values[0] and
 * passes it to loadGame.
 */
package com.vt77.questbattle.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.vt77.questbattle.R;

public class LoadGameDialog extends AlertDialog.Builder {

    /**
     * Key that MainFragment.onDialogOk matches to send the value to loadGame.
     */
    public static final String DIALOG_ID = "loadgame";


    @Override
    public AlertDialog create() {
        return super.create();
    }

    public LoadGameDialog(Context context, DialogActionListener listener)
    {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_loadgame, null);

        EditText qid = view.findViewById(R.id.quest_id);

        setView(view);
        setTitle(R.string.load_quest);
        setPositiveButton(R.string.load,new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int ok_code) {
                // With a null listener the Load button only closes the dialog.
                if(listener != null) {
                    String qid_val = qid.getText().toString();
                    if(qid_val != null)
                        listener.onDialogOk(DIALOG_ID,qid_val);
                }
            }
        });
    }
}
