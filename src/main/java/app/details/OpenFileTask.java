/*
 * Acts on the open-file dialog choice: 0 starts a file import, 1 and 2 open one of two bundled
 * sample families, and any other index does nothing.
 */
package app.details;

import ch.almetra.famtree.MainActivity;

public class OpenFileTask implements Runnable {

    public final MainActivity activity;
	public final SingleChoiceDialog option;

	public OpenFileTask(MainActivity activity, SingleChoiceDialog option) {
        this.activity = activity;
		this.option = option;
	}

	@Override
	public void run() {
        final int i = option.selectedIndex;
        if(i == 0) activity.startFileImport();
        else if(i == 1) activity.openBundledFamily("Royals_reduced.xml");
        else if(i == 2) activity.openBundledFamily("DemoFam.xml");
	}
}
