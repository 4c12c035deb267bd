/*
 * Drives the person editor through its menu actions, buttons and selection lists, then checks the
 * rows it writes to the Person and Pair tables and the state of the screen. Parents, adoptive
 * parents and partners are chosen through the shared select panel: a button opens it, a list click
 * picks a person, and the save action confirms. The tests cover adding and editing, partner rows,
 * clearing fields, validation alerts that block the save, and leaving the editor by cancel or back
 * without writing.
 */
package ch.almetra.famtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import app.details.EditPersonFragment;
import app.details.FamilyDbHelper;
import app.details.PersonListFragment;

import ch.almetra.famtree.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditPersonTest extends StartedApp {

    /**
     * Triggers the menu action, then returns the fragment that is shown after it as the editor.
     */
    private EditPersonFragment edit(int action) {
        menu(action);
        return shown();
    }

    private static void fill(EditPersonFragment editor, int viewId, String text) {
        ((TextView) editor.rootView.findViewById(viewId)).setText(text);
    }

    private static String text(EditPersonFragment editor, int viewId) {
        return ((TextView) editor.rootView.findViewById(viewId)).getText().toString();
    }

    /**
     * Uses the person's index in the family's person list as the list position, so this only works
     * while the select list shows persons in that order. The save action then confirms the choice.
     */
    private void choose(String firstName) {
        EditPersonFragment editor = shown();
        int pos = activity.family.persons.indexOf(person(firstName));
        // A null view is allowed here; the position and the row id are both passed as pos.
        editor.familyList.performItemClick(null, pos, pos);
        menu(R.id.action_edit_save);
    }

    private void pick(int buttonId, String firstName) {
        EditPersonFragment editor = shown();
        editor.rootView.findViewById(buttonId).performClick();
        // The button click may post work, so idling before choosing lets it finish first.
        idle();
        choose(firstName);
    }

    /**
     * stringForQuery returns the first column of the first row and throws if the query returns no
     * rows.
     */
    private String query(String sql) {
        return DatabaseUtils.stringForQuery(db(), sql, null);
    }

    private SQLiteDatabase db() {
        return FamilyDbHelper.getInstance(activity).getReadableDatabase();
    }

    /**
     * Reads the alert text first and then closes the alert with its neutral button, so the next
     * step of the test is not blocked by an open dialog.
     */
    private String alert() {
        TextView message = dialog().findViewById(android.R.id.message);
        String text = message.getText().toString();
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        return text;
    }

    @Test
    public void addPersonWithParentsAdoptiveParentsAndPartner() {
        EditPersonFragment editor = edit(R.id.action_add_person);
        // The browsing tabs stay hidden for as long as the editor is open.
        assertEquals(View.GONE, activity.browsingTabs.getVisibility());
        fill(editor, R.id.edit_surname, "Windsor");
        fill(editor, R.id.edit_firstname, "Arthur");
        fill(editor, R.id.edit_nickname, "Art");
        editor.rootView.findViewById(R.id.edit_gender_male).performClick();
        fill(editor, R.id.edit_birthdate_1, "1990");
        fill(editor, R.id.edit_birthdate_2, "5");
        fill(editor, R.id.edit_birthdate_3, "7");
        fill(editor, R.id.edit_birthplace, "London");
        fill(editor, R.id.edit_address, "Palace");
        fill(editor, R.id.edit_occupation, "Prince");
        fill(editor, R.id.edit_note, "Test");
        pick(R.id.edit_mother_edit, "Diana");
        pick(R.id.edit_father_edit, "Charles III");
        pick(R.id.edit_adoptive_mother_edit, "Margaret");
        pick(R.id.edit_adoptive_father_edit, "Edward");
        assertEquals("Diana Spencer", text(editor, R.id.edit_mother_text));
        assertEquals("Edward Windsor", text(editor, R.id.edit_adoptive_father_text));
        editor.rootView.findViewById(R.id.edit_add_partner_btn).performClick();
        idle();
        choose("Anne");
        menu(R.id.action_edit_save);

        // The new person gets id 18, after the 17 persons of the starting family. The three birth
        // date fields 1990, 5 and 7 are saved zero-padded as 1990-05-07, and the fields left empty
        // are stored as empty strings.
        assertEquals("Arthur|Windsor||Art|M|3|6|1990-05-07|London|||Palace|Prince|Test", query(
                "SELECT FirstName||'|'||SurName||'|'||BirthName||'|'||NickName||'|'||Gender||'|'||ParentsID||'|'||"
                + "AdoptiveParentsID||'|'||BirthDate||'|'||BirthPlace||'|'||DeathDate||'|'||DeathPlace||'|'||"
                + "Address||'|'||Occupation||'|'||Note FROM Person WHERE ID=18"));
        // The chosen adoptive parents had no pair yet, so a new pair 6 is created after the five
        // existing pairs, and it holds their ids 4 and 9.
        assertEquals("4|9", query("SELECT FemaleID||'|'||MaleID FROM Pair WHERE ID=6"));
        // The partner pair is created next as pair 7, with the chosen partner as female id 7, the
        // new person as male id 18, and status 0.
        assertEquals("7|18|0", query("SELECT FemaleID||'|'||MaleID||'|'||Status FROM Pair WHERE ID=7"));
        assertEquals("Arthur", activity.currentPerson.firstName);
        assertTrue(shown() instanceof PersonListFragment);
        assertEquals(View.VISIBLE, activity.browsingTabs.getVisibility());
    }

    /**
     * Opens the editor on a person of the demo family and checks that its fields, parents and
     * partner row are filled in. It then changes the partner status and note, adds a second
     * partner, and later removes that partner again.
     */
    @Test
    public void editPersonPrefilledThenPairsUpdatedInsertedDeleted() {
        openDemoFamily();
        activity.setCurrentPerson(person("Lukas"), true);
        EditPersonFragment editor = edit(R.id.action_edit_person);
        assertEquals("Meier", text(editor, R.id.edit_surname));
        assertEquals("Maria Meier", text(editor, R.id.edit_mother_text));
        assertEquals("Peter Meier", text(editor, R.id.edit_father_text));
        assertEquals("1975", text(editor, R.id.edit_birthdate_1));
        assertEquals("12", text(editor, R.id.edit_birthdate_3));
        assertEquals(1, editor.partnerRows.size());
        EditPersonFragment.PartnerRow claudia = editor.partnerRows.get(0);
        assertEquals("Claudia Frei", claudia.nameView.getText().toString());
        assertTrue(((RadioButton) claudia.statusGroup.getChildAt(2)).isChecked());

        ((RadioButton) claudia.statusGroup.getChildAt(0)).setChecked(true);
        claudia.noteView.setText("Married 2010");
        fill(editor, R.id.edit_occupation, "Pilot");
        editor.rootView.findViewById(R.id.edit_add_partner_btn).performClick();
        idle();
        choose("Nina");
        menu(R.id.action_edit_save);
        assertEquals("Pilot", query("SELECT Occupation FROM Person WHERE ID=7"));
        assertEquals("1|Married 2010", query("SELECT Status||'|'||Note FROM Pair WHERE ID=4"));
        // The added partner becomes pair 6 with female id 9, while the edited person, id 7, is the
        // male partner.
        assertEquals("9|7", query("SELECT FemaleID||'|'||MaleID FROM Pair WHERE ID=6"));

        editor = edit(R.id.action_edit_person);
        assertEquals(2, editor.partnerRows.size());
        EditPersonFragment.PartnerRow nina = editor.partnerRows.get(1);
        assertEquals("Nina Brunner", nina.nameView.getText().toString());
        ((View) nina.nameView.getParent()).findViewWithTag("tag_partner_clear").performClick();
        idle();
        assertEquals(1, editor.partnerRows.size());
        menu(R.id.action_edit_save);
        // Saving after the partner row is removed deletes pair 6, so the table is back to five
        // pairs.
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "Pair", "ID=6"));
        assertEquals(5, DatabaseUtils.queryNumEntries(db(), "Pair"));
    }

    /**
     * Choosing the person as their own adoptive father must raise the impossible relation alert.
     * After the alert the select panel stays open, and going back keeps the old value. The test
     * then clears all four parent fields, and removes a partner row only after its confirmation
     * dialog is accepted.
     */
    @Test
    public void choosingClearingAndPartnerWithChildren() {
        openDemoFamily();
        activity.setCurrentPerson(person("Mia"), true);
        EditPersonFragment editor = edit(R.id.action_edit_person);
        editor.rootView.findViewById(R.id.edit_adoptive_father_edit).performClick();
        idle();
        assertEquals(View.VISIBLE, editor.selectPanel.getVisibility());
        assertEquals("Lukas Meier", text(editor, R.id.edit_selected_person));
        int initial = activity.family.initials.indexOf("R");
        // Tapping the initial moves the person list to the first index stored for that initial in
        // initialIndexes.
        editor.alphabetList.performItemClick(null, initial, initial);
        assertEquals((int) activity.family.initialIndexes.get(initial), editor.familyList.getSelectedItemPosition());
        choose("Mia");
        assertEquals(activity.getString(R.string.err_impossible_relation), alert());
        assertEquals(View.VISIBLE, editor.selectPanel.getVisibility());
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(View.VISIBLE, editor.editPanel.getVisibility());
        assertEquals("Lukas Meier", text(editor, R.id.edit_adoptive_father_text));

        for (int id : new int[] {R.id.edit_mother_clear, R.id.edit_father_clear, R.id.edit_adoptive_mother_clear,
                R.id.edit_adoptive_father_clear}) {
            // Clear buttons act at once, with no dialog, so no idle step is needed between the
            // clicks.
            editor.rootView.findViewById(id).performClick();
        }
        for (int id : new int[] {R.id.edit_mother_text, R.id.edit_father_text, R.id.edit_adoptive_mother_text,
                R.id.edit_adoptive_father_text}) {
            assertEquals("", text(editor, id));
            // Clearing also drops the person stored as the field's tag, not just the text shown.
            assertNull(editor.getPersonTag(id));
        }

        menu(R.id.action_edit_cancel);
        assertTrue(shown() instanceof PersonListFragment);
        activity.setCurrentPerson(person("Claudia"), true);
        editor = edit(R.id.action_edit_person);
        EditPersonFragment.PartnerRow lukas = editor.partnerRows.get(0);
        View clear = ((View) lukas.nameView.getParent()).findViewWithTag("tag_partner_clear");
        clear.performClick();
        idle();
        // The negative button dismisses the dialog and leaves the partner row in place.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, editor.partnerRows.size());
        clear.performClick();
        idle();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, editor.partnerRows.size());
        // Removing the row also empties its name view.
        assertEquals("", lukas.nameView.getText().toString());
    }

    /**
     * Each save attempt stops at the first failed check. The checks come up in this order: missing
     * surname, only one parent, the same person as both parents, only one adoptive parent, an
     * impossible birth date, and a rejected death date.
     */
    @Test
    public void saveChecksShowAlertAndWriteNothing() {
        EditPersonFragment editor = edit(R.id.action_add_person);
        menu(R.id.action_edit_save);
        assertEquals(activity.getString(R.string.err_surname), alert());
        fill(editor, R.id.edit_surname, "Test");
        pick(R.id.edit_mother_edit, "Diana");
        menu(R.id.action_edit_save);
        assertEquals(activity.getString(R.string.err_parents), alert());
        pick(R.id.edit_father_edit, "Diana");
        menu(R.id.action_edit_save);
        assertEquals(activity.getString(R.string.err_parents_equal), alert());
        pick(R.id.edit_father_edit, "Charles III");
        pick(R.id.edit_adoptive_father_edit, "Edward");
        menu(R.id.action_edit_save);
        assertEquals(activity.getString(R.string.err_adoptive_parents), alert());
        editor.rootView.findViewById(R.id.edit_adoptive_father_clear).performClick();
        fill(editor, R.id.edit_birthdate_1, "1905");
        fill(editor, R.id.edit_birthdate_2, "2");
        fill(editor, R.id.edit_birthdate_3, "30");
        menu(R.id.action_edit_save);
        // 1905 is not a leap year, so 1905-02-30 is rejected, while 28 passes in the next step.
        assertEquals(activity.getString(R.string.err_birthdate), alert());
        fill(editor, R.id.edit_birthdate_3, "28");
        fill(editor, R.id.edit_deathdate_1, "1990");
        fill(editor, R.id.edit_deathdate_2, "3");
        menu(R.id.action_edit_save);
        assertEquals(activity.getString(R.string.err_deathdate), alert());
        // None of the failed saves wrote anything: the tables still hold 17 persons and 5 pairs.
        assertEquals(17, DatabaseUtils.queryNumEntries(db(), "Person"));
        assertEquals(5, DatabaseUtils.queryNumEntries(db(), "Pair"));
        fill(editor, R.id.edit_deathdate_1, "");
        fill(editor, R.id.edit_deathdate_2, "");
        menu(R.id.action_edit_save);
        // Once the death date fields are emptied the save goes through, and the person gets the
        // next id, 18.
        assertEquals("1905-02-28", query("SELECT BirthDate FROM Person WHERE ID=18"));
    }

    /**
     * Cancel discards the edits, and so do the database row and the in-memory person, which both
     * keep the old surname.
     */
    @Test
    public void cancelAndBackWriteNothing() {
        activity.setCurrentPerson(person("Anne"), true);
        EditPersonFragment editor = edit(R.id.action_edit_person);
        fill(editor, R.id.edit_surname, "Changed");
        menu(R.id.action_edit_cancel);
        assertTrue(shown() instanceof PersonListFragment);
        assertEquals("Windsor", query("SELECT SurName FROM Person WHERE ID=7"));
        assertEquals("Windsor", person("Anne").surName);

        editor = edit(R.id.action_edit_person);
        fill(editor, R.id.edit_surname, "Changed");
        editor.rootView.findViewById(R.id.edit_mother_edit).performClick();
        idle();
        // While the select panel is open, cancel only closes that panel and returns to the edit
        // panel. It does not leave the editor.
        menu(R.id.action_edit_cancel);
        assertEquals(View.VISIBLE, editor.editPanel.getVisibility());
        assertEquals(View.GONE, editor.selectPanel.getVisibility());
        // Back from the edit panel then leaves the editor without saving the changed surname.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(shown() instanceof PersonListFragment);
        assertEquals("Windsor", query("SELECT SurName FROM Person WHERE ID=7"));
    }
}
