/*
 * On a long tap in the person list, asks the activity to confirm deleting the person at that
 * position.
 */
package app.details;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

/**
 * Listener for long clicks on the person list.
 */
public class PersonListLongClickListener
                implements AdapterView.OnItemLongClickListener {

    public final PersonListFragment fragment;
    public final List persons;

    public PersonListLongClickListener(PersonListFragment fragment, List persons) {
        this.fragment = fragment;
        this.persons = persons;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
        Person person = (Person) persons.get(pos);
        fragment.activity.confirmDeletePerson(person);
        // Returning true consumes the long tap, so the list does not also deliver an ordinary item
        // click for it.
        return true;
    }

}
