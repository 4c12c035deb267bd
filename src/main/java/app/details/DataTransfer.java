package app.details;

import android.content.res.AssetManager;
import android.net.Uri;

import ch.almetra.famtree.pro.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Daten exportieren / importieren
 */
public class DataTransfer {
    public FamilyData owner;
    /**
     * reader is set by importData before parseRecords runs, and writer by exportData before
     * writeRecords runs. Both are closed afterwards but keep their references.
     */
    public BufferedReader reader;
    public OutputStreamWriter writer;
    public Uri uri;
    public String assetPath;       // can be null

    /**
     * assetPath is read only when uri is null, and uri takes precedence when both are given.
     */
    public DataTransfer(FamilyData owner, Uri uri, String assetPath) {
        this.owner = owner;
        this.uri = uri;
        this.assetPath = assetPath;
    }

    /**
     * Schreibe alle Personen und Paarbindungen; not supported by this class
     * @param persons ArrayList<Person> nach Id sortierte Liste
     * @param pairs ArrayList<Pair> nach Id sortierte Liste
     */
    public void writeRecords(List<Person> persons, List<Pair> pairs) throws Exception {
        throw null;
    }

    /**
     * Import aus der Asset Datei oder
     * aus einer beliebigen Datei (über openInputStream mit uri)
     * @return true:  erfolgreich
     *         false: fehlgeschlagen
     */
    public boolean importData() {
        // create a text reader
        this.reader = null;
        try {
            try {
                // reader (text reader)
                InputStreamReader input;
                // wo sind die Daten?
                if( uri == null ) {
                    // Daten aus dem Asset-Ordner
                    AssetManager am = owner.activity.getAssets();
                    // Asset files are decoded explicitly as UTF-8.
                    input = new InputStreamReader(am.open(assetPath), "UTF-8");
                }
                else {
                    // Daten von beliebiger Stelle
                    InputStream is = owner.activity.getContentResolver().openInputStream(uri);
                    // No charset is given here, so the platform default is used, which is UTF-8 on
                    // Android.
                    input = new InputStreamReader(is);
                }
                this.reader = new BufferedReader(input);
                // parse the file
                parseRecords();
            }
            catch (Exception e) {
                // A missing file also arrives here, because openInputStream throws
                // FileNotFoundException, an IOException, and so does a record that cannot be
                // parsed. The user sees the message and the method returns false.
                AppUtils.createMessageDialog(R.string.s_alert, AppUtils.getString2(R.string.err_import) + ":\n" + e.getMessage()).show();
                return false;
            }
        }
        catch (Throwable e) {
            // any other failure ends the import without a message
            return false;
        }
        finally {
            // The finally block runs on every path, including the early return false. A failing
            // close is ignored so it cannot replace the result.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                // Nothing
            }
        }
        return true;
    }

    /**
     * Parse the records from the reader; not supported by this class
     */
    public void parseRecords() throws Exception {
        throw null;
    }

    /**
     * Export alles in eine Datei
     * @return true:  erfolgreich
     *         false: nicht erfolgreich
     */
    public boolean exportData() {
        // Copies are sorted so the owner's lists keep their order. writeRecords expects both lists
        // sorted by id.
        ArrayList<Person> persons = new ArrayList<>(this.owner.persons);       // sort the List
        Collections.sort( persons, new Person.SortById() );
        // pairs
        ArrayList<Pair> pairs = new ArrayList<>(this.owner.pairs);
        Collections.sort( pairs, new Pair.IdComparator() );

        this.writer = null;
        try {
            try {
                OutputStream os = owner.activity.getContentResolver().openOutputStream( this.uri );
                this.writer = new OutputStreamWriter(os);
                this.writeRecords(persons, pairs);
            }
            catch (Exception e) {
                AppUtils.createMessageDialog(R.string.s_alert, AppUtils.getString2(R.string.err_export) + " " + e.getMessage()).show();
                return false;
            }
        }
        catch (Throwable e) {
            // any other failure ends the export without a message
            return false;
        }
        finally {
            try {
                if (this.writer != null) {
                    // Closing flushes the characters still buffered in the OutputStreamWriter.
                    // Without it the end of the export would be lost.
                    this.writer.close();
                }
            } catch (IOException e) {
                // Do nothing
            }
        }
        return true;
    }
}
