/*
 * On click, leaves the settings screen by asking the main activity to restore its view.
 */
package app.details;

import android.view.View;

public class SaveClickListener implements View.OnClickListener {
    public final SettingsFragment owner;

    public SaveClickListener(SettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.mainActivity.restoreView();
    }
}
