/*
 * Shows the help page as a local HTML asset in a WebView, with the app's version text beneath it.
 * onCreate takes the host as MainActivity and switches it to help mode before onCreateView runs,
 * which depends on that reference for the action bar, title and toolbar. The toolbar navigation
 * click and the back press both call the activity's restoreView.
 */
package app.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import ch.almetra.famtree.MainActivity;
import ch.almetra.famtree.pro.R;

public class HelpFragment extends Fragment
{
    public MainActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.help_fragment, container, false);

        setHasOptionsMenu(true);

        // insert back button
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            activity.setTitle(R.string.s_help);
        }

        // change back button to restore old view
        if (activity.toolbar != null)
        {
            activity.toolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    activity.restoreView();
                }
            });
        }

        // compose asset file name
        String file_name = "help";
        // A non-English language picks help_<lang>.html, e.g. help_de.html for "de"; if that asset
        // is missing, or the language is "en", help.html is used.
        String lang = AppUtils.getDefaultLanguage();
        if (!lang.equals("en"))
        {
            file_name += "_" + lang;
        }
        file_name += ".html";
        if (!AppUtils.assetExists(file_name))
        {
            file_name = "help.html";
        }

        // display asset
        WebView webview = (WebView) view.findViewById(R.id.web_view);
        webview.getSettings().setDefaultTextEncodingName("utf-8");
        webview.loadUrl("file:///android_asset/" + file_name);

        TextView notes = (TextView) view.findViewById(R.id.help_version);
        notes.setText(AppUtils.buildVersionText());

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing first drops the activity's items, so only the help menu shows while this
        // fragment is active.
        menu.clear();
        inflater.inflate(R.menu.menu_help, menu);  // insert menu items
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activity = (MainActivity) getActivity();

        activity.showHelpMode();

        // override state's default back-pressed callback
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed()
            {
                activity.restoreView();
            }
        };
        // Registering with this fragment as lifecycle owner keeps the callback active only while
        // the fragment is started and removes it once the fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

}
