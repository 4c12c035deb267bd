package app.details;

import android.view.View;

/**
 * Click listener for the start button of the help page
 */
public class HelpStartListener implements View.OnClickListener {

    public final IntroductionFragment fragment;

    public HelpStartListener(IntroductionFragment introductionFragment) {
        this.fragment = introductionFragment;
    }

    /**
     * Terminate the help window
     * @param v View of user interface which handled the click event
     */
    @Override
    public void onClick(View v) {
        // This is the same exit as the toolbar navigation button. activity must already have been
        // set by the fragment.
        this.fragment.activity.restoreView();
    }
}
