/*
 * Handles a click on the adoptive-father button of the person editor. It opens the person picker,
 * preselecting the stored adoptive father when an existing person is edited. On confirmation it
 * writes the picked person into the adoptive-father field and gives focus back to the button.
 */
package app.details;

import android.view.View;
import android.view.ViewParent;
import android.widget.ImageButton;

import ch.almetra.famtree.pro.R;

public class AdoptiveFatherEditListener implements View.OnClickListener {

    public final EditPersonFragment owner;
    public final ImageButton button;
    public final Person person;

	public AdoptiveFatherEditListener(EditPersonFragment owner, ImageButton button, Person person) {
		this.owner = owner;
		this.button = button;
		this.person = person;
	}

	@Override
	public void onClick(View view) {
		Runnable choosePerson = new Runnable() {
			@Override
			public void run() {
				// Reads owner.selectedPerson when the callback runs, not when the button is
				// clicked.
				owner.setPersonField(R.id.edit_adoptive_father_text, owner.selectedPerson);
				final ViewParent p = button.getParent();
				p.requestChildFocus(button, button);
			}
		};
		Person father = null;
		if(!owner.isNewPerson && person.adoptiveFamily != null) {
			father = person.adoptiveFamily.father;
		}
		EditPersonFragment.showSelectPerson(owner, R.string.label_adoptive_father, father, choosePerson);
	}
}
