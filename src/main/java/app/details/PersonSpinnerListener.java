/*
 * When an initial is tapped, looks up its first person row in the family's initialIndexes and
 * scrolls the editor's person list to that row.
 */
package app.details;

import android.view.View;
import android.widget.AdapterView;

/**
 * Listener for finding persons by initial
 */
public class PersonSpinnerListener
        implements AdapterView.OnItemClickListener {

    public final EditPersonFragment editor;

    public PersonSpinnerListener(EditPersonFragment editor) {
        this.editor = editor;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        int index = editor.activity.family.initialIndexes.get(pos);
        editor.familyList.setSelection(index);
    }

}
