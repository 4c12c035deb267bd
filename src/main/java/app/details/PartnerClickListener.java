/*
 * Adds a partner to the person being edited. It hides the keyboard, appends a partner row and
 * opens the person picker; on confirmation it fills that row with the selected person and their
 * names, then returns focus to the partner button.
 */
package app.details;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ch.almetra.famtree.pro.R;

public class PartnerClickListener implements View.OnClickListener {
    public final EditPersonFragment editor;
    public final Button partnerButton;

    public void onClick(View v) {
        editor.hideKeyboard();
        // The row is created before the picker opens so that the confirmation callback below can
        // capture it and fill it in later.
        final EditPersonFragment.PartnerRow partner = editor.addPartnerRow(null);
        Runnable onPositive = new Runnable() {
            public void run() {
                partner.person = editor.selectedPerson;
                partner.nameView.setText(editor.selectedPerson.appendNames());
                partnerButton.getParent().requestChildFocus(partnerButton, partnerButton);
            }
        };
        EditPersonFragment.showSelectPerson(editor, R.string.label_partner, partner.person, onPositive);

        // After the picker is shown, any EditText directly inside the edit panel that holds focus
        // loses it; fields nested deeper are not checked.
        for (int i = 0; i < editor.editPanel.getChildCount(); i++) {
            View child = editor.editPanel.getChildAt(i);
            if(child instanceof EditText) {
                EditText text = (EditText) child;
                if (text.hasFocus())
                    text.clearFocus();
            }
        }
    }

    public PartnerClickListener(EditPersonFragment editor, Button partnerButton) {
        this.editor = editor;
        this.partnerButton = partnerButton;
    }
}
