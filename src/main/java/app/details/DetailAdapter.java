/*
 * Builds one list row view for each DetailsFragment.Row, picking the layout by rowType: type 1 and
 * type 2 reuse the header line layout and fill its first column with the prefix or its second
 * column with the name. Any other type uses the item layout, either as a shaded section title when
 * the row has a title, or as prefix, name and value columns. Rows tied to a person get their value
 * text from the fragment's formatPerson.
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

public class DetailAdapter extends ArrayAdapter<DetailsFragment.Row> {
    public Context context;
    /** mFormatter knows how to format a value for display. Its defined by the caller. */
    public DetailsFragment mFormatter;

    public DetailAdapter(Context context, List<DetailsFragment.Row> items, DetailsFragment formatter ) {
        super(context, 0, items);
        this.context = context;
        this.mFormatter = formatter;
    }

    @Override
    public View getView(int position, View listItemView, ViewGroup parent) {

        DetailsFragment.Row item = this.getItem(position);
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view;
        CharSequence value;
        if( item.rowType == 1 ) {
            view = inflater.inflate(R.layout.detail_list_header_line, parent, false);
            TextView header = view.findViewById(R.id.detail_list_item_header_col1);
            header.setText(item.prefix);
        }
        else if( item.rowType == 2 ) {
            view = inflater.inflate(R.layout.detail_list_header_line, parent, false);
            TextView header = view.findViewById(R.id.detail_list_item_header_col2);
            header.setText(item.name);
        }
        else {
            // An empty title means a normal data row; a non-empty one turns the row into a section
            // title. title, prefix and name must not be null, because isEmpty is called on them.
            boolean useHeader = item.title.isEmpty();
            view = inflater.inflate(R.layout.detail_list_item, parent, false);
            TextView identifier = view.findViewById(R.id.detail_list_item1);
            if (useHeader) {
                TextView relation = view.findViewById(R.id.detail_list_item2);
                TextView text = view.findViewById(R.id.detail_list_item_text);
                // hide empty columns
                if( item.prefix.isEmpty() ) {
                    // GONE, unlike INVISIBLE, frees the column's space so the other columns can
                    // use it.
                    identifier.setVisibility(View.GONE);
                } else {
                    identifier.setText(item.prefix);
                }
                if( item.name.isEmpty() ) {
                    relation.setVisibility(View.GONE);
                } else {
                    relation.setText(item.name);
                }
                // only values belonging to a person are formatted
                if( item.person == null ) {
                    value = item.value;
                }
                else {
                    // The fragment decides the shown text from the person, the raw value, the
                    // selectable flag and the row's text.
                    value = mFormatter.formatPerson( item.person, item.value, item.selectable, item.text );
                }
                text.setText(value);

            } else {
                TextView text = view.findViewById(R.id.detail_list_item_text);
                TextView relation = view.findViewById(R.id.detail_list_item2);
                identifier.setVisibility(View.GONE);
                relation.setVisibility(View.GONE);
                text.setText( item.title );
                // Padding is given in pixels in the order left, top, right, bottom.
                text.setPadding(2,5,0,5);
                text.setBackgroundResource(R.color.details_section_title);
            }
        }
        return view;
    }
}
