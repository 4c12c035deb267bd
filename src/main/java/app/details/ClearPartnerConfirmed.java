/*
 * Finishes removing a partner row: empties the row, drops it from the fragment's partner list so
 * saving ignores it, and removes its view.
 */
package app.details;

public class ClearPartnerConfirmed implements Runnable {
	public final PartnerClearListener listener;

	@Override
	public void run() {
		listener.row.relation = null;
		listener.row.person = null;
		listener.row.nameView.setText("");
		listener.fragment.partnerRows.remove(listener.row);
		listener.container.removeView(listener.partnerLayout);
	}

	public ClearPartnerConfirmed(PartnerClearListener listener) {
		this.listener = listener;
	}
};
