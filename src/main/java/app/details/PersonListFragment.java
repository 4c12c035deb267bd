/*
 * Shows the family's persons in a list beside a column of initials. onCreate fetches the main
 * activity and switches it to persons mode; onCreateView, which the lifecycle runs afterwards,
 * reads that activity's family. With no family loaded, the list shows an empty view. Otherwise it
 * gets the person adapter plus tap and long-tap listeners, and tapping an initial jumps the person
 * list to that letter.
 */
package app.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import ch.almetra.famtree.MainActivity;
import ch.almetra.famtree.pro.R;

import java.util.List;

public class PersonListFragment extends Fragment {

    public MainActivity activity;
    public ListView familyList;
    public ListView alphabetList;
    public PersonAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.persons_fragment, container, false);
        familyList = rootView.findViewById(R.id.family_list);
        if (activity.family == null) {
            View emptyView = rootView.findViewById(R.id.empty_element);
            familyList.setEmptyView(emptyView);
        } else {
            List<Person> persons = activity.family.persons;
            // With an empty person list no adapter is built, so the list is given a null adapter.
            if (persons.size() > 0) {
                adapter = new PersonAdapter(requireContext(), persons);
            }
            familyList.setAdapter(adapter);
            familyList.setOnItemClickListener(new PersonListClickListener(this, persons));
            familyList.setOnItemLongClickListener(new PersonListLongClickListener(this, persons));
        }
        // The initials column is wired only when a family exists, since its entries come from
        // family.initials.
        if(activity.family != null) {
            alphabetList = rootView.findViewById(R.id.alphabet_list);
            ArrayAdapter alphabetAdapter = new ArrayAdapter(activity, R.layout.alphabet_list_item, activity.family.initials);
            alphabetList.setAdapter(alphabetAdapter);
            alphabetList.setOnItemClickListener(new AlphabetItemClickListener(this));
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must be set here, before onCreateView, because onCreateView uses activity without a
        // null check.
        activity = (MainActivity) getActivity();
        activity.showPersonsMode();
    }

}
