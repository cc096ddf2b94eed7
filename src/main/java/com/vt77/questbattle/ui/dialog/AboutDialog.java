/*
 * Builds the About dialog from the dialog_about layout. It writes the name and version into the
 * label, makes the link text answer taps, and adds an Ok button that only dismisses the dialog.
 */
package com.vt77.questbattle.ui.dialog;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.vt77.questbattle.R;

public class AboutDialog extends AlertDialog.Builder {


    public AboutDialog(Context context)
    {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_about, null);

        setView(view);

        TextView title = view.findViewById(R.id.about_label);
        title.setText("QuestBattle v1.0.3");

        TextView about_link = view.findViewById(R.id.about_link);
        // LinkMovementMethod makes links in this text clickable; without it they are drawn but
        // tapping them does nothing.
        about_link.setMovementMethod(LinkMovementMethod.getInstance());

        setPositiveButton("Ok", (dialog,n) -> {});
    }
}
