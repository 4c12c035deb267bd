/*
 * Clears the edited person's mother when its clear button is clicked, by passing null to the
 * editor's mother field.
 */
package app.details;

import android.view.View;

import ch.almetra.famtree.pro.R;

public class MotherClearListener implements View.OnClickListener {

    public final EditPersonFragment editor;

    public MotherClearListener(EditPersonFragment editor) {
        this.editor = editor;
    }

    @Override
    public void onClick(View v) {
        editor.setPersonField(R.id.edit_mother_text, null);
    }

}
