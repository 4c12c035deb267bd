/*
 * Opens the editor's person picker for the mother, starting from the person's current mother. When
 * the choice is confirmed, it writes the editor's selected person into the mother field and
 * returns focus to the mother button.
 */
package app.details;

import android.view.View;
import android.widget.ImageButton;

import ch.almetra.famtree.pro.R;

public class MotherEditListener implements View.OnClickListener {
    public final EditPersonFragment editor;
    public final Person person;
    public final ImageButton motherButton;

    public void onClick(View v) {

        Runnable onPositive = new Runnable() {
            public void run() {
                editor.setPersonField(R.id.edit_mother_text, editor.selectedPerson);
                motherButton.getParent().requestChildFocus(motherButton, motherButton);
            }
        };
        // New persons and persons without a parent family start the picker with no mother.
        Person currentMother = (editor.isNewPerson || person.parentFamily == null) ?
                null : person.parentFamily.mother;
        EditPersonFragment.showSelectPerson(editor, R.string.label_mother, currentMother, onPositive);
    }

    public MotherEditListener(EditPersonFragment editor, ImageButton motherButton, Person person) {
        this.editor = editor;
        this.person = person;
        this.motherButton = motherButton;
    }
}
