/*
 * Serves the files of a static folder as content uris under the authority test.documents, so
 * import and export code can open them the way it opens documents from a picker. A query answers
 * with one row holding only the display name, taken from the last path segment of the uri.
 * openFile opens the file with that same name in the requested mode. Insert, update, delete and
 * type lookups do nothing.
 */
package ch.almetra.famtree;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Documents of a folder, handed over by content uri as a document picker does. */
public class Documents extends ContentProvider {
    /**
     * Has to be set before any uri is opened; FamilyFileTest sets it before each test.
     */
    public static File folder;

    public static Uri uri(String name) {
        return Uri.parse("content://test.documents/" + name);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
        cursor.addRow(new Object[] {uri.getLastPathSegment()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns a mode string such as "r" or "w" into the open flags that
        // ParcelFileDescriptor.open expects.
        return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
