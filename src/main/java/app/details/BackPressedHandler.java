/*
 * While enabled, handles the back key on the settings screen by asking the main activity to
 * restore its view.
 */
package app.details;

import androidx.activity.OnBackPressedCallback;

public class BackPressedHandler extends OnBackPressedCallback {
    public final SettingsFragment owner;
    public BackPressedHandler(SettingsFragment owner, boolean enabled) {
        super(enabled);
        this.owner = owner;
    }

    @Override
    public void handleOnBackPressed() {
        owner.mainActivity.restoreView();
    }
}
