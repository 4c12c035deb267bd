/*
 * Handles the clear button of one partner row, asking for confirmation when the row's stored
 * relation already has children and clearing at once otherwise.
 */
package app.details;

import android.view.View;
import android.widget.LinearLayout;

import ch.almetra.famtree.pro.R;

public class PartnerClearListener implements View.OnClickListener {
	public final EditPersonFragment fragment;
	public final EditPersonFragment.PartnerRow row;
	public final LinearLayout container;
	public final LinearLayout partnerLayout;

	public PartnerClearListener(EditPersonFragment fragment, EditPersonFragment.PartnerRow row,
						 LinearLayout container, LinearLayout partnerLayout) {
		this.fragment = fragment;
		this.row = row;
		this.container = container;
		this.partnerLayout = partnerLayout;
	}

	@Override
	public void onClick(View v) {
		Runnable onClear = new ClearPartnerConfirmed(this);
		// Rows without a stored relation skip the warning; when it is needed, the dialog is given
		// onClear for its OK button.
		if((row.relation != null) && (row.relation.children.size() > 0)) {
			AppUtils.createConfirmDialog(
					R.string.s_warning, AppUtils.getString2(R.string.s_losing_parents),
					R.string.s_ok, onClear).show();
		} else {
			onClear.run();
		}
	}
};
