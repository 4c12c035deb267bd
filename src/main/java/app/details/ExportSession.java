/*
 * Holds the state of one export or import dialog flow: the owning activity, a mode flag, the
 * public Downloads folder and the folder picked inside it. checkExternalStorage fills downloadDir
 * and must succeed before it is read. FolderPickListener then writes selectedName and
 * selectedPath.
 */
package app.details;

import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import ch.almetra.famtree.MainActivity;
import ch.almetra.famtree.pro.R;

import java.io.File;

public class ExportSession {
    public File downloadDir;
    public String selectedPath;
    public String selectedName;
    public int mode;
    public MainActivity activity;
    public AlertDialog.Builder dialogBuilder;

    public ExportSession(MainActivity activity, int mode) {

        this.activity = activity;
        this.mode = mode;
    }

    public final boolean checkExternalStorage() {
        String status = Environment.getExternalStorageState();
        boolean ok = "mounted".equals(status);
        // Mode 1 also accepts storage mounted read-only; every other mode needs the state to be
        // "mounted", which means writable.
        if (this.mode == 1)
            ok = ok || "mounted_ro".equals(status);
        if (!ok) {
            AppUtils.showToastRes(R.string.err_external_storage);
            return false;
        }
        // Both failure paths show the same toast and return false. On success downloadDir is the
        // public Downloads folder, which FolderPickListener puts in front of the picked name.
        this.downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!this.downloadDir.exists()) {
            AppUtils.showToastRes(R.string.err_external_storage);
            return false;
        }
        return true;
    }

}
