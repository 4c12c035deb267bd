/*
 * Handles a click on the adoptive-mother clear button by setting the editor's adoptive-mother
 * field to null.
 */
package app.details;

import android.view.View;

import ch.almetra.famtree.pro.R;

public class AdoptiveMotherClearListener implements View.OnClickListener {

	public final EditPersonFragment owner;

	public AdoptiveMotherClearListener(EditPersonFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		owner.setPersonField(R.id.edit_adoptive_mother_text, null);
	}
}
