/*
 * Robolectric tests for the person list, the current-person title and the back and forward
 * history, starting from the 17-person royal family loaded at start. Taps go through the list
 * views' click listeners. The tests then check the current person, the title text, which page
 * fragment is shown and the history entries and index. Other tests recreate the activity to check
 * what it restores, and delete a person through a confirmation dialog and check the database
 * tables.
 */
package ch.almetra.famtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.details.DetailsFragment;
import app.details.EditPersonFragment;
import app.details.FamilyDbHelper;
import app.details.GraphFragment;
import app.details.Person;
import app.details.PersonListFragment;
import app.details.UndoHistory;

import ch.almetra.famtree.pro.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersonsTest extends StartedApp {

    private void tap(String firstName) {
        PersonListFragment list = shown();
        // The list row is found by the person's index in family.persons, so this relies on the
        // adapter showing the persons in that order.
        int pos = activity.family.persons.indexOf(person(firstName));
        list.familyList.performItemClick(null, pos, pos);
        idle();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.current_person)).getText().toString();
    }

    private void assertButtons(boolean previous, boolean next) {
        assertEquals(previous, activity.previousButton.isEnabled());
        // A disabled button is drawn at alpha 32 and an enabled one at 255.
        assertEquals(previous ? 255 : 32, activity.previousButton.getImageAlpha());
        assertEquals(next, activity.nextButton.isEnabled());
        assertEquals(next ? 255 : 32, activity.nextButton.getImageAlpha());
    }

    @Test
    public void listShowsEveryPersonSortedInGenderColours() {
        ListView view = ((PersonListFragment) shown()).familyList;
        assertEquals(17, view.getAdapter().getCount());
        String previous = "";
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Person person = (Person) view.getAdapter().getItem(i);
            // Starting from "" lets the first name pass; each later displayName must compare equal
            // to or after the one before it.
            assertTrue(previous.compareTo(person.displayName) <= 0);
            previous = person.displayName;
            TextView row = (TextView) view.getAdapter().getView(i, null, view);
            // Gender 'F' gets the female colour and any other gender character gets the male
            // colour.
            int colour = person.gender == 'F' ? R.color.g_female : R.color.g_male;
            assertEquals(ContextCompat.getColor(activity, colour), ((ColorDrawable) row.getBackground()).getColor());
            assertEquals(person.displayName, row.getText().toString());
        }

        // With no family loaded, the rebuilt list page shows its empty element.
        activity.family = null;
        tab(R.id.line_persons);
        PersonListFragment list = shown();
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.empty_element).getVisibility());
    }

    @Test
    public void initialMovesListToFirstPersonWithIt() {
        PersonListFragment list = shown();
        int pos = activity.family.initials.indexOf("W");
        list.alphabetList.performItemClick(null, pos, pos);
        idle();
        // initialIndexes maps an initial's position to the first person with that initial; the
        // person just before starts with S, so the list moves to the first W.
        int first = activity.family.initialIndexes.get(pos);
        assertEquals('W', activity.family.persons.get(first).displayName.charAt(0));
        assertEquals('S', activity.family.persons.get(first - 1).displayName.charAt(0));
        assertEquals(first, list.familyList.getSelectedItemPosition());
    }

    @Test
    public void tapMakesPersonCurrentAndFlipsAdoptiveFamily() {
        tap("Diana");
        assertSame(person("Diana"), activity.currentPerson);
        // The title shows first name, surname, birth year after * and death year after the dagger
        // sign, on a female card background.
        assertEquals("Diana Spencer *1961 \u20201997", title());
        assertEquals(R.drawable.rectangle_female,
                shadowOf(activity.findViewById(R.id.current_person).getBackground()).getCreatedFromResId());

        openDemoFamily();
        // A first tap on Mia shows her adoptive family, Claudia's first pair. A second tap on the
        // same person flips her to her biological family, Eva's first pair.
        tap("Mia");
        assertEquals("Mia Roth *2008 (adoptive)", title());
        assertSame(person("Claudia").families.get(0), activity.currentPair());
        tap("Mia");
        assertEquals("Mia Roth *2008 (biological)", title());
        assertSame(person("Eva").families.get(0), activity.currentPair());
    }

    @Test
    public void titleTapTogglesAdoptiveAndRebuildsOpenPage() {
        tap("William");
        // William has no adoptive family, so a tap on the title leaves his title unchanged and
        // expanded false.
        click(R.id.current_person);
        assertEquals("William Windsor *1982", title());
        assertFalse(person("William").expanded);

        openDemoFamily();
        tap("Mia");
        tap("Mia");
        tab(R.id.line_graph);
        GraphFragment graph = shown();
        // Each tap on the title flips Mia's family and replaces the open page with a new fragment
        // of the same type, first on the graph page and then on the details page.
        click(R.id.current_person);
        assertEquals("Mia Roth *2008 (adoptive)", title());
        assertNotSame(graph, shown());
        assertTrue(shown() instanceof GraphFragment);

        tab(R.id.line_details);
        DetailsFragment details = shown();
        click(R.id.current_person);
        assertEquals("Mia Roth *2008 (biological)", title());
        assertNotSame(details, shown());
        assertTrue(shown() instanceof DetailsFragment);
    }

    @Test
    public void historyStepsBackAndForthInEveryMode() {
        // the first start shows the first person of the list
        tap("Diana");
        tap("Harry");
        tap("Camilla");
        // The start entry plus three taps give four entries; on the newest entry only previous is
        // enabled.
        assertEquals(4, activity.history.history.size());
        assertButtons(true, false);

        click(R.id.previous_person);
        assertSame(person("Harry"), activity.currentPerson);
        assertButtons(true, true);

        tab(R.id.line_graph);
        click(R.id.previous_person);
        assertSame(person("Diana"), activity.currentPerson);
        assertSame(person("Diana"), ((GraphFragment) shown()).graphView.layout.root);

        tab(R.id.line_details);
        click(R.id.next_person);
        assertSame(person("Harry"), activity.currentPerson);
        click(R.id.previous_person);
        click(R.id.previous_person);
        assertEquals(0, activity.history.index);
        assertButtons(false, true);
        // Going back moves only the index, so all four entries are kept; one more previous at
        // index 0 stays at 0.
        assertEquals(4, activity.history.history.size());

        click(R.id.previous_person);
        assertEquals(0, activity.history.index);
    }

    @Test
    public void historyKeepsAtMostTwentyEntries() {
        UndoHistory history = new UndoHistory(activity);
        for (int id = 1; id <= 21; id++) {
            history.addEntry(id);
        }
        // After 21 added ids only the last 11, 11 to 21, are left, with the index on the newest.
        assertEquals(Arrays.asList(11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21), history.history);
        assertEquals(10, history.index);
        // Adding the id that is already current adds no entry.
        history.addEntry(21);
        assertEquals(11, history.history.size());
        history.index = 5;
        // With the index at 5 (id 16), a new id drops every entry after the index and is appended.
        history.addEntry(7);
        assertEquals(Arrays.asList(11, 12, 13, 14, 15, 16, 7), history.history);
    }

    @Test
    public void recreatedActivityRestoresPersonModeHistoryAndAdoptiveFlag() {
        openDemoFamily();
        tap("Lukas");
        tap("Mia");
        tab(R.id.line_details);
        // After recreation Mia is current and still shown as adoptive, mode 4 shows details, and
        // the history keeps its 3 entries (start, Lukas, Mia) with the index on Mia.
        controller.recreate();
        activity = controller.get();
        idle();

        assertEquals("Mia", activity.currentPerson.firstName);
        assertTrue(activity.currentPerson.expanded);
        assertEquals("Mia Roth *2008 (adoptive)", title());
        assertEquals(4, activity.currentMode);
        assertTrue(shown() instanceof DetailsFragment);
        assertEquals(3, activity.history.history.size());
        assertEquals(2, activity.history.index);
        click(R.id.previous_person);
        assertEquals("Lukas", activity.currentPerson.firstName);
    }

    @Test
    public void longPressDeletesPersonAndPairsAfterConfirmation() {
        tap("Diana");
        tap("Charles III");
        PersonListFragment list = shown();
        int pos = activity.family.persons.indexOf(person("Diana"));

        list.familyList.getOnItemLongClickListener().onItemLongClick(list.familyList, null, pos, pos);
        idle();
        // Cancelling the dialog keeps all 17 persons.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(17, activity.family.persons.size());

        list.familyList.getOnItemLongClickListener().onItemLongClick(list.familyList, null, pos, pos);
        idle();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        SQLiteDatabase db = FamilyDbHelper.getInstance(activity).getReadableDatabase();
        // After confirming, Diana is gone from the Person table, no person points to parents id 3
        // any more and William's parentsId is 0. Her id 10 also leaves the history, while Charles
        // stays current on a 16-row list.
        assertEquals(16, DatabaseUtils.queryNumEntries(db, "Person"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "Person", "FirstName='Diana'"));
        assertEquals(4, DatabaseUtils.queryNumEntries(db, "Pair"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "Person", "ParentsID=3"));
        assertEquals(0, person("William").parentsId);
        assertFalse(activity.history.history.contains(10));
        assertSame(person("Charles III"), activity.currentPerson);
        assertTrue(shown() instanceof PersonListFragment);
        assertEquals(16, ((PersonListFragment) shown()).familyList.getAdapter().getCount());

        // the last person of a family
        activity.createNewFamily("Solo");
        menu(R.id.action_add_person);
        ((TextView) ((EditPersonFragment) shown()).rootView.findViewById(R.id.edit_surname)).setText("Solo");
        menu(R.id.action_edit_save);
        // Deleting the only person of the new family leaves it empty and with no current person.
        activity.clickDeletePerson(null);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, activity.family.persons.size());
        assertNull(activity.currentPerson);
    }
}
