/*
 * Hosts the graph view. Android calls onCreate before onCreateView, so the MainActivity stored and
 * registered there is already set when onCreateView hands it to the inflated GraphView.
 * onViewCreated then asks the view to build its layout.
 */
package app.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ch.almetra.famtree.GraphView;
import ch.almetra.famtree.MainActivity;
import ch.almetra.famtree.pro.R;

public class GraphFragment extends Fragment {
    public MainActivity activity;
    public GraphView graphView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.graph_fragment, container, false);
        graphView = (GraphView) rootView.findViewById(R.id.graph_view);
        graphView.activity = this.activity;
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        graphView.buildLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
        activity.setGraphFragment(this);
    }
}
