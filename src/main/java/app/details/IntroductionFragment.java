package app.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import ch.almetra.famtree.MainActivity;
import ch.almetra.famtree.pro.R;

/**
 * Einführungsseite
 */
public class IntroductionFragment extends Fragment {

    public MainActivity activity;

    /**
     * Layout für die Seite anzeigen
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot must stay false: the fragment manager adds the returned view itself, and an
        // already attached view would be added twice.
        final View rootView = inflater.inflate(R.layout.introduction_fragment, container, false);
        this.setHasOptionsMenu(true);

        // get the actionBar
        ActionBar actionBar = this.activity.getSupportActionBar();
        // The activity may have no action bar, so the back button is only enabled when one exists.
        if (actionBar != null) {
            // enable back button for help
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // set the heading
        this.activity.setTitle(R.string.s_introduction);

        // back from help to personFragment
        if( this.activity.toolbar != null ) {
            // The navigation icon leaves the help page the same way as the start button, through
            // restoreView.
            this.activity.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    activity.restoreView();
                }
            });
        }


        final String language = AppUtils.getDefaultLanguage();
        // html file is depending on the language
        String filename = "introduction" + ".html";
        // English uses the plain name; any other language gets a suffix, e.g. "de" gives
        // "introduction_de.html". A missing translation falls back to "introduction.html".
        if (!language.equals("en"))
            filename = "introduction" + "_" + language + ".html";
        // check if file exists otherwise fall back to english
        if( !AppUtils.assetExists(filename))
            filename = "introduction.html";

        WebView webView = rootView.findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        // This encoding applies only when the HTML page does not declare its own charset.
        webSettings.setDefaultTextEncodingName("utf-8");
        // Load help page from assets
        webView.loadUrl("file:///android_asset/" + filename);

        // Start button terminates the help fragment
        Button start = rootView.findViewById(R.id.start_app);
        start.setOnClickListener(new HelpStartListener(this));
        // Set the version text
        TextView version = rootView.findViewById(R.id.help_version);
        version.setText( AppUtils.buildVersionText() );
        return rootView;
    }

    /**
     * Create the menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items added by the activity or an earlier fragment, so only the
        // help menu is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_help, menu);
    }

    /**
     * Called when IntroductionFragment is created
     * @param savedInstanceState Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreateView and HelpStartListener use activity without a null check, so it must be
        // assigned before either runs. The cast throws if the host is not a MainActivity.
        this.activity = (MainActivity) getActivity();
        this.activity.showIntroductionMode();
    }
}
