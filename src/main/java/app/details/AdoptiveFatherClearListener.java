/*
 * Clears the edited person's adoptive father when its clear button is clicked, by passing null to
 * the editor's adoptive-father field.
 */
package app.details;

import android.view.View;

import ch.almetra.famtree.pro.R;

public class AdoptiveFatherClearListener
        implements View.OnClickListener {

    public final EditPersonFragment editor;

    public AdoptiveFatherClearListener(EditPersonFragment editor) {
        this.editor = editor;
    }

    @Override
    public void onClick(View v) {
        editor.setPersonField(R.id.edit_adoptive_father_text, null);
    }

}
