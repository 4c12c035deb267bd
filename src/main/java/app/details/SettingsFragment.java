package app.details;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceGroup;

import ch.almetra.famtree.MainActivity;
import ch.almetra.famtree.pro.R;

public class SettingsFragment extends a.o.f {
    public MainActivity mainActivity;
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_settings, menu);
    }

    /**
     * Keys other than the three handled below are ignored.
     */
    public final void applyPreference(String key) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this.mainActivity);
        PreferenceGroup screen = Z.i;
        if (key.equals("key_person_sorting")) {
            String format = preferences.getString("key_person_sorting", "Surname");
            ListPreference sortPref = (ListPreference) screen.c((CharSequence) "key_person_sorting");
            sortPref.a((CharSequence) sortPref.O());
        }
        else if (key.equals("key_date_format")) {
            String format = preferences.getString("key_date_format", "YMD-");
            ListPreference datePref = (ListPreference) screen.c((CharSequence) "key_date_format");
            CharSequence oldValue = datePref.O();
            datePref.d(datePref.Q().toString());
            datePref.a((CharSequence) oldValue);
            // The chosen format is applied to AppUtils after the list preference has been updated.
            // Unknown values get the first format's label there.
            AppUtils.setDateFormat(format);
        }
        else if (key.equals("key_csv_separator")) {
            // A missing or empty separator falls back to a comma, and only the first character is
            // kept, so "; " becomes ";".
            String separator = preferences.getString("key_csv_separator", ",");
            if (separator == null || separator.isEmpty())
                separator = ",";
            separator = separator.substring(0,1);
            EditTextPreference csvEdit = (EditTextPreference) screen.c((CharSequence) "key_csv_separator");
            if (csvEdit != null)
                csvEdit.a((CharSequence) separator);
        }
    }

    /**
     * Static entry point that forwards to applyPreference.
     */
    public static void notifyPreferenceChanged(SettingsFragment settingsFragment, String key) {
        settingsFragment.applyPreference(key);
    }

}
