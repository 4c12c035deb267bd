/*
 * Preference click handler that asks the main activity to open the store page for the app package,
 * and returns true to mark the click handled.
 */
package app.details;

import androidx.preference.Preference;

public class OpenAppPageListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment settingsFragment;
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        this.settingsFragment.mainActivity.openPlayStore("ch.almetra.famtree.pro");
        return true;
    }

    public OpenAppPageListener(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }
}
