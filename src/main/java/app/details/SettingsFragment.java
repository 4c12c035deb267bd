/*
 * Settings screen built from the preferences XML. onCreate ties the fragment to the main activity:
 * settings mode, its own menu, a back-press handler, an up arrow, a toolbar navigation listener,
 * and a shared-preference listener that onDestroy unregisters. onCreatePreferences attaches click
 * handlers for the history size and the two store links. applyPreference refreshes the summary of
 * a changed preference and, for the date format, passes the new format on to AppUtils.
 */
package app.details;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.app.ActionBar;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import ch.almetra.famtree.MainActivity;
import ch.almetra.famtree.pro.R;

public class SettingsFragment extends PreferenceFragmentCompat {
    public MainActivity mainActivity;
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity is cast directly, so this fragment can be hosted only by MainActivity; any
        // other host throws ClassCastException.
        mainActivity = (MainActivity) getActivity();
        mainActivity.showSettingsMode();
        setHasOptionsMenu(true);

        // the listener is kept in a field: SharedPreferences holds its listeners weakly
        preferenceListener = new PreferencesChangeListener(this);
        // AppUtils.preferences must be set before this fragment is created. onDestroy removes this
        // same listener object.
        AppUtils.preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
        // The callback is bound to this fragment's lifecycle, so the dispatcher removes it when
        // the fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new BackPressedHandler(this, true));

        // insert back button
        ActionBar actionBar = mainActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        if (mainActivity.toolbar != null) {
            mainActivity.toolbar.setNavigationOnClickListener(new SaveClickListener(this));
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        // findPreference returns null when a key is missing from the XML, so these three keys must
        // exist there or setting the listener throws.
        Preference historyPref = findPreference("key_history_size");
        historyPref.setOnPreferenceClickListener(new HistorySizeListener(this, historyPref));
        findPreference("key_app_page").setOnPreferenceClickListener(new OpenAppPageListener(this));
        findPreference("key_app_store").setOnPreferenceClickListener(new OpenAppStoreListener(this));
    }

    @Override
    public void onDestroy() {
        AppUtils.preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes the activity's menu items, so only the menu_settings entries are
        // shown.
        menu.clear();
        inflater.inflate(R.menu.menu_settings, menu);
    }

    /**
     * Takes the key that changed; any other key is ignored.
     */
    public final void applyPreference(String key) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this.mainActivity);
        PreferenceGroup screen = getPreferenceScreen();
        if (key.equals("key_person_sorting")) {
            ListPreference sortPref = screen.findPreference("key_person_sorting");
            sortPref.setSummary(sortPref.getEntry());
        }
        else if (key.equals("key_date_format")) {
            String format = preferences.getString("key_date_format", "YMD-");
            ListPreference datePref = screen.findPreference("key_date_format");
            // The entry label is read before setValue and becomes the summary. setValue writes the
            // current value back unchanged.
            CharSequence oldValue = datePref.getEntry();
            datePref.setValue(datePref.getValue().toString());
            datePref.setSummary(oldValue);
            // setDateFormat maps a value missing from date_values to that array's first entry.
            AppUtils.setDateFormat(format);
        }
        else if (key.equals("key_csv_separator")) {
            String separator = preferences.getString("key_csv_separator", ",");
            // A missing or empty separator falls back to a comma, and only the first character is
            // kept, so "; " becomes ";".
            if (separator == null || separator.isEmpty())
                separator = ",";
            separator = separator.substring(0,1);
            EditTextPreference csvEdit = screen.findPreference("key_csv_separator");
            // The summary is updated only if the preference is found on this screen.
            if (csvEdit != null)
                csvEdit.setSummary(separator);
        }
    }

    /**
     * Static entry point that forwards the key to applyPreference on the given fragment.
     */
    public static void notifyPreferenceChanged(SettingsFragment settingsFragment, String key) {
        settingsFragment.applyPreference(key);
    }

}
