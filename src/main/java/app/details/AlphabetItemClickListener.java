/*
 * Scrolls the person list to where the tapped initial starts. The alphabet row position indexes
 * the family's initialIndexes, which gives the first list row for that initial.
 */
package app.details;

import android.view.View;
import android.widget.AdapterView;

public class AlphabetItemClickListener
        implements AdapterView.OnItemClickListener {

    public final PersonListFragment listFragment;

    public AlphabetItemClickListener(PersonListFragment listFragment) {
        this.listFragment = listFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        int index = listFragment.activity.family.initialIndexes.get(pos);
        listFragment.familyList.setSelection(index);
    }

}
