/*
 * Dialog button listener that cancels its dialog on click, so any cancel handling on that dialog
 * runs.
 */
package app.details;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener {
    public CancelClickListener(ExportSession exportSession) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
