/*
 * Adapts a list of persons to list rows, each showing the person's display name on a background
 * colored by gender. Rows are inflated once and then recycled, with a ViewHolder kept in the
 * view's tag so the name view is not looked up again.
 */
package app.details;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.almetra.famtree.pro.R;

import java.util.List;

/**
 * General purpose PersonAdapter for persons arrays.
 */
public class PersonAdapter extends ArrayAdapter<Person> {
    public Context context;

    public PersonAdapter(Context context, List<Person> people) {
        super(context, 0, people);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Person person = getItem(position);
        ViewHolder viewHolder;

        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // holder is stored as the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.person_list_item, parent, false);
            viewHolder.nameView = convertView.findViewById(R.id.person_list_item);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.position = position;
        }
        viewHolder.nameView.setText(person.displayName);
        viewHolder.nameView.setBackgroundColor(AppUtils.sexColor(person.gender));

        return convertView;
    }

    /**
     * Caches a row's name TextView so that recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public TextView nameView;
        public int position;
    }

}
