/*
 * Hosts the family-tree browser: it loads persons and pairs from the SQLite database into a
 * FamilyData, keeps the current person and a back/forward history, and swaps fragments in one
 * container for the list, graph, details, edit, help, settings and introduction screens. Fragments
 * report back through the set*Fragment and show*Mode methods, which call setMode so that
 * previousMode always records the screen being left; restoreView uses it to return there. Imports,
 * bundled-file loading and deletion each rebuild a FamilyData, then swap it into the family field
 * and reset or adjust the history before setCurrentPerson refreshes the title bar.
 */
package ch.almetra.famtree;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.common.util.errors.ErrorMessages;
import app.details.ActivityHolder;
import app.details.AppUtils;
import app.details.CancelClickListener;
import app.details.CsvHandler;
import app.details.DetailsFragment;
import app.details.EditPersonFragment;
import app.details.ExportSession;
import app.details.ExportTask;
import app.details.FamilyDbHelper;
import app.details.FamilyData;
import app.details.FamilyXmlHandler;
import app.details.FolderPickListener;
import app.details.GedcomFile;
import app.details.GraphFragment;
import app.details.HelpFragment;
import app.details.ImportFileFilter;
import app.details.IntroductionFragment;
import app.details.OpenFileTask;
import app.details.Pair;
import app.details.Person;
import app.details.PersonListFragment;
import app.details.SaveTextRunnable;
import app.details.SettingsFragment;
import app.details.SingleChoiceDialog;
import app.details.UndoHistory;

import ch.almetra.famtree.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    public View rootView;
    public View browsingTabs;
    public View personTitle;
    /**
     * Underline markers for the three browsing tabs, indexed 0 persons, 1 graph, 2 details as
     * assigned in onCreate; showLineView makes exactly one of them visible.
     */
    public TextView[] lineViews = new TextView[3];
    public TextView currentPersonView;
    public ImageButton previousButton;
    public ImageButton nextButton;
    public ImageButton deleteButton;
    public FamilyData family;
    public Person currentPerson;
    public Toolbar toolbar;
    public Menu menu;

    /**
     * Both modes start at 2, the persons list, so restoreView falls back to the list when no other
     * screen has been entered yet.
     */
    public int currentMode = 2;
    public int previousMode = 2;

    public ActivityHolder adBanner;
    /**
     * Shared with the navigation buttons, deletePerson and onSaveInstanceState, which read and
     * change its history list and index directly.
     */
    public UndoHistory history;

    /**
     * These references are replaced each time the matching show or set method runs, and the
     * next/previous handlers route through them only when currentMode says that fragment is on
     * screen.
     */
    public GraphFragment graphFragment;
    public DetailsFragment detailsFragment;
    public EditPersonFragment editPersonFragment;




    /**
     * onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // AppUtils.appContext must be set first because the AppUtils helpers used below and
        // throughout (preferences, strings, toasts) go through it.
        AppUtils.appContext = this;
        AppUtils.preferences = PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext);
        String dateFormat = AppUtils.preferences.getString("key_date_format", "YMD-");
        AppUtils.setDateFormat(dateFormat);

        // Views are measured for the graph before any layout or fragment is created, so the graph
        // fragment can rely on these dimensions.
        GraphView.initDimensions(this);

        adBanner = new ActivityHolder(this);

        history = new UndoHistory(this);

        // The content view is set before super.onCreate, so every findViewById below already has
        // the inflated layout to search.
        setContentView(R.layout.activity_main);
        rootView = findViewById(android.R.id.content);
        browsingTabs = rootView.findViewById(R.id.browsing_tabs);
        personTitle = rootView.findViewById(R.id.person_title);

        currentPersonView = (TextView) rootView.findViewById(R.id.current_person);
        previousButton = (ImageButton) rootView.findViewById(R.id.previous_person);
        nextButton = (ImageButton) rootView.findViewById(R.id.next_person);
        deleteButton = (ImageButton) rootView.findViewById(R.id.delete_person);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        View adSeparator = adBanner.activity.findViewById(R.id.ad_separator);
        adSeparator.setVisibility(View.GONE);

        setSupportActionBar(toolbar);
        setTitle(AppUtils.getString2(R.string.app_name));

        lineViews[0] = (TextView) rootView.findViewById(R.id.line_persons);
        lineViews[1] = (TextView) rootView.findViewById(R.id.line_graph);
        lineViews[2] = (TextView) rootView.findViewById(R.id.line_details);

        // The first-run flag is cleared right after it is read, so only the very first launch sees
        // true even if that launch fails later.
        boolean firstRun = AppUtils.preferences.getBoolean("key_first_run", true);
        SharedPreferences.Editor editor = AppUtils.preferences.edit();
        editor.putBoolean("key_first_run", false);
        editor.commit();

        String preferencesName = getPackageName() + "_preferences";
        // check manually that the defaults have been set at least once
        SharedPreferences defaultsPrefs = getSharedPreferences("_has_set_default_values", MODE_PRIVATE);
        boolean defaultValuesAlreadySet = defaultsPrefs.getBoolean("_has_set_default_values", false);
        if (!defaultValuesAlreadySet) {
            // set defaults for this context
            androidx.preference.PreferenceManager preferenceManager = new androidx.preference.PreferenceManager(this);
            // Inflating the preference XML into a manager bound to the package's default
            // preferences file lets each preference with a declared default write it there; the
            // marker stored afterwards keeps this to a single pass.
            preferenceManager.setSharedPreferencesName(preferencesName);
            preferenceManager.setSharedPreferencesMode(MODE_PRIVATE);
            preferenceManager.inflateFromResource(this, R.xml.preferences, null);
            // remember that the defaults have been set
            defaultsPrefs.edit().putBoolean("_has_set_default_values", true).apply();
        }

        // check if database is empty
        SQLiteOpenHelper helper = FamilyDbHelper.getInstance(this);
        // Counting Person rows tells whether the database holds a family; together with firstRun
        // this picks between the bundled sample and the stored data.
        int numPersons = (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(),
                "Person");
        // The sample is loaded only when both hold: for example a first launch over an existing
        // database with 40 persons keeps those 40 and loads them normally.
        boolean importFirstRun = firstRun && (numPersons == 0);

        super.onCreate(savedInstanceState);


        // first run with an empty database: load the default family file
        if (importFirstRun) {
            // Loads and saves the bundled sample family, then shows the introduction screen in
            // place of the person list.
            openBundledFamily("Royals_reduced.xml");
            IntroductionFragment introductionFragment = new IntroductionFragment();
            FragmentTransaction fragmentMgr = getSupportFragmentManager().beginTransaction();
            fragmentMgr.replace(R.id.fragment_container, introductionFragment);
            fragmentMgr.commit();
        } else if (savedInstanceState == null) {
            // load family from the database
            loadFamily(0, true);
            showPersonsFragment();
        } else {
            // restore UI from the saved state
            currentMode = savedInstanceState.getInt("key_current_mode");
            previousMode = savedInstanceState.getInt("key_previous_mode");
            int personId = savedInstanceState.getInt("key_curr_person_id");
            loadFamily(personId, true);
            // The saved history is restored only after loadFamily, because loadFamily resets it
            // when isNewFamily is true and would otherwise wipe the restored entries.
            history.restore(savedInstanceState);

            if (currentPerson != null) {
                // The first call runs with a non-null previous person, so the title uses the
                // expanded flag; after the saved flag is applied, the second call redraws the
                // biological or adoptive label to match it.
                setCurrentPerson(currentPerson, false);
                boolean adoptiveShown = savedInstanceState.getBoolean("key_adoptive_shown");
                currentPerson.expanded = adoptiveShown;
                setCurrentPerson(currentPerson, false);
            }
        }
    }


    /**
     * onRestoreInstanceState
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

    }


    /**
     * onOptionsItemSelected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu action is handled and consumed here; unknown ids go to the superclass.
        int id = item.getItemId();

        if (id == R.id.action_add_person) {
            if (family != null) {
                // limits number of persons
                if (family.persons.size() >= AppUtils.maxEntries()) {
                    AppUtils.showToastRes(R.string.warn_family_truncated);
                    return true;
                }

                showEditPersonFragment(true);
            }
            return true;
        }
        if (id == R.id.action_edit_person) {
            if ((family != null) && (currentPerson != null)) {
                showEditPersonFragment(false);
            }
            return true;
        }
        if (id == R.id.action_new_family) {
            EditText nameInputView = new EditText(this);
            nameInputView.setInputType(InputType.TYPE_CLASS_TEXT);

            String message = AppUtils.getString2(R.string.warn_family_overwritten) + "\n\n";
            message += AppUtils.getString2(R.string.s_family_name) + ":";

            // The runnable reads the typed name from this EditText when the create button is
            // confirmed, so the same view must be the one placed in the dialog.
            SaveTextRunnable saver = new SaveTextRunnable(this, nameInputView);
            AlertDialog dialog = AppUtils.createConfirmDialog(R.string.s_new_family,
                    message, R.string.s_create, saver);
            dialog.setView(nameInputView);

            dialog.show();
            return true;
        }
        if (id == R.id.action_import_family) {
            // OpenFileTask receives the chooser so it can read which import source was picked once
            // OK is pressed.
            SingleChoiceDialog chooser = new SingleChoiceDialog(this,
                    R.string.s_import_family,
                    R.string.warn_family_overwritten,
                    R.array.import_file_selection);
            chooser.messageView.setTextColor(AppUtils.getColor(R.color.red));
            chooser.showDialog(R.string.s_ok, new OpenFileTask(this, chooser));
            return true;
        }
        if (id == R.id.action_export_family) {
            SingleChoiceDialog chooser = new SingleChoiceDialog(this,
                    R.string.s_export_family_format,
                    0,
                    R.array.export_file_format);
            
            // When AppUtils.isFreeVersion() returns false, the second and third export formats are
            // disabled before the dialog is shown.
            if (! AppUtils.isFreeVersion()) {
                chooser.radioGroup.getChildAt(1).setEnabled(false);
                chooser.radioGroup.getChildAt(2).setEnabled(false);
            }

            chooser.showDialog(R.string.s_ok, new ExportTask(this, chooser));
            return true;
        }
        if (id == R.id.action_settings) {
            SettingsFragment settingsFragment = new SettingsFragment();
            FragmentTransaction fragMgr = getSupportFragmentManager().beginTransaction();
            fragMgr.replace(R.id.fragment_container, settingsFragment);
            fragMgr.commit();
            return true;
        }
        if (id == R.id.action_info) {
            // The message lists the file metadata and the counts kept in the loaded FamilyData,
            // one field per line.
            String message = "";
            message += AppUtils.getString2(R.string.s_family_name) + ": " +
                    family.familyName + "\n";
            message += AppUtils.getString2(R.string.s_file_name) + ": " +
                    family.fileName + "\n";
            message += AppUtils.getString2(R.string.s_file_version) + ": " +
                    family.fileVersion + "\n";
            message += AppUtils.getString2(R.string.s_file_updated) + ": " +
                    family.fileUpdated + "\n";
            message += AppUtils.getString2(R.string.s_num_persons) + ": " +
                    family.persons.size() + "\n";
            message += AppUtils.getString2(R.string.s_num_pairs) + ": " +
                    family.pairs.size() + "\n";
            message += AppUtils.getString2(R.string.s_max_person_id) + ": " +
                    family.maxPersonId + "\n";
            message += AppUtils.getString2(R.string.s_max_pair_id) + ": " +
                    family.maxPairId;

            AlertDialog dialog = AppUtils.createMessageDialog(R.string.s_family_information, message);
            dialog.show();
            return true;
        }
        if (id == R.id.action_help) {
            showHelpFragment();
            return true;
        }
        // The back item shown on help returns to whichever browsing screen previousMode records.
        if (id == R.id.action_help_back) {
            restoreView();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * onSaveInstanceState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // save current mode and person Id
        if (currentPerson != null) {
            // These keys are the ones onCreate reads back; the person id and adoptive flag are
            // written only when someone is selected.
            outState.putInt("key_curr_person_id", currentPerson.personId);
            outState.putBoolean("key_adoptive_shown", currentPerson.expanded);
        }
        outState.putInt("key_current_mode", currentMode);
        outState.putInt("key_previous_mode", previousMode);

        // save undo history
        outState.putIntegerArrayList("key_history", history.history);
        outState.putInt("key_history_index", history.index);

        super.onSaveInstanceState(outState);
    }


    /**
     * onStart
     */
    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * onDestroy
     */
    @Override
    public void onDestroy() {
        // The shared database helper is closed when the activity goes away.
        FamilyDbHelper helper = FamilyDbHelper.getInstance(family.activity);
        helper.close();
        super.onDestroy();
    }


    /**
     * onCreateOptionsMenu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    /**
     * onActivityResult
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers return another result code and are ignored.
        if (resultCode == RESULT_OK) {
            // Code 11 comes from the document picker in startFileImport. Codes 0 to 2 are passed
            // on unchanged to family.exportFile.
            if (requestCode == 11) {
                if (data != null) {
                    Uri uri = data.getData();
                    // A null file name makes importFile take the display name from the content
                    // resolver.
                    importFile(uri, null);
                }
            } else if ((requestCode == 0) ||
                    (requestCode == 1) ||
                    (requestCode == 2)) {
                if (data != null) {
                    Uri uri = data.getData();
                    // The request code is handed on as the chosen export format.
                    family.exportFile(uri, requestCode);
                }
            }
        }
    }


    /**
     * clickPerson
     * Toggles Biological & Adoptive people
     */
    public void clickPerson(View view) {
        // Toggling only applies to a person with adoptive parents; for everyone else a tap does
        // nothing.
        if (currentPerson == null) {
            return;
        }
        if (currentPerson.adoptiveParentsId > 0) {
            currentPerson.expanded = !currentPerson.expanded;
        } else {
            return;
        }

        // update title
        StringBuilder nameBuf = currentPerson.buildFullName();
        if (currentPerson.expanded) {
            nameBuf.append(" (").append(AppUtils.getString2(R.string.label_adoptive)).
                    append(")");
        } else {
            nameBuf.append(" (").append(AppUtils.getString2(R.string.label_biological)).
                    append(")");
        }
        currentPersonView.setText(nameBuf);
        int resourceId;
        // Gender 'F' and 'M' pick their own background; any other character uses the third
        // drawable.
        if (currentPerson.gender == 'F') {
            resourceId = R.drawable.rectangle_female;
        } else if (currentPerson.gender == 'M') {
            resourceId = R.drawable.rectangle_male;
        } else {
            resourceId = R.drawable.rectangle_genderx;
        }
        currentPersonView.setBackgroundResource(resourceId);

        // Graph and details fragments are re-created so they redraw from currentPair, which
        // follows the expanded flag just toggled.
        if (currentMode == 3) {
            showGraphFragment();
        } else if (currentMode == 4) {
            showDetailsFragment();
        }

    }


    /**
     * clickDeletePerson
     */
    public void clickDeletePerson(View view) {
        Person person = getCurrentPerson();
        if (person != null) {
            confirmDeletePerson(person);
        }
    }


    /**
     * clickNextPerson
     */
    public void clickNextPerson(View view) {
        // When AppUtils.isFreeVersion() is true the step is taken; otherwise the toast from
        // R.string.s_pro_only is shown.
        if (AppUtils.isFreeVersion()) {
            // move forward in the history
            UndoHistory hist = history;
            Person person = null;
            // Moves one entry forward when there is one, for example index 1 of a 3-entry history
            // becomes 2, then looks up that id in the loaded family; an id no longer present
            // leaves person null and nothing is shown.
            if (hist.index < hist.history.size() - 1) {
                hist.index++;
                int personId = hist.history.get(hist.index).intValue();
                int personIndex = hist.activity.family.indexOfPerson(personId);
                if (personIndex >= 0) {
                    person = hist.activity.family.persons.get(personIndex);
                }
            }
            if (person == null) {
                return;
            }

            // The step goes through the visible fragment so it updates its own view; in any other
            // mode only the title changes, with false so no new history entry is appended.
            if (currentMode == 3) {
                graphFragment.graphView.selectNode(person, false);
            } else if (currentMode == 4) {
                detailsFragment.openPerson(person, false);
            } else {
                setCurrentPerson(person, false);
            }
        } else {
            AppUtils.showToastRes(R.string.s_pro_only);
        }
    }


    /**
     * clickPreviousPerson
     */
    public void clickPreviousPerson(View view) {
        if (AppUtils.isFreeVersion()) {
            // move backward in the history
            UndoHistory hist = history;
            Person person = null;
            // Mirror of clickNextPerson: at index 0 there is nothing earlier, so the method
            // returns without changes.
            if (hist.index > 0) {
                hist.index--;
                int personId = hist.history.get(hist.index).intValue();
                int personIndex = hist.activity.family.indexOfPerson(personId);
                if (personIndex >= 0) {
                    person = hist.activity.family.persons.get(personIndex);
                }
            }
            if (person == null) {
                return;
            }

            if (currentMode == 3) {
                graphFragment.graphView.selectNode(person, false);
            } else if (currentMode == 4) {
                detailsFragment.openPerson(person, false);
            } else {
                setCurrentPerson(person, false);
            }
        } else {
            AppUtils.showToastRes(R.string.s_pro_only);
        }
    }


    /**
     * clickPersons
     */
    public void clickPersons(View view) {
        showPersonsFragment();
    }


    /**
     * clickDetails
     */
    public void clickDetails(View view) {
        showDetailsFragment();
    }


    /**
     * clickGraph
     */
    public void clickGraph(View view) {
        showGraphFragment();
    }



    /**
     * confirmDeletePerson
     */
    public void confirmDeletePerson(Person person) {
        // The warning string embeds the person's names through a format argument.
        String message = getResources().getString(R.string.warn_delete_person,
                person.appendNames());

        Runnable runnable = new Runnable() {
            public void run() {
                // Deletion runs only when the confirm button of the dialog fires.
                deletePerson(person);
            }
        };

        AlertDialog dialog = AppUtils.createConfirmDialog(R.string.s_warning,
                message, R.string.s_delete, runnable);
        dialog.show();
    }


    /**
     * deletePerson
     */
    public void deletePerson(Person person) {
        // remove the person from the history
        UndoHistory hist = history;
        // The first history entry holding this person's id is removed, and the index moves back
        // one if it pointed at or past that entry.
        int entryIndex = -1;
        for (int i = 0; i < hist.history.size(); i++) {
            if (hist.history.get(i).intValue() == person.personId) {
                entryIndex = i;
                break;
            }
        }
        if (entryIndex >= 0) {
            hist.history.remove(entryIndex);
            if (hist.index >= entryIndex) {
                hist.index--;
            }
        }
        // Example: history [5, 9, 7] at index 2, deleting 9 removes entry 1 giving [5, 7] and
        // index 1, so 7 is shown next; deleting from [9] leaves index -1 and nextPersonId 0, so
        // loadFamily picks the first person.
        if (hist.index >= hist.history.size()) {
            hist.index--;
        }
        int nextPersonId = 0;
        if (hist.index >= 0) {
            nextPersonId = hist.history.get(hist.index).intValue();
        }

        // delete relationships
        FamilyDbHelper helper = FamilyDbHelper.getInstance(family.activity);

        // 1. delete all pairs where person is the father or mother
        for (Pair couple : person.families) {
            // Pairs where the person is a parent are removed first, through the helper, before the
            // Person row itself is deleted.
            helper.deletePair(couple.id);
        }

        // 2. delete the person itself
        int personId = person.personId;
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            // A failure in the delete shows a database error but still falls through to reloading,
            // so the screen reflects whatever the database now holds.
            db.execSQL("DELETE FROM Person WHERE ID=" + personId);
        } catch (SQLException e) {
            ErrorMessages.showError(R.string.err_database, new StringBuilder(), " deletePerson");
        }

        // The whole family is reloaded from the database so the in-memory links built by
        // loadFamily match the deleted rows; false keeps the adjusted history.
        loadFamily(nextPersonId, false);
        // Setting previousMode to 2 makes restoreView land on the person list after the delete.
        previousMode = 2;
        restoreView();
    }


    /**
     * importFile
     */
    public final void importFile(Uri uri, String fileName) {
        boolean result = false;

        // Data is read into a separate FamilyData, so a failed or rejected import leaves the
        // current family and history untouched.
        FamilyData tempFamily = new FamilyData(this);
        // Every error branch breaks out of this block with result still false, skipping both the
        // database save and the family swap.
        readFile:
        {
            if (fileName == null) {
                // get file name from URL
                Cursor cursor = tempFamily.activity.getContentResolver().query(uri,
                        null, null, null, null);
                if (cursor == null) {
                    AppUtils.showToastRes(R.string.err_uri_cursor);
                    break readFile;
                }
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                cursor.moveToFirst();
                tempFamily.fileName = cursor.getString(nameIndex);
                cursor.close();
            } else {
                tempFamily.fileName = fileName;
            }

            // The extension is the up to three characters after the last dot, for example
            // "tree.xml" gives pos 4, end min(8, 8) = 8 and "xml"; "tree.gedcom" gives "ged" and
            // is accepted as GEDCOM.
            String extension = "";
            int pos = tempFamily.fileName.lastIndexOf(".");
            if (pos >= 0) {
                int end = Math.min(pos + 4, tempFamily.fileName.length());
                extension = tempFamily.fileName.substring(pos + 1, end);
            }

            if (!extension.equals("xml") && !extension.equals("ged") && !extension.equals("csv")) {
                AlertDialog dialog = AppUtils.createMessageDialog(R.string.s_warning,
                        AppUtils.getString2(R.string.s_file_formats));
                dialog.show();
                break readFile;
            }

            // import file
            if (extension.equals("csv")) {
                CsvHandler csvHandler = new CsvHandler(tempFamily, uri, null);
                result = csvHandler.importData();
            } else if (extension.equals("ged")) {
                GedcomFile gedcomFile = new GedcomFile(tempFamily, uri, null);
                result = gedcomFile.importData();
            } else {
                FamilyXmlHandler xmlHandler = new FamilyXmlHandler(tempFamily, uri, null);
                result = xmlHandler.importData();
            }
            if (result) {
                // Only after a successful parse are links built, the index and maximum ids
                // computed, and the result written to the database, in that order.
                tempFamily.validateAndLink();
                tempFamily.buildInitialIndex();
                tempFamily.updateMaxIds();
                tempFamily.saveToDatabase();
            }
        }

        // exchange family data
        if (result) {
            // The imported family replaces the current one, history starts fresh, and the first
            // person becomes current, or none when the file had no persons.
            family = tempFamily;
            Person person = null;
            if (family.persons.size() > 0) {
                person = family.persons.get(0);
            }

            history.reset();
            setCurrentPerson(person, true);
        }
        // The person list is shown whether or not the import succeeded.
        showPersonsFragment();
    }


    /**
     * openBundledFamily
     * Loads the family from the given XML file name
     */
    public final void openBundledFamily(String filename) {
        FamilyData tempFamily = new FamilyData(this);

        boolean result;

        // A null URI with a file name makes the XML handler read the bundled file by name.
        FamilyXmlHandler xmlHandler = new FamilyXmlHandler(tempFamily, null, filename);
        result = xmlHandler.importData();
        if (result) {
            tempFamily.validateAndLink();
            tempFamily.buildInitialIndex();
            tempFamily.updateMaxIds();
            tempFamily.saveToDatabase();
        }

        // On failure nothing changes and no fragment transaction is made; the caller still shows
        // its own screen.
        if (result) {
            family = tempFamily;
            Person person = null;
            if (family.persons.size() > 0) {
                person = family.persons.get(0);
            }

            history.reset();
            setCurrentPerson(person, true);
            showPersonsFragment();
        }
    }


    /**
     * startFileImport
     */
    public final void startFileImport() {

        // From KitKat on the system document picker is used, and its result returns through
        // onActivityResult with request code 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");

            startActivityForResult(intent, 11);
        } else {
            // use native file load for pre-Kitkat devices
            final ExportSession session = new ExportSession(this, 1);
            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    File file = new File(session.selectedPath);
                    Uri uri = Uri.fromFile(file);
                    importFile(uri, session.selectedName);
                }
            };

            // must return true or abort
            if (!session.checkExternalStorage()) {
                return;
            }

            session.dialogBuilder = new AlertDialog.Builder(session.activity);
            session.dialogBuilder.setTitle(AppUtils.getString2(R.string.s_import_family));

            final ImportFileFilter filter = new ImportFileFilter(session);
            // Only names accepted by ImportFileFilter are listed; the same array is given to the
            // listener so a tapped position maps back to its name.
            String[] filenames = session.downloadDir.list(filter);
            FolderPickListener pickListener = new FolderPickListener(session, filenames, callback);
            session.dialogBuilder.setItems(filenames, pickListener);
            session.dialogBuilder.setNegativeButton(R.string.s_cancel, new CancelClickListener(session));
            AlertDialog dialog = session.dialogBuilder.create();

            // Keeping the scrollbar visible shows that a long file list can be scrolled.
            dialog.getListView().setScrollbarFadingEnabled(false);

            dialog.show();
        }
    }


    /**
     * loadFamily
     */
    public void loadFamily(int focusId, boolean isNewFamily) {
        // The family is built in a temporary object from the Person, Pair and Info tables, linked
        // in memory, and only then assigned to the family field.
        FamilyData tempFamily = new FamilyData(this);

        // read persons
        SQLiteOpenHelper helper = FamilyDbHelper.getInstance(tempFamily.activity);
        SQLiteDatabase db = helper.getReadableDatabase();

        String sql = "SELECT * FROM Person";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor == null) {
            tempFamily.persons = new ArrayList<Person>();
        } else {
            int rowCount = cursor.getCount();

            List<Person> persons = new ArrayList<Person>(rowCount);
            cursor.moveToFirst();

            // Columns are read by position, so this order must match the Person table's column
            // order; gender keeps only the first character of its text.
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                Person person = new Person();

                int columnIndex = 0;
                person.personId = cursor.getInt(columnIndex++);
                person.firstName = cursor.getString(columnIndex++);
                person.surName = cursor.getString(columnIndex++);
                person.birthName = cursor.getString(columnIndex++);
                person.nickName = cursor.getString(columnIndex++);

                String gender = cursor.getString(columnIndex++);
                person.gender = gender.charAt(0);
                person.parentsId = cursor.getInt(columnIndex++);
                person.adoptiveParentsId = cursor.getInt(columnIndex++);

                person.birthDate = cursor.getString(columnIndex++);
                person.birthPlace = cursor.getString(columnIndex++);

                person.deathDate = cursor.getString(columnIndex++);
                person.deathPlace = cursor.getString(columnIndex++);

                person.address = cursor.getString(columnIndex++);
                person.occupation = cursor.getString(columnIndex++);
                person.note = cursor.getString(columnIndex++);

                persons.add(person);
                cursor.moveToNext();
            }
            cursor.close();
            tempFamily.persons = persons;
        }

        // read pairs
        sql = "SELECT * FROM Pair";
        cursor = db.rawQuery(sql, null);
        if (cursor == null) {
            tempFamily.pairs = new ArrayList<Pair>();
        } else {
            int rowCount = cursor.getCount();

            List<Pair> pairs = new ArrayList<Pair>(rowCount);
            cursor.moveToFirst();

            // Pair columns are also read by position: id, female id, male id, status, note.
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                Pair pair = new Pair();

                int columnIndex = 0;
                pair.id = cursor.getInt(columnIndex++);
                pair.femaleId = cursor.getInt(columnIndex++);
                pair.maleId = cursor.getInt(columnIndex++);
                pair.status = cursor.getInt(columnIndex++);
                pair.note = cursor.getString(columnIndex++);

                pairs.add(pair);
                cursor.moveToNext();
            }
            cursor.close();
            tempFamily.pairs = pairs;
        }

        // read info table
        sql = "SELECT * FROM Info";
        cursor = db.rawQuery(sql, null);
        // Info is optional; with no rows the family keeps the defaults from its constructor.
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            tempFamily.loadInfoRow(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }

        // lookup tables by id
        HashMap<Integer, Person> personsLookup = new HashMap<Integer, Person>();
        HashMap<Integer, Pair> pairsLookup = new HashMap<Integer, Pair>();
        Person person;
        Pair pair;
        int personsCount = tempFamily.persons.size();
        int pairsCount = tempFamily.pairs.size();

        // creates lookups and bidirectional links
        for (int i = 0; i < personsCount; i++) {
            person = tempFamily.persons.get(i);
            personsLookup.put(person.personId, person);
        }
        for (int i = 0; i < pairsCount; i++) {
            pair = tempFamily.pairs.get(i);
            pair.mother = personsLookup.get(pair.femaleId);
            pair.mother.families.add(pair);
            pair.father = personsLookup.get(pair.maleId);
            pair.father.families.add(pair);
            pairsLookup.put(pair.id, pair);
        }

        // creates parentFamily and adoptiveFamily links
        for (int i = 0; i < personsCount; i++) {
            person = tempFamily.persons.get(i);
            person.parentFamily = pairsLookup.get(person.parentsId);
            if (person.parentFamily != null) {
                person.parentFamily.children.add(person);
            }
            person.adoptiveFamily = pairsLookup.get(person.adoptiveParentsId);
            if (person.adoptiveFamily != null) {
                person.adoptiveFamily.children.add(person);
            }
        }

        // sort children
        for (int i = 0; i < pairsCount; i++) {
            pair = tempFamily.pairs.get(i);
            List<Person> children = pair.children;
            int childrenCount = children.size();
            if (childrenCount > 0) {
                Collections.sort(children, new Person.SortByBirthDate());
            }
        }

        tempFamily.buildInitialIndex();
        tempFamily.updateMaxIds();

        family = tempFamily;
        // Only a new family resets the history; reloads after a delete keep the adjusted entries.
        if (isNewFamily) {
            history.reset();
        }

        // determine person to show
        if (family.persons.size() == 0) {
            currentPersonView.setText(getString(R.string.please_add_person));
            currentPerson = null;
            return;
        }

        int personIndex = 0;
        // The focus id is used only when positive and found; otherwise the first person in table
        // order is shown, for example focus 0 or a deleted id both give index 0.
        if (focusId > 0) {
            int newIndex = family.indexOfPerson(focusId);
            if (newIndex >= 0) {
                personIndex = newIndex;
            }
        }
        person = family.persons.get(personIndex);
        setCurrentPerson(person, true);
    }


    /**
     * createNewFamily
     */
    public final void createNewFamily(String familyName) {
        // The new empty family is saved at once, so the database no longer holds the previous
        // family's data.
        family = new FamilyData(this);
        family.familyName = familyName;
        family.saveToDatabase();

        history.reset();
        setCurrentPerson(null, true);
        showPersonsFragment();
    }


    /**
     * showEditPersonFragment
     */
    public final void showEditPersonFragment(boolean isNewPerson) {
        editPersonFragment = new EditPersonFragment();

        Bundle args = new Bundle();
        // The flag is passed as 1 or 0 in the fragment arguments so the edit screen knows whether
        // to create or edit.
        args.putInt("key_new_person", (isNewPerson ? 1 : 0));
        editPersonFragment.setArguments(args);

        FragmentTransaction fragmentMgr = getSupportFragmentManager().beginTransaction();
        fragmentMgr.replace(R.id.fragment_container, editPersonFragment);
        fragmentMgr.commit();
    }


    /**
    * setDetailsFragment
    */
    public void setDetailsFragment(DetailsFragment fragment) {
        // Called by the details fragment once shown, so mode and tab marker follow the screen
        // actually displayed.
        this.detailsFragment = fragment;
        setMode(4);
        showLineView(2);
    }

    /**
     * setEditPersonFragment
     */
    public void setEditPersonFragment(EditPersonFragment fragment, boolean fullScreenMode) {
        this.editPersonFragment = fragment;
        // Tabs are hidden during editing; full-screen mode hides the person title as well.
        setMode(5);
        browsingTabs.setVisibility(View.GONE);
        if (fullScreenMode) {
            personTitle.setVisibility(View.GONE);
        }
    }


    /**
     * setMode
     */
    public final void setMode(int newMode) {
        // previousMode always holds the mode being left. Modes seen here: 1 help, 2 persons,
        // 3 graph, 4 details, 5 edit, 6 settings, 7 introduction.
        previousMode = currentMode;
        currentMode = newMode;
    }


    /**
     * setGraphFragment
     */
    public void setGraphFragment(GraphFragment fragment) {
        // Like setDetailsFragment, the graph fragment reports itself, switching to mode 3 and the
        // middle tab marker.
        this.graphFragment = fragment;
        setMode(3);
        showLineView(1);
    }


    /**
     * setCurrentPerson
     */
    public void setCurrentPerson(Person person, boolean updateHistory) {
        // A null person clears the selection; the prompt depends on whether the family has any
        // persons.
        if (person == null) {
            if (family.persons.size() == 0) {
                currentPersonView.setText(R.string.please_add_person);
            } else {
                currentPersonView.setText(R.string.please_select_person);
            }
            currentPerson = null;
            return;
        }

        StringBuilder nameBuffer = person.buildFullName();
        Person oldPerson = currentPerson;
        currentPerson = person;

        // When nobody was current before, a person with adoptive parents is labelled biological
        // regardless of the expanded flag; otherwise the flag picks the label.
        if (oldPerson == null) {
            if (person.adoptiveParentsId > 0) {
                nameBuffer.append(" (").append(AppUtils.getString2(R.string.label_biological)).
                        append(")");
            }
        } else {
            if (person.adoptiveParentsId > 0) {
                if (person.expanded) {
                    nameBuffer.append(" (").append(AppUtils.getString2(R.string.label_adoptive)).
                            append(")");
                } else {
                    nameBuffer.append(" (").append(AppUtils.getString2(R.string.label_biological)).
                            append(")");
                }
            }
        }
        currentPersonView.setText(nameBuffer);

        int resourceId;
        if (person.gender == 'F') {
            resourceId = R.drawable.rectangle_female;
        } else if (person.gender == 'M') {
            resourceId = R.drawable.rectangle_male;
        } else {
            resourceId = R.drawable.rectangle_genderx;
        }

        currentPersonView.setBackgroundResource(resourceId);
        // New history entries are added only when requested; navigation through the history passes
        // false so it does not append to itself.
        if (updateHistory) {
            history.addEntry(person.personId);
        }
        // Refreshed after each change so the back and forward buttons match the history position.
        updateNavigationButtons();
    }


    public Person getCurrentPerson() {
        return currentPerson;
    }


    /**
     * Settings, introduction and help each hide the tabs and title and record their own mode, so
     * restoreView knows what it is leaving.
     */
    public void showSettingsMode() {
        setMode(6);
        browsingTabs.setVisibility(View.GONE);
        personTitle.setVisibility(View.GONE);
    }


    /**
     * The store app is opened through its URI scheme; if starting that fails, the same package
     * page is opened as a web address instead.
     */
    public void openPlayStore(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        try {
            intent.setData(Uri.parse("market://details?id=" + packageName));
            startActivity(intent);
        } catch (Exception e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" +
                    packageName));
            startActivity(intent);
        }
    }


    public void showIntroductionMode() {
        setMode(7);
        browsingTabs.setVisibility(View.GONE);
        personTitle.setVisibility(View.GONE);
    }


    public void showHelpMode() {
        setMode(1);
        browsingTabs.setVisibility(View.GONE);
        personTitle.setVisibility(View.GONE);
    }


    /**
     * The person list switches to mode 2 and marks the first tab.
     */
    public void showPersonsMode() {
        setMode(2);
        showLineView(0);
    }


    /**
     * showLineView
     * Called when mode changes between Persons, Graph, Details
     */
    public final void showLineView(int lineIndex) {
        // All three markers are hidden first so only the requested index remains visible.
        for (TextView view : lineViews) {
            view.setVisibility(View.INVISIBLE);
        }
        lineViews[lineIndex].setVisibility(View.VISIBLE);
    }


    /**
     * restoreView
     */
    public void restoreView() {
        // Resets the bars, buttons and menu that help, settings or editing changed, and hides the
        // delete button.
        setTitle(AppUtils.getString2(R.string.app_name));
        browsingTabs.setVisibility(View.VISIBLE);
        personTitle.setVisibility(View.VISIBLE);
        currentPersonView.setVisibility(View.VISIBLE);
        previousButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.GONE);

        // reset menu
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_main, menu);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // Only the three browsing modes are reopened; after help, edit, settings or introduction
        // the container is left as it is.
        switch (previousMode) {
            case 2:
                showPersonsFragment();
                break;
            case 3:
                showGraphFragment();
                break;
            case 4:
                showDetailsFragment();
                break;
            default:
                break;
        }
    }


    /**
     * currentPair
     */
    public Pair currentPair() {
        // Requires a current person; the expanded flag selects the adoptive pair, otherwise the
        // biological one.
        return currentPerson.expanded ? currentPerson.adoptiveFamily : currentPerson.parentFamily;
    }


    /**
     * showPersonsFragment
     */
    public void showPersonsFragment() {
        // A fresh list fragment replaces whatever occupies the container each time.
        PersonListFragment personsFragment = new PersonListFragment();

        FragmentTransaction fragmentMgr = getSupportFragmentManager().beginTransaction();
        fragmentMgr.replace(R.id.fragment_container,
                personsFragment);
        fragmentMgr.commit();
    }


    /**
     * showGraphFragment
     */
    public final void showGraphFragment() {
        // The field is replaced with the new instance so clickNextPerson and clickPreviousPerson
        // reach the graph that is on screen.
        graphFragment = new GraphFragment();

        FragmentTransaction fragmentMgr = getSupportFragmentManager().beginTransaction();
        fragmentMgr.replace(R.id.fragment_container, graphFragment);
        fragmentMgr.commit();
    }


    /**
     * showHelpFragment
     */
    public final void showHelpFragment() {
        HelpFragment helpFragment = new HelpFragment();

        FragmentTransaction fragmentMgr = getSupportFragmentManager().beginTransaction();
        fragmentMgr.replace(R.id.fragment_container, helpFragment);
        fragmentMgr.commit();
    }


    /**
     * updateNavigationButtons
     */
    public void updateNavigationButtons() {
        // The buttons are updated only when AppUtils.isFreeVersion() is true; otherwise they keep
        // their current state.
        if (AppUtils.isFreeVersion()) {
            boolean enablePrevious = history.index > 0;
            boolean enableNext = history.index < (history.history.size() - 1);

            previousButton.setEnabled(enablePrevious);
            // Alpha is on a 0 to 255 scale, so 32 renders a disabled button strongly faded.
            previousButton.setAlpha(enablePrevious ? 255 : 32);
            nextButton.setEnabled(enableNext);
            nextButton.setAlpha(enableNext ? 255 : 32);
        }
    }


    /**
     * showDetailsFragment
     */
    public final void showDetailsFragment() {
        // Kept in the field so navigation in mode 4 opens persons in this instance.
        detailsFragment = new DetailsFragment();

        FragmentTransaction fragmentMgr = getSupportFragmentManager().beginTransaction();
        fragmentMgr.replace(R.id.fragment_container, detailsFragment);
        fragmentMgr.commit();
    }

}
