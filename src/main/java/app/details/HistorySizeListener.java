/*
 * A click on the history size preference clears the main activity's navigation history and
 * refreshes its navigation buttons and this preference's summary.
 */
package app.details;

import androidx.preference.Preference;

import ch.almetra.famtree.pro.R;

public class HistorySizeListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment settingsFragment;
    public final Preference historyPref;

    @Override
    public boolean onPreferenceClick(Preference preference) {
        this.settingsFragment.mainActivity.history.reset();
        this.settingsFragment.mainActivity.updateNavigationButtons();
        // The size is read after reset, so the summary shows what the history holds once it is
        // cleared. Returning true marks the click as handled.
        String title = AppUtils.getString2(R.string.s_history_size)
            + " = " + this.settingsFragment.mainActivity.history.history.size();
        this.historyPref.setSummary(title);
        return true;
    }

    public HistorySizeListener(SettingsFragment settingsFragment, Preference preference) {
        this.settingsFragment = settingsFragment;
        this.historyPref = preference;
    }
}
