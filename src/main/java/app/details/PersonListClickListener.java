/*
 * On a tap in the person list, flips the expanded flag of persons who have adoptive parents, then
 * makes the tapped person the activity's current person.
 */
package app.details;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

public class PersonListClickListener
                implements AdapterView.OnItemClickListener {

    public final PersonListFragment fragment;
    public final List persons;

    public PersonListClickListener(PersonListFragment fragment, List persons) {
        this.fragment = fragment;
        this.persons = persons;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        Person person = (Person) persons.get(pos);
        // The flag is flipped only when adoptiveParentsId is positive; other persons keep theirs
        // unchanged.
        if(person.adoptiveParentsId > 0) {
            person.expanded = !person.expanded;
        }

        fragment.activity.setCurrentPerson((Person) persons.get(pos), true);
    }

}
