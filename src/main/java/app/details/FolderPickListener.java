/*
 * Handles a click in a folder list dialog: stores the picked name and its path under the session's
 * downloadDir, then runs the callback.
 */
package app.details;

import android.content.DialogInterface;

public class FolderPickListener implements DialogInterface.OnClickListener {
    public final String[] folderNames;
    public final ExportSession chooser;
    public final Runnable onPicked;

    public FolderPickListener(ExportSession chooser, String[] folderNames, Runnable onPicked) {
        this.chooser = chooser;
        this.folderNames = folderNames;
        this.onPicked = onPicked;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int whichButton) {
        // Dialog button ids are negative, so only list item clicks, index 0 and up, select a
        // folder.
        if (whichButton >= 0) {
            this.chooser.selectedName = this.folderNames[whichButton];
            this.chooser.selectedPath = this.chooser.downloadDir + "/" + this.chooser.selectedName;
            this.onPicked.run();
        }
    }
}
