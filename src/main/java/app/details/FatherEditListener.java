/*
 * Opens the editor's person picker for the father, starting from the person's current father. When
 * the choice is confirmed, it writes the editor's selected person into the father field and
 * returns focus to the father button.
 */
package app.details;

import android.view.View;
import android.widget.ImageButton;

import ch.almetra.famtree.pro.R;

public class FatherEditListener implements View.OnClickListener {
    public final EditPersonFragment editor;
    public final Person person;
    public final ImageButton fatherButton;

    public void onClick(View v) {
        Runnable onPositive = new Runnable() {
            public void run() {
                editor.setPersonField(R.id.edit_father_text, editor.selectedPerson);
                fatherButton.getParent().requestChildFocus(fatherButton, fatherButton);
            }
        };
        // New persons and persons without a parent family start the picker with no father.
        Person currentFather = (editor.isNewPerson || person.parentFamily == null) ?
                null : person.parentFamily.father;
        EditPersonFragment.showSelectPerson(editor, R.string.label_father, currentFather, onPositive);
    }

    public FatherEditListener(EditPersonFragment editor, ImageButton fatherButton, Person person) {
        this.editor = editor;
        this.person = person;
        this.fatherButton = fatherButton;
    }
}
