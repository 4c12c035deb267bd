/*
 * Keeps a list of ids with a cursor index pointing at the current entry, -1 while the list is
 * empty.
 */
package app.details;

import android.os.Bundle;

import ch.almetra.famtree.MainActivity;

import java.util.ArrayList;
import java.util.List;

// main activity's history
public class UndoHistory
{
    public MainActivity activity;

    public ArrayList<Integer> history;
    public int index;

    public UndoHistory(MainActivity activityRef)
    {
        activity = activityRef;
        history = new ArrayList<>();
        index = -1;
    }

    public void reset()
    {
        history = new ArrayList<>();
        index = -1;
    }

    /**
     * Adding after moving back drops every entry past index before appending; at the end of the
     * list, an id equal to the last entry is not repeated.
     */
    public void addEntry(int id)
    {
        if (index >= 0)
        {
            if (index == history.size() - 1)
            {
                // same as previous?
                if (id != history.get(index).intValue())
                    history.add(id);
            }
            else
            {
                // shorten history
                List<Integer> kept = history.subList(0, index + 1);
                history = new ArrayList<>(kept);
                history.add(id);
            }
        }
        else
            history.add(id);

        // limit entries to 20
        if (history.size() > 20)
        {
            List<Integer> kept = history.subList(10, history.size());
            history = new ArrayList<>(kept);
        }

        // increase index to end of list
        index = history.size() - 1;
    }

    public void restore(Bundle savedInstanceState)
    {
        // If the Bundle lacks key_history, history becomes null and getInt yields 0.
        history = savedInstanceState.getIntegerArrayList("key_history");
        index = savedInstanceState.getInt("key_history_index");
    }
}
