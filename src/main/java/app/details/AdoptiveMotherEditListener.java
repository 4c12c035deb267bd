/*
 * Opens the editor's person picker for the adoptive mother, starting from the current one. When
 * the choice is confirmed, it writes the editor's selected person into the adoptive-mother field
 * and returns focus to the adoptive-mother button.
 */
package app.details;

import android.view.View;
import android.widget.ImageButton;

import ch.almetra.famtree.pro.R;

public class AdoptiveMotherEditListener implements View.OnClickListener {

    public final EditPersonFragment editor;
    public final Person person;
    public final ImageButton adoptiveMotherButton;

    public void onClick(View v) {

        Runnable onPositive = new Runnable() {
            public void run() {
                editor.setPersonField(R.id.edit_adoptive_mother_text, editor.selectedPerson);
                adoptiveMotherButton.getParent().requestChildFocus(adoptiveMotherButton, adoptiveMotherButton);
            }
        };
        // A new person, or one without an adoptive family, has no current adoptive mother, so the
        // picker opens with null.
        Person currentAdoptiveMother = (editor.isNewPerson || person.adoptiveFamily == null) ?
                null : person.adoptiveFamily.mother;
        EditPersonFragment.showSelectPerson(editor, R.string.label_adoptive_mother, currentAdoptiveMother, onPositive);
    }

    public AdoptiveMotherEditListener(EditPersonFragment editor, ImageButton adoptiveMotherButton, Person person) {
        this.editor = editor;
        this.person = person;
        this.adoptiveMotherButton = adoptiveMotherButton;
    }

}
