/*
 * Builds a single-choice dialog: an optional message above one radio button per string of a
 * resource array, with the first button checked. The constructor sets up the builder and view
 * once. Each showDialog call adds the confirm button and shows a new dialog; confirming stores the
 * checked choice in selectedIndex, runs the callback and closes the dialog.
 */
package app.details;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ch.almetra.famtree.pro.R;

/**
 * Class that shows a simple single choice Dialog
 */
public class SingleChoiceDialog {
    public AlertDialog.Builder builder;
    public TextView messageView;
    public RadioGroup radioGroup;
    /**
     * Stays -1 until a choice is confirmed.
     */
    public int selectedIndex = -1;

    public SingleChoiceDialog(Activity activity, int titleRId, int messageRId, int choicesRId) {
        builder = new AlertDialog.Builder(activity);
        builder.setTitle(titleRId);
        // Get the layout inflater
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflate and set the layout for the dialog
        View v = inflater.inflate(R.layout.select_dialog, null);
        builder.setView(v);

        messageView = v.findViewById(R.id.select_dlg_message);
        radioGroup = v.findViewById(R.id.select_dlg_radiogroup);
        // A message id of zero or less hides the message and gives the radio group a top margin of
        // 30 instead.
        if(messageRId > 0) {
            messageView.setText(messageRId);
        } else {
            messageView.setVisibility(View.GONE);
            ((ViewGroup.MarginLayoutParams)radioGroup.getLayoutParams()).topMargin = 30;
        }

        String[] choices = activity.getResources().getStringArray(choicesRId);
        for (int i = 0; i < choices.length; i++) {
            RadioButton radioButton = new RadioButton(activity);
            radioButton.setText(choices[i]);
            // Each button's id is its array index, so the checked id read on confirm is the chosen
            // index; for example, picking the third string gives 2.
            radioButton.setId(i);
            radioButton.setTextSize(16);
            radioGroup.addView(radioButton);
        }
        ((RadioButton)radioGroup.getChildAt(0)).setChecked(true);

        // Cancel closes the dialog without changing selectedIndex or running the callback.
        builder.setNegativeButton(R.string.s_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
    }

    public void showDialog(int positiveRId, final Runnable onConfirm) {
        DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The choice is stored before the callback runs, so the callback can read
                // selectedIndex.
                selectedIndex = radioGroup.getCheckedRadioButtonId();
                onConfirm.run();
                dialog.dismiss();
            }
        };
        // Each call replaces the positive button, so the latest label and callback take effect.
        builder.setPositiveButton(positiveRId, onPositive);
        // On a second call the view leaves the earlier dialog, as a view has only one parent.
        View v = (View) radioGroup.getParent();
        if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
        builder.create().show();
    }

}
