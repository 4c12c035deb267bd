/*
 * Exports the open family in the format chosen in a dialog: index 1 writes GEDCOM, 2 writes CSV
 * and anything else writes XML. It derives a file name from the family's file name. On Android 4.4
 * and later it asks the system to create a document and leaves the writing to the activity result.
 * On older versions it writes straight into the public Downloads folder under a name not yet used.
 */
package app.details;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import ch.almetra.famtree.MainActivity;
import ch.almetra.famtree.pro.R;

import java.io.File;

public class ExportTask implements Runnable {

    public final MainActivity activity;
	public final SingleChoiceDialog exportChoice;

	public ExportTask(MainActivity activity, SingleChoiceDialog exportChoice) {
		this.activity = activity;
		this.exportChoice = exportChoice;
	}

	@Override
	public void run() {
		// Read when the task runs, so the dialog must have recorded the choice first.
		final int format = exportChoice.selectedIndex;
		final MainActivity a = activity;
		final FamilyData family = a.family;
		String name = family.fileName;
		// The extension is cut only when the dot follows at least one character: "Smith.xml" gives
		// "Smith", while ".xml" keeps its full name. An empty name falls back to the family name.
		int nameEnd = name.lastIndexOf(".");
		if(nameEnd > 0) name = family.fileName.substring(0, nameEnd);
		if(name.isEmpty()) name = a.family.familyName;
		final String extension;
		final String mimeType;
		if(format == 1) {
			extension = ".ged";
			mimeType = "application/ged";
		}
		else if(format == 2) {
			extension = ".csv";
			mimeType = "text/csv";
		}
		else {
			extension = ".xml";
			mimeType = "text/xml";
		}
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Let the user choose where to create the file (Storage Access Framework):
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_TITLE, name + extension);
            // The format is passed as the request code, so the activity's result handler knows
            // which format to write to the chosen document.
            a.startActivityForResult(intent, format); // The request code is the export format.
        } else {
            // Export to the Downloads folder:
            // If the file name is used, append "_2", "_3" and so on, until a unique name is found.
            Uri outUri = null;
            boolean ok = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            File parentDirectory = null;
            if (!ok) AppUtils.showToastRes(R.string.err_external_storage);
            else {
                parentDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // A missing Downloads folder is reported like unmounted storage and stops the
                // export.
                if (!parentDirectory.exists()) {
                    AppUtils.showToastRes(R.string.err_external_storage);
                    ok = false;
                }
            }
            if(ok) {
                boolean unique;
                File newFile = new File(parentDirectory, name + extension);
                unique = !newFile.exists();
                if (!unique) {
                    int dupFileIndex = 2;
                    // If Smith.ged and Smith_2.ged exist, the loop stops at Smith_3.ged. When
                    // index 1000 is reached without a free name, outUri stays null and nothing is
                    // exported.
                    while (!unique && dupFileIndex < 1000) { // 1k duplicates max.
                        newFile = new File(parentDirectory, name + '_' + String.valueOf(dupFileIndex) + extension);
                        unique = !newFile.exists();
                        dupFileIndex ++;
                    }
                }
                if(unique) outUri = Uri.fromFile(newFile);
            }
            if(outUri != null) {
                a.family.exportFile(outUri, format);
            }
        }
	}
}
