package app.details;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.common.util.errors.ErrorMessages;
import ch.almetra.famtree.pro.R;

/**
 * SQLite helper for the family database
 */
public class FamilyDbHelper extends SQLiteOpenHelper {
    /**
     * Any change of this number, up or down, drops all three tables with their data and recreates
     * them empty.
     */
    private static final int DATABASE_VERSION = 18;
    private static final String DATABASE_NAME = "Family.db";

    public static FamilyDbHelper instance;

    // constructor
    public FamilyDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns the single shared instance
     */
    public static FamilyDbHelper getInstance(Context context) {
        if( instance == null )
            instance = new FamilyDbHelper(context.getApplicationContext());
        return instance;
    }

    /**
     * Delete a pair from db
     * @param id int id of the pair
     */
    public void deletePair(int id) {
        // Get the database
        SQLiteDatabase db = getWritableDatabase();
        // SQL statements, in one transaction: all of them or none
        db.beginTransaction();
        try {
            // After the pair row is gone, persons that referenced it as parents or adoptive
            // parents are set to 0, so no ID points at a deleted row.
            db.execSQL("DELETE FROM Pair WHERE ID=" + id);
            // remove pair id in persons
            db.execSQL("UPDATE Person SET ParentsID=0 WHERE ParentsID=" + id);
            db.execSQL("UPDATE Person SET AdoptiveParentsID=0 WHERE AdoptiveParentsID=" + id);
            db.setTransactionSuccessful();
        }
        catch( SQLException e ) {
            ErrorMessages.showError(R.string.err_database, new StringBuilder(), " deletePair");
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Insert a Pair record
     * @param mid Pair to insert
     */
    public void insertPair(Pair mid) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.execSQL("INSERT INTO Pair " + mid.toInsertSql(false));
        }
        catch( SQLException e ) {
            ErrorMessages.showError(R.string.err_database, new StringBuilder(), " insertPair");
        }
    }

    /**
     * Reset the database - create tables if needed
     * @param db SQLiteDatabase
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Each table name is followed by the column definition returned by its class.
            db.execSQL("CREATE TABLE Person" + Person.getCreateTableSql());
            db.execSQL("CREATE TABLE Pair" + Pair.createTableSql());
            db.execSQL("CREATE TABLE Info" + FamilyData.createInfoTableSql());

        }
        catch( SQLException e ) {
            ErrorMessages.showError(R.string.err_database, new StringBuilder(), " onCreate");
            // Rethrown, so the helper does not record the version and tries again next time.
            throw e;
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade is handled exactly like an upgrade: everything is dropped and rebuilt.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String msg = "DbHelper.onUpgrade " + oldVersion + " -> " + newVersion;

        try {
            db.execSQL("DROP TABLE IF EXISTS Person");
            db.execSQL("DROP TABLE IF EXISTS Pair");
            db.execSQL("DROP TABLE IF EXISTS Info");
            // The tables must be dropped before onCreate, since CREATE TABLE fails on an existing
            // table.
            onCreate(db);
        }
        catch( SQLException e ) {
            ErrorMessages.showError(R.string.err_database, new StringBuilder(), " onUpgrade");
            throw e;
        }
    }
}
