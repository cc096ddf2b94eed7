/*
 * Builds the check-in dialog for one quest card, titled with the card's question, with a text
 * field for the answer. On Ok it calls the listener with DIALOG_ID and three values, in order: the
 * card's cnt as a string, the card ID and the typed answer. MainFragment.onDialogOk reads these as
 * card index, card ID and answer.
 */
package com.vt77.questbattle.ui.dialog;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.vt77.questbattle.R;
import com.vt77.questbattle.ui.main.MainViewModel;

public class CheckInDialog extends AlertDialog.Builder {

    public static final String DIALOG_ID = "checkin";

    boolean mWithAnswer = true;

    AlertDialog mDialog;

    public CheckInDialog(MainViewModel.QuestCard card,Context context,DialogActionListener listener) {

        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_checkin, null);

        EditText answer = view.findViewById(R.id.quest_answer);

        setView(view);
        setTitle(card.question);

        setPositiveButton("Ok"
                ,(dialog,n) -> {
                    if(listener != null) {
                        String ans = answer.getText().toString();
                        Log.d(DIALOG_ID,"Answer"+ans);
                        // An empty answer sends nothing, but the dialog still closes.
                        if( ! ans.isEmpty())
                            listener.onDialogOk(DIALOG_ID, Integer.toString(card.cnt) , card.getCardId(),ans);
                    }
                });
    }


    @Override
    public AlertDialog create() {
        mDialog = super.create();
        return mDialog;
    }
}
