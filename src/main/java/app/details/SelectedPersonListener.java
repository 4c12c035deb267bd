/*
 * Records the tapped person as the editor's selected person and shows their names in the picker's
 * selection panel.
 */
package app.details;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import ch.almetra.famtree.pro.R;

public class SelectedPersonListener
        implements AdapterView.OnItemClickListener {

    public final EditPersonFragment editor;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes family.persons directly, so the picker list must show that list
        // in the same order.
        editor.selectedPerson = editor.activity.family.persons.get(position);
        ((TextView) editor.selectPanel.findViewById(R.id.edit_selected_person))
                .setText(editor.selectedPerson.appendNames());
    }

    public SelectedPersonListener(EditPersonFragment editor) {
        this.editor = editor;
    }

}
