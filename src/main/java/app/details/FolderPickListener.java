package app.details;

import android.content.DialogInterface;

public class FolderPickListener implements DialogInterface.OnClickListener {
    public final String[] folderNames;
    public final ExportSession chooser;
    public final Runnable onPicked;

    public FolderPickListener(ExportSession exportSession, String[] strArr, Runnable runnable) {
        this.chooser = exportSession;
        this.folderNames = strArr;
        this.onPicked = runnable;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int whichButton) {
        // Negative values are dialog button constants, not list positions, so only item taps
        // change the selection. The path becomes downloadDir + "/" + name.
        if (whichButton >= 0) {
            this.chooser.selectedName = this.folderNames[whichButton];
            this.chooser.selectedPath = this.chooser.downloadDir + "/" + this.chooser.selectedName;
            this.onPicked.run();
        }
    }
}
