/*
 * Checks the family menu actions: creating a new family, showing family information, importing
 * bundled families and picked documents, and exporting to XML, GEDCOM and CSV. Picked and created
 * documents are files in the Documents provider's folder, reached through uris. Robolectric
 * records each activity started for a result, and the tests answer those requests with a chosen
 * uri. Round trips compare a snapshot of all persons and pairs taken before the export with one
 * taken after the file is read back in. Import reports are read from the message of the dialog
 * that is shown.
 */
package ch.almetra.famtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.details.AppUtils;
import app.details.FamilyDbHelper;
import app.details.OpenFileTask;
import app.details.Pair;
import app.details.Person;
import app.details.PersonListFragment;
import app.details.SingleChoiceDialog;

import ch.almetra.famtree.pro.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FamilyFileTest extends StartedApp {

    @Before
    public void documents() {
        // Each test gets its own documents folder inside the app's files directory, and the
        // provider is registered under the authority that Documents.uri uses.
        Documents.folder = new File(activity.getFilesDir(), "documents");
        Documents.folder.mkdirs();
        Robolectric.setupContentProvider(Documents.class, "test.documents");
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(Documents.folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(Documents.folder, name).toPath()), StandardCharsets.UTF_8);
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Chooses an entry of the import or export chooser, and confirms it. */
    private void choose(int menuId, int index) {
        menu(menuId);
        RadioGroup group = dialog().findViewById(R.id.select_dlg_radiogroup);
        group.getChildAt(index).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private ShadowActivity.IntentForResult started() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void pickDocument(String name) {
        // Entry 0 of the import chooser opens the system document picker with request code 11. The
        // test answers that request with the uri of the named file, as a picker would.
        choose(R.id.action_import_family, 0);
        ShadowActivity.IntentForResult request = started();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertEquals(11, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Documents.uri(name)));
        idle();
    }

    /** The persons and pairs of the shown family, by id. */
    private List<String> snapshot() {
        TreeMap<Integer, String> persons = new TreeMap<>();
        for (Person person : activity.family.persons) {
            persons.put(person.personId, String.join("|", person.toFieldArray()));
        }
        TreeMap<Integer, String> pairs = new TreeMap<>();
        for (Pair pair : activity.family.pairs) {
            pairs.put(pair.id, String.join("|", pair.valuesArray()));
        }
        List<String> all = new ArrayList<>(persons.values());
        all.addAll(pairs.values());
        return all;
    }

    /**
     * Searches the view tree depth first and returns the first EditText found, or null if there is
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void newFamilyReplacesFamilyWithEmptyOne() {
        menu(R.id.action_new_family);
        findEditText(dialog().getWindow().getDecorView()).setText("Smith");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Smith", activity.family.familyName);
        assertEquals(0, activity.family.persons.size());
        assertEquals(0, DatabaseUtils.queryNumEntries(FamilyDbHelper.getInstance(activity).getReadableDatabase(), "Person"));
        assertEquals("Smith", DatabaseUtils.stringForQuery(FamilyDbHelper.getInstance(activity).getReadableDatabase(),
                "SELECT FamilyName FROM Info", null));
        assertEquals(activity.getString(R.string.please_add_person), activity.currentPersonView.getText().toString());
        assertTrue(shown() instanceof PersonListFragment);
    }

    @Test
    public void familyInformationListsCounts() {
        menu(R.id.action_info);
        // The file name line is empty because the starting family was never loaded from or saved
        // to a file.
        assertEquals("Family name: Royals\nFile name: \nVersion: 1\nUpdated: 2024-01-01\nNumber of persons: 17\n"
                + "Number of pairs: 5\nMax person ID: 17\nMax pair ID: 5", message());
    }

    @Test
    public void importChoiceLoadsBundledFamilies() {
        // Entry 2 of the import chooser loads the demo family with 14 persons, and entry 1 loads
        // the 17-person family again, both in memory and in the Person table.
        choose(R.id.action_import_family, 2);
        assertEquals("Demo family", activity.family.familyName);
        assertEquals(14, activity.family.persons.size());
        choose(R.id.action_import_family, 1);
        assertEquals(17, activity.family.persons.size());
        assertEquals(17, DatabaseUtils.queryNumEntries(FamilyDbHelper.getInstance(activity).getReadableDatabase(), "Person"));

        // A chooser whose dialog was dismissed can be shown again and still runs its task on
        // confirm.
        SingleChoiceDialog chooser = new SingleChoiceDialog(activity, R.string.s_import_family, 0, R.array.import_file_selection);
        chooser.showDialog(R.string.s_ok, new OpenFileTask(activity, chooser));
        dialog().dismiss();
        chooser.showDialog(R.string.s_ok, new OpenFileTask(activity, chooser));
        ((RadioGroup) dialog().findViewById(R.id.select_dlg_radiogroup)).getChildAt(2).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Demo family", activity.family.familyName);
    }

    @Test
    public void importedDocumentIsValidatedAndSaved() throws Exception {
        // Holds a duplicate person id 2 and a duplicate pair id 1. Pair 2 has a male partner 7
        // that does not exist, and person 4 has a parents id 9 that matches no pair.
        write("broken.xml", "<?xml version='1.0' encoding='UTF-8'?>\n<Family Name='B' Version='2' Updated='2020-01-01'>\n"
                + "<Person ID='1'><SurName>A</SurName><Gender>F</Gender></Person>\n"
                + "<Person ID='2'><SurName>B</SurName><Gender>M</Gender></Person>\n"
                + "<Person ID='2'><SurName>C</SurName><Gender>M</Gender></Person>\n"
                + "<Person ID='3'><SurName>D</SurName><Gender>M</Gender><ParentsID>1</ParentsID></Person>\n"
                + "<Person ID='4'><SurName>E</SurName><Gender>F</Gender><ParentsID>9</ParentsID></Person>\n"
                + "<Pair ID='1'><FemaleID>1</FemaleID><MaleID>2</MaleID><Status>1</Status></Pair>\n"
                + "<Pair ID='1'><FemaleID>4</FemaleID><MaleID>3</MaleID><Status>1</Status></Pair>\n"
                + "<Pair ID='2'><FemaleID>4</FemaleID><MaleID>7</MaleID><Status>0</Status></Pair>\n</Family>\n");
        pickDocument("broken.xml");
        // Import goes ahead anyway and keeps the first of each duplicate. That leaves persons 1 to
        // 4, drops the second pair 1 and pair 2, and keeps one pair whose mother is person 1.
        assertEquals("Duplicate person ids: 2\nDuplicate pair ids: 1\nPairs with unknown partners: 2\n"
                + "Persons with unknown parents: 4\n", message());
        assertEquals("broken.xml", activity.family.fileName);
        assertEquals(4, DatabaseUtils.queryNumEntries(FamilyDbHelper.getInstance(activity).getReadableDatabase(), "Person"));
        assertEquals(1, activity.family.pairs.size());
        assertEquals("A", activity.family.pairs.get(0).mother.surName);

        write("bad-id.xml", "<Family Name='C'><Person ID='one'><SurName>F</SurName></Person></Family>");
        pickDocument("bad-id.xml");
        // A person id that is not a number aborts the import with the NumberFormatException
        // message, and the family loaded before stays in place.
        assertEquals("Import failed:\nFor input string: \"one\"", message());
        assertEquals("broken.xml", activity.family.fileName);

        write("notes.txt", "nothing");
        pickDocument("notes.txt");
        // A file whose extension is not one of the supported formats only shows the list of file
        // formats.
        assertEquals(activity.getString(R.string.s_file_formats), message());
        assertEquals("broken.xml", activity.family.fileName);

        // A uri of an authority that no provider serves yields no cursor, so only a toast is shown
        // and nothing is imported.
        activity.onActivityResult(11, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://nobody/x.xml")));
        assertEquals(activity.getString(R.string.err_uri_cursor), ShadowToast.getTextOfLatestToast());
        assertEquals("broken.xml", activity.family.fileName);
    }

    @Test
    public void exportWritesEachFormatThatReadsBack() throws Exception {
        activity.setCurrentPerson(person("Harry"), true);
        List<String> before = snapshot();
        String[] extensions = {".xml", ".ged", ".csv"};
        String[] types = {"text/xml", "application/ged", "text/csv"};
        // The format index doubles as the request code. The document title is the family name plus
        // the format's extension, and each file read back has to give the same snapshot as before
        // the export.
        for (int format = 0; format < 3; format++) {
            choose(R.id.action_export_family, format);
            ShadowActivity.IntentForResult request = started();
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
            assertEquals(types[format], request.intent.getType());
            String name = "Royals" + extensions[format];
            assertEquals(name, request.intent.getStringExtra(Intent.EXTRA_TITLE));
            assertEquals(format, request.requestCode);
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Documents.uri(name)));
            idle();

            pickDocument(name);
            assertEquals(name, before, snapshot());
        }
        assertTrue(read("Royals.csv").startsWith("FAMILY,ID,FamilyName,FileName,FileVersion,FileUpdated\nFamily,1,Royals,"));

        // A result intent with no data uri makes the export fail with the export error message.
        choose(R.id.action_export_family, 0);
        shadowOf(activity).receiveResult(started().intent, Activity.RESULT_OK, new Intent());
        idle();
        assertTrue(message().startsWith(activity.getString(R.string.err_export)));
    }

    @Test
    public void csvSeparatorFromPreferenceAndQuotedFields() throws Exception {
        // The preference value "; " shows up as plain semicolons in the written file.
        AppUtils.preferences.edit().putString("key_csv_separator", "; ").commit();
        person("Harry").note = "He said \"hi\"; bye\nnext";
        List<String> before = snapshot();
        choose(R.id.action_export_family, 2);
        shadowOf(activity).receiveResult(started().intent, Activity.RESULT_OK, new Intent().setData(Documents.uri("r.csv")));
        idle();
        String text = read("r.csv");
        assertTrue(text.startsWith("FAMILY;ID;FamilyName;"));
        // A field that holds a separator, a quote or a newline is wrapped in quotes, and each
        // quote inside it is doubled. Reading the file back restores the note exactly.
        assertTrue(text.contains(";London;;;;;\"He said \"\"hi\"\"; bye\nnext\"\n"));
        pickDocument("r.csv");
        assertEquals(before, snapshot());
    }

    @Test
    public void gedcomReadingTagsNotesZeroIdsAndReport() throws Exception {
        // GEDCOM ids start at @I0@ and @F0@, and the import shifts them by one, to persons 1 to 3
        // and pair 1. 1 FAMC with 2 PEDI adopted fills the adoptive parents id instead of the
        // parents id, MARR gives status 1, and NOTE @N1@ is replaced by the text of that note
        // record.
        String[] lines = {"0 HEAD", "1 SOUR other", "1 FILE Gedfam", "1 GEDC", "2 VERS 5.5.1", "1 CHAR UTF-8",
            "0 @I0@ INDI", "1 NAME Anna /Huber/", "2 GIVN Anna", "2 SURN Huber", "2 NICK Anni", "1 SEX F",
            "1 BIRT", "2 DATE 7 MAR 1950", "2 PLAC Bern", "1 DEAT", "2 DATE 2010", "1 RESI", "2 ADDR",
            "3 ADR1 Main St 1", "3 CITY Bern", "1 OCCU Teacher", "2 CONT and singer", "1 NOTE @N1@",
            "1 _UID 123", "1 FAMS @F0@",
            "0 @I1@ INDI", "1 NAME Karl /Huber/", "2 GIVN Karl", "2 SURN Huber", "1 SEX M", "1 FAMS @F0@",
            "0 @I2@ INDI", "1 NAME Lea /Huber/", "2 GIVN Lea", "2 SURN Huber", "1 SEX F", "1 FAMC @F0@",
            "2 PEDI adopted", "1 EVEN party",
            "0 @F0@ FAM", "1 HUSB @I1@", "1 WIFE @I0@", "1 MARR Y", "1 CHIL @I2@",
            "0 @N1@ NOTE first line", "1 CONT second line", "0 TRLR"};
        write("huber.ged", String.join("\n", lines) + "\n");
        pickDocument("huber.ged");
        // Line numbers in the report start at 1, hence the +1 on the list index. An unsupported
        // tag is listed with its line, and a tag starting with an underscore is only named under
        // the non-standard tags.
        assertEquals((Arrays.asList(lines).indexOf("1 EVEN party") + 1) + ": 1 EVEN party\nNon-standard tags:\n_UID\n",
                message());
        assertEquals("Gedfam", activity.family.familyName);
        Person anna = person("Anna");
        // The date 7 MAR 1950 becomes 1950-03-07. The ADR1 and CITY lines, the CONT line of the
        // occupation and the two note lines are each joined with newlines.
        assertEquals("1|Anna|Huber||Anni|F|0|0|1950-03-07|Bern|2010||Main St 1\nBern|Teacher\nand singer|"
                + "first line\nsecond line", String.join("|", anna.toFieldArray()));
        assertEquals("1|1|2|1|", String.join("|", activity.family.pairs.get(0).valuesArray()));
        assertEquals(0, person("Lea").parentsId);
        assertEquals(1, person("Lea").adoptiveParentsId);
        assertEquals(3, person("Lea").personId);
    }

    @Test
    public void beforeApi19ImportAndExportUseDownloads() throws Exception {
        // Builds below API level 19 take the branch that exports to and imports from the public
        // Downloads folder instead of the document picker.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            downloads.mkdirs();
            Files.write(new File(downloads, "notes.txt").toPath(), new byte[] {1});
            choose(R.id.action_export_family, 0);
            activity.family.persons.remove(person("Louis"));
            // A second export under the same family name gets the suffix _2 instead of overwriting
            // the first file; this copy lacks one person.
            choose(R.id.action_export_family, 0);
            assertTrue(new File(downloads, "Royals.xml").exists());
            assertTrue(new File(downloads, "Royals_2.xml").exists());

            menu(R.id.action_import_family);
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
            ListView files = dialog().getListView();
            // Only the two exported files are offered, not notes.txt. The adapter's order is not
            // fixed, so the position of the _2 file is looked up first.
            assertEquals(2, files.getAdapter().getCount());
            int pos = files.getAdapter().getItem(0).equals("Royals_2.xml") ? 0 : 1;
            files.performItemClick(null, pos, pos);
            idle();
            assertEquals("Royals_2.xml", activity.family.fileName);
            assertEquals(16, activity.family.persons.size());
        } finally {
            // SDK_INT is a static field, so it is put back even if an assertion fails, to keep the
            // change from reaching other tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}
