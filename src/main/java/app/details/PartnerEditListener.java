/*
 * Opens person selection for one partner row when its edit button is tapped, passing a
 * PartnerEditDone callback that fills the row once a choice is confirmed.
 */
package app.details;

import android.view.View;
import android.widget.LinearLayout;

import ch.almetra.famtree.pro.R;

public class PartnerEditListener implements View.OnClickListener {
	public final EditPersonFragment fragment;
	public final EditPersonFragment.PartnerRow row;
	public final LinearLayout partnerLayout;
	public final View statusGroup;

	public PartnerEditListener(EditPersonFragment fragment, EditPersonFragment.PartnerRow row,
						LinearLayout partnerLayout, View statusGroup) {
		this.fragment = fragment;
		this.row = row;
		this.partnerLayout = partnerLayout;
		this.statusGroup = statusGroup;
	}

	@Override
	public void onClick(View v) {
		Runnable onSelected = new PartnerEditDone(this);
		// The row's current partner, possibly null, is passed so the selection panel first shows
		// that name.
		EditPersonFragment.showSelectPerson(fragment, R.string.label_partner, row.person, onSelected);
	}
};
