/*
 * Completes a partner selection: copies the fragment's selected person into the row, shows the
 * name, and moves focus to the row's status buttons.
 */
package app.details;

public class PartnerEditDone implements Runnable {
	public final PartnerEditListener listener;

	@Override
	public void run() {
		listener.row.person = listener.fragment.selectedPerson;
		listener.row.nameView.setText(listener.row.person.appendNames().toString());
		listener.partnerLayout.requestChildFocus(listener.statusGroup,listener.statusGroup);
	}

	public PartnerEditDone(PartnerEditListener listener) {
		this.listener = listener;
	}
};
