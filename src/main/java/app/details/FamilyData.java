/*
 * Keeps a family tree in memory as lists of persons and pairs plus five info fields, and writes
 * them to the SQLite tables Person, Pair and Info. Once the lists are filled, validateAndLink
 * drops records with duplicate ids or missing partners and links partners, parents and children
 * together. buildInitialIndex then sorts persons by display name and records where each first
 * letter starts. updateMaxIds must run before nextPairId so that new pair ids follow the largest
 * loaded one. exportFile hands the whole object to a GEDCOM, CSV or XML writer chosen by a method
 * code.
 */
package app.details;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import app.common.util.errors.ErrorMessages;

import ch.almetra.famtree.MainActivity;
import ch.almetra.famtree.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FamilyData {
    /**
     * Largest personId found by updateMaxIds, or 0 when there are no persons.
     */
    public int maxPersonId;
    /**
     * Largest pair id. nextPairId increments it before returning it, so after updateMaxIds finds
     * pairs 3 and 7 the next id is 8.
     */
    public int maxPairId;
    /**
     * Primary key written to the Info row by infoValues. loadInfoFields sets it and falls back to
     * 0 when the text is not an integer.
     */
    public int infoId = 1;
    public String familyName = "";
    public String fileName = "";
    public String fileVersion = "";
    public String fileUpdated = "";
    /**
     * First letters of the display names in sorted order, parallel to initialIndexes: the group
     * for initials.get(i) starts at persons index initialIndexes.get(i). buildInitialIndex
     * rebuilds both lists.
     */
    public List<String> initials; 
    public List<Integer> initialIndexes;
    public List<Person> persons;
    public List<Pair> pairs;
    public MainActivity activity;
    /**
     * Naming tag read from the sorting preference, defaulting to the surname tag.
     * buildInitialIndex passes it to Person.formatNameByTag to build display names.
     */
    public String surnameTag;

    public FamilyData(MainActivity activity) {
        this.surnameTag = AppUtils.preferences.getString("key_person_sorting", AppUtils.getString2(R.string.tag_SurName));
        this.activity = activity;
        SQLiteOpenHelper dbHelper = FamilyDbHelper.getInstance(activity);
        // getReadableDatabase opens the database and runs the helper's create or upgrade step when
        // one is needed.
        String version = new StringBuilder().append("DB version = ")
                .append(dbHelper.getReadableDatabase().getVersion()).toString();
        this.persons = new ArrayList();
        this.pairs = new ArrayList();
        this.initials = new ArrayList();
        this.initialIndexes = new ArrayList();
    }

    /**
     * Column names of the Info table in storage order. createInfoTableSql and buildValuesSql index
     * into this array, and infoValues and loadInfoFields use the same five-field order, so
     * reordering must change all of them together.
     */
    public static String[] infoColumns() {
        return new String[]{"ID",
                "FamilyName",
                "FileName",
                "FileVersion",
                "FileUpdated"};
    }

    /**
     * Builds only the column definition part, "(ID INTEGER PRIMARY KEY,FamilyName TEXT,FileName
     * TEXT,FileVersion TEXT,FileUpdated TEXT)". No CREATE TABLE keyword or table name is included.
     */
    public static String createInfoTableSql() {
        String [] cols = infoColumns();

        String sql = "(" + cols[0] + " INTEGER PRIMARY KEY,"
            + cols[1] + " TEXT,"
            + cols[2] + " TEXT,"
            + cols[3] + " TEXT,"
            + cols[4] + " TEXT" + ")";
        return sql;
    }

    /**
     * Linking appends to each person's families list and each pair's children list, so running
     * this twice on the same objects adds every link a second time. The persons and pairs fields
     * may be replaced by new list objects, so references to the old lists taken before the call go
     * stale.
     */
    public final void validateAndLink() {
        // Checks and links the complete set of persons and pairs:
        // - person ids must be unique
        // - pair ids must be unique
        // - both partners of a pair must exist as persons
        // - the parent and adoptive parent pairs of a person must exist
        // Problems found are reported to the user in an alert.
        HashMap<Integer, Person> personMap = new HashMap<>();
        // personMap and pairMap keep the first record seen for each id. Later records with the
        // same id are the ones reported and dropped.
        HashMap<Integer, Pair> pairMap = new HashMap<>();

        // Records with problems are first set to null while walking the list
        // and removed afterwards by copying the rest into a new list.
        List<Integer> dupPersons = new ArrayList<>();
        List<Integer> dupPairs = new ArrayList<>();
        List<Integer> wrongPairs = new ArrayList<>();
        List<Integer> wrongParents = new ArrayList<>();
        {
            Person ind2;
            int idx = 0;
            int size = persons.size();
            for (idx = 0; idx < size; ++idx) {
                ind2 = persons.get(idx);
                // Report an error if there exists a person with the same id.
                if (personMap.containsKey(ind2.personId))
                    {
                        dupPersons.add(ind2.personId);
                        // Mark this record for deletion.
                        persons.set(idx, null);
                    }
                else
                    personMap.put(ind2.personId, ind2);
            }
            // The list is compacted only when something was marked. For example, five persons with
            // one duplicate id leave four, and size is updated to match.
            if (dupPersons.size() > 0) {
                // Copy the remaining records into a new list.
                List<Person> remaining = new ArrayList<>(size);
                for (idx = 0; idx < size; ++idx) {
                    ind2 = persons.get(idx);
                    if (ind2 != null)
                        remaining.add(ind2);
                }
                persons = remaining;
                size = persons.size();
            }
        }

        // At this point duplicate persons are removed. Now link the partners
        // of each pair. Pairs with a duplicate id or a missing partner are
        // reported and removed.
        {
            Pair pair;
            int idx = 0;
            int size = pairs.size();
            for (idx = 0; idx < size; ++idx) {
                pair = pairs.get(idx);
                // Report an error if there exists a pair with the same id.
                if (pairMap.containsKey(pair.id))
                    {
                        dupPairs.add(pair.id);
                        // Mark this record for deletion.
                        pairs.set(idx, null);
                    }
                else
                {
                    boolean pairOk = true;
                    // Partners are looked up only among persons that survived the duplicate check.
                    // Each partner that is found gets this pair added to its families list.
                    pair.mother = personMap.get(pair.femaleId);
                    if (pair.mother != null)
                        pair.mother.families.add(pair);
                    else {
                        wrongPairs.add(pair.id);
                        pairs.set(idx, null);
                        pairOk = false;
                    }
                    pair.father = personMap.get(pair.maleId);
                    if (pair.father != null)
                        pair.father.families.add(pair);
                    else {
                        wrongPairs.add(pair.id);
                        pairs.set(idx, null);
                        pairOk = false;
                    }
                    // Only pairs with both partners present enter pairMap, so children can be
                    // linked only to complete pairs.
                    if (pairOk)
                        pairMap.put(pair.id, pair);
                }
            }
            // A dropped pair may appear in dupPairs or wrongPairs; either list being non-empty
            // means null slots must be removed.
            if (dupPairs.size() > 0 || wrongPairs.size() > 0) {
                // Copy the remaining records into a new list.
                List<Pair> remaining = new ArrayList<>(size);
                for (idx = 0; idx < size; ++idx) {
                    pair = pairs.get(idx);
                    if (pair != null)
                        remaining.add(pair);
                }
                pairs = remaining;
                size = pairs.size();
            }
        }

        // The pairMap contains the valid pairs that children can be linked
        // to. Unknown parent references are reported and reset to 0.
        {
            Person ind2;
            int idx;
            int size = persons.size();
            for (idx = 0; idx < size; ++idx) {
                ind2 = persons.get(idx);
                // A parentsId of 0 means no parents and is not reported. A nonzero id without a
                // valid pair is reported and reset to 0, leaving parentFamily null.
                ind2.parentFamily = pairMap.get(ind2.parentsId);
                if (ind2.parentFamily != null)
                    // This connects the child to its parents.
                    ind2.parentFamily.children.add(ind2);
                else if (ind2.parentsId != 0) {
                    wrongParents.add(ind2.personId);
                    ind2.parentsId = 0;
                }
                // Adoptive parents follow the same rule, so a person with two bad references
                // appears twice in wrongParents.
                ind2.adoptiveFamily = pairMap.get(ind2.adoptiveParentsId);
                if (ind2.adoptiveFamily != null)
                    ind2.adoptiveFamily.children.add(ind2);
                else if (ind2.adoptiveParentsId != 0) {
                    wrongParents.add(ind2.personId);
                    ind2.adoptiveParentsId = 0;
                }
            }
        }

        // Order the children of every pair by birthdate.
        for (Pair pair : pairs) {
            // Children are sorted only after every person has been linked, so each list is ordered
            // once by Person.SortByBirthDate.
            if (pair.children.size() > 0) {
                Collections.sort(pair.children, new Person.SortByBirthDate());
            }
        }

        // Show the validation errors in an alert window.
        StringBuilder messageBuf = new StringBuilder();

        // Each problem kind becomes one line: its localized label, a space, then comma-separated
        // ids, for example "<label> 4, 9" followed by a newline.
        if (dupPersons.size() > 0) {
            messageBuf.append(AppUtils.getString2(R.string.err_duplicate_persons));
            for (int idx = 0; idx < dupPersons.size(); ++idx) {
                if (idx == 0)
                    messageBuf.append(" ");
                else
                    messageBuf.append(", ");
                messageBuf.append(dupPersons.get(idx));
            }
            messageBuf.append("\n");
        }
        if (dupPairs.size() > 0) {
            messageBuf.append(AppUtils.getString2(R.string.err_duplicate_pairs));
            for (int idx = 0; idx < dupPairs.size(); ++idx) {
                if (idx == 0)
                    messageBuf.append(" ");
                else
                    messageBuf.append(", ");
                messageBuf.append(dupPairs.get(idx));
            }
            messageBuf.append("\n");
        }
        if (wrongPairs.size() > 0) {
            messageBuf.append(AppUtils.getString2(R.string.err_wrong_partners));
            for (int idx = 0; idx < wrongPairs.size(); ++idx) {
                if (idx == 0)
                    messageBuf.append(" ");
                else
                    messageBuf.append(", ");
                messageBuf.append(wrongPairs.get(idx));
            }
            messageBuf.append("\n");
        }
        if (wrongParents.size() > 0) {
            messageBuf.append(AppUtils.getString2(R.string.err_wrong_parents));
            for (int idx = 0; idx < wrongParents.size(); ++idx) {
                if (idx == 0)
                    messageBuf.append(" ");
                else
                    messageBuf.append(", ");
                messageBuf.append(wrongParents.get(idx));
            }
            messageBuf.append("\n");
        }
        // The alert appears only when at least one problem was found; the lists are already
        // corrected either way.
        if (messageBuf.length() > 0)
            AppUtils.createMessageDialog(R.string.s_alert, messageBuf.toString()).show();
    }

    /**
     * Deletes all entries in the Person, Pair and Info tables and inserts
     * the content of the in-memory lists and the info fields.
     */
    public void saveToDatabase() {
        // Each group has its own try block, so an SQLException stops only the remaining statements
        // of that group and the next group still runs. The method never throws it; each failure is
        // shown to the user.
        SQLiteOpenHelper dbHelper = FamilyDbHelper.getInstance(this.activity);
        // All three tables are cleared before any insert, so an insert failure below leaves them
        // only partly filled.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.execSQL("DELETE FROM Person");
            db.execSQL("DELETE FROM Pair");
            db.execSQL("DELETE FROM Info");
        } catch (SQLException e) {
            ErrorMessages.showError(R.string.err_database, new StringBuilder(), " clear");
        }

        // Persons
        {
            List<Person> persons = this.persons;
            db = dbHelper.getWritableDatabase();
            StringBuilder sb = new StringBuilder();
            try {
                for (int pos = 0; pos < persons.size(); ++pos) {
                    Person p = persons.get(pos);

                    // The builder is reused for every row, and setLength(0) drops the previous
                    // statement. Rows stored before a failing one stay in the table.
                    sb.setLength(0);
                    sb.append("INSERT INTO ")
                            .append("Person");
                    sb.append(" ").append(p.toInsertSql(false));
                    db.execSQL(sb.toString());
                }

            } catch (SQLException e) {

                ErrorMessages.showError(R.string.err_database, new StringBuilder(), " insertPersons");
            }
        }

        // Pairs
        {
            List<Pair> pairs = this.pairs;
            db = dbHelper.getWritableDatabase();
            try {
                StringBuilder sb = new StringBuilder();
                for (int pos = 0; pos < pairs.size(); ++pos) {
                    Pair pair = pairs.get(pos);
                    sb.setLength(0);
                    sb.append("INSERT INTO ")
                            .append("Pair");
                    sb.append(" ").append(pair.toInsertSql(false));
                    db.execSQL(sb.toString());
                }

            } catch (SQLException e) {

                ErrorMessages.showError(R.string.err_database, new StringBuilder(), " insertPairs");
            }
        }

        // Save the base/root family information last.
        {
            db = dbHelper.getWritableDatabase();
            try {
                // buildValuesSql(false) leaves out column names, so the five values are inserted
                // by position in infoColumns order.
                db.execSQL("INSERT INTO Info "
                        + buildValuesSql(false));
            } catch (SQLException e) {
                ErrorMessages.showError(R.string.err_database, new StringBuilder(), " insertInfo");
            }
        }

    }

    /**
     * Builds the text that follows "INSERT INTO Info": optionally "
     * (ID,FamilyName,FileName,FileVersion,FileUpdated) ", then "
     * VALUES('1','Fam','f.xml','2','x')". Every value is quoted as SQL text, ID included. No value
     * may be null, because quoteSql calls replaceAll on it.
     */
    public StringBuilder buildValuesSql(boolean addColNames) {
        String [] cols = FamilyData.infoColumns();
        String [] vals =  infoValues();

        StringBuilder sb = new StringBuilder();
        if (addColNames)
        {
            sb.append(" (");
            for (int idx = 0; idx < 5; ++idx) {
                if (idx > 0)
                    sb.append(",");
                sb.append(cols[idx]);
            }
            sb.append(") ");
        }
        sb.append(" VALUES(");
        for (int idx = 0; idx < 5; ++idx) {
            if (idx > 0)
                sb.append(",");
            sb.append(AppUtils.quoteSql(vals[idx]));
        }
        sb.append(")");
        return sb;
    }

    /**
     * Recomputes every displayName, sorts persons in place, then rebuilds initials and
     * initialIndexes. Every displayName must be non-empty or substring(0, 1) throws. For example,
     * the sorted names Adams, Avery, Baker and Cole give initials [A, B, C] and indexes [0, 2, 3].
     */
    public void buildInitialIndex() {
        int idx = 0;
        String initial;
        int size = this.persons.size();
        if (size == 0)
            // Nothing to do if there are no persons yet.
            return;

        // Render the display name of every person.
        for (idx = 0; idx < size; ++idx) {
            Person ind2 = this.persons.get(idx);
            ind2.displayName = ind2.formatNameByTag(surnameTag).toString();
        }

        // Sort the list by display name.
        Collections.sort(this.persons, new Person.SortByDisplayName());

        // Build the initial index.
        this.initials.clear();
        this.initialIndexes.clear();
        Person ind2 = this.persons.get(0);
        initial = ind2.displayName.substring(0, 1);
        this.initials.add(initial);
        this.initialIndexes.add(0);
        // A new group starts only when the first letter differs from the previous one. The
        // comparison is case-sensitive, so "a" after "A" starts a new group.
        for (idx = 1; idx < size; ++idx) {
            ind2 = this.persons.get(idx);
            String initial2 = ind2.displayName.substring(0, 1);
            if (!initial2.equals(initial)) {
                this.initials.add(initial2);
                this.initialIndexes.add(idx);
                initial = initial2;
            }
        }

    }

    /**
     * Linear search by personId. It returns a position in the current sort order, or -1, and
     * positions change whenever buildInitialIndex sorts the list again.
     */
    public int indexOfPerson(int id) {
        for (int idx = 0; idx < persons.size(); ++idx) {
            Person ind2 = persons.get(idx);
            if (ind2.personId == id)
                return idx;
        }
        return -1;
    }

    /**
     * Matches a pair whichever role each id was stored in: (7, 3) finds a pair stored as female 7
     * and male 3, or as female 3 and male 7. Returns the first match, or -1.
     */
    public final int findPairIndex(List<Pair> list, int femaleId, int maleId) {
        int idx;
        for (idx = 0; idx < list.size(); ++idx) {
            Pair pair = list.get(idx);
            boolean correct = ((pair.femaleId == femaleId
                && pair.maleId == maleId) || (pair.femaleId == maleId
                && pair.maleId == femaleId));
            if (correct)
                return idx;
        }
        return -1;
    }

    public final int indexOfPair(int femaleId, int maleId) {
        return findPairIndex(this.pairs, femaleId, maleId);
    }

    /**
     * Reads columns by position: the first (ID) is read but not stored, and the next four fill the
     * text fields. The cursor must already be on a row whose columns follow infoColumns order.
     */
    public void loadInfoRow(Cursor info) {
        int idx = 0;
        info.getInt(idx++);
        this.familyName = info.getString(idx++);
        this.fileName = info.getString(idx++);
        this.fileVersion = info.getString(idx++);
        this.fileUpdated = info.getString(idx++);
    }

    public String [] infoValues() {
        String[] values = {Integer.toString(this.infoId), this.familyName,
                this.fileName, this.fileVersion, this.fileUpdated};
        return values;
    }

    /**
     * Reads five fields starting at toffs. A six-element array with toffs 1 uses values[1] to
     * values[5]; a five-element array with toffs 1 returns false and changes nothing.
     */
    public boolean loadInfoFields(String [] values, int toffs) {
        // Check if there are enough items in the array
        if (values.length - toffs < 5)
            return false;
        int idx = toffs;
        this.infoId = AppUtils.parseIntOrDefault(values[idx++], 0);
        this.familyName = values[idx++];
        this.fileName = values[idx++];
        this.fileVersion = values[idx++];
        this.fileUpdated = values[idx++];
        return true;
    }

    /**
     * Ids only grow here. A new id is unique only if updateMaxIds has run on the current pairs.
     */
    public final int nextPairId() {
        ++this.maxPairId;
        return this.maxPairId;
    }

    /**
     * Both maxima start at 0, so with no pairs the first nextPairId call returns 1.
     */
    public final void updateMaxIds() {
        this.maxPersonId = 0;
        for (Person person : persons)
        {
            if (person.personId > this.maxPersonId)
                this.maxPersonId = person.personId;
        }
        this.maxPairId = 0;
        for (Pair pair : pairs)
        {
            if (pair.id > this.maxPairId)
                this.maxPairId = pair.id;
        }
    }

    /**
     * Method 1 writes GEDCOM through GedcomFile, 2 writes CSV through CsvHandler, and any other
     * value writes XML. The handler's boolean result is returned unchanged.
     */
    public boolean exportFile(Uri fileUri, int method) {
        if (method == 1) {
            GedcomFile gedcomFile = new GedcomFile(this, fileUri, null);
            return gedcomFile.exportData();
        }
        else if (method == 2) {
            CsvHandler csvHandler = new CsvHandler(this, fileUri, null);
            return csvHandler.exportData();
        }
        else {
            FamilyXmlHandler xmlHandler = new FamilyXmlHandler(this, fileUri, null);
            return xmlHandler.exportData();
        }
    }
}
