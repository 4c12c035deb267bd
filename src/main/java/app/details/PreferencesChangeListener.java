/*
 * Reacts to changed settings by telling the settings screen which key changed. Only the person
 * sorting, date format and CSV separator keys are handled; any other key is ignored.
 */
package app.details;

import android.content.SharedPreferences;

import ch.almetra.famtree.pro.R;

public class PreferencesChangeListener
                implements SharedPreferences.OnSharedPreferenceChangeListener {

    public final SettingsFragment owner;

    public PreferencesChangeListener(SettingsFragment owner) {
        this.owner = owner;
    }

    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A change to the sorting tag also updates the loaded family's tag, falling back to
        // SurName, and rebuilds the initial index.
        if (key.equals("key_person_sorting")) {
            SettingsFragment.notifyPreferenceChanged(owner, "key_person_sorting");
            // With no family loaded, the notice has already been sent, but there is no tag to
            // update and no index to rebuild.
            if (owner.mainActivity.family == null) return;
            owner.mainActivity.family.surnameTag =
                    AppUtils.preferences.getString("key_person_sorting", AppUtils.getString2(R.string.tag_SurName));
            owner.mainActivity.family.buildInitialIndex();
        } else if (key.equals("key_date_format")
                || key.equals("key_csv_separator")) {
            // Both keys only notify the settings screen; no family data depends on them here.
            SettingsFragment.notifyPreferenceChanged(owner, key);
        }
    }
}
