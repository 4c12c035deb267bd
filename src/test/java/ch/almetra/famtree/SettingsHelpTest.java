/*
 * Drives the settings and help screens through the user interface of an already started app. It
 * checks that each preference change reaches the persons list, the details rows, the person
 * editor, the history buttons and the started intents. It also checks that leaving these screens
 * by back or up restores the earlier fragment and the hidden toolbar views. Every step goes
 * through StartedApp helpers that drain the main looper, so assertions see the finished fragment
 * transactions.
 */
package ch.almetra.famtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.details.AppUtils;
import app.details.DetailsFragment;
import app.details.EditPersonFragment;
import app.details.GraphFragment;
import app.details.HelpFragment;
import app.details.PersonListFragment;
import app.details.SettingsFragment;

import ch.almetra.famtree.pro.R;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsHelpTest extends StartedApp {

    /**
     * Opens settings from the toolbar menu and returns the fragment then in the container, cast to
     * SettingsFragment.
     */
    private SettingsFragment settings() {
        menu(R.id.action_settings);
        return shown();
    }

    /**
     * Clicks every ImageButton among the toolbar's children, which the tests treat as the up
     * arrow; with none present it only drains the looper.
     */
    private void up() {
        for (int i = 0; i < activity.toolbar.getChildCount(); i++) {
            if (activity.toolbar.getChildAt(i) instanceof ImageButton) {
                activity.toolbar.getChildAt(i).performClick();
            }
        }
        idle();
    }

    /**
     * Sends the back press through the dispatcher so registered callbacks run as for a device back
     * gesture, then idles so the pop completes before assertions.
     */
    private void back() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    @Test
    public void settingsHideTabsAndReturnToPreviousScreen() {
        // Both exits from settings are checked from different tabs: back must return to the graph
        // and show the tabs again, and up must return to the details and show the person title
        // again.
        tab(R.id.line_graph);
        settings();
        assertEquals(View.GONE, activity.browsingTabs.getVisibility());
        assertEquals(View.GONE, activity.personTitle.getVisibility());
        back();
        assertTrue(shown() instanceof GraphFragment);
        assertEquals(View.VISIBLE, activity.browsingTabs.getVisibility());

        tab(R.id.line_details);
        settings();
        up();
        assertTrue(shown() instanceof DetailsFragment);
        assertEquals(View.VISIBLE, activity.personTitle.getVisibility());
    }

    @Test
    public void personSortingResortsListAndInitials() {
        ListPreference sorting = settings().findPreference("key_person_sorting");
        // Sorting by first name must change the summary, the list order, the initials and their
        // stored indexes.
        sorting.setValue(activity.getString(R.string.tag_FirstName));
        idle();
        assertEquals(activity.getString(R.string.label_firstname), sorting.getSummary().toString());
        back();
        PersonListFragment list = shown();
        assertEquals("Andrew Windsor *1960", ((app.details.Person) list.familyList.getAdapter().getItem(0)).displayName);
        assertEquals("A", activity.family.initials.get(0));
        assertEquals("W", activity.family.initials.get(activity.family.initials.size() - 1));
        // initialIndexes runs parallel to initials, so its last entry belongs to the last initial,
        // expected at list position 16.
        assertEquals(16, (int) activity.family.initialIndexes.get(activity.family.initials.size() - 1));
        // After a reload the first person stays the same, so the order is not only a re-sort of
        // the list in memory.
        activity.loadFamily(0, false);
        assertEquals("Andrew Windsor *1960", activity.family.persons.get(0).displayName);

        // Setting a birth name makes the birth-name sort visible: the display name becomes birth
        // name, first name, then the birth year.
        person("Anne").birthName = "Windsor";
        sorting = settings().findPreference("key_person_sorting");
        sorting.setValue(activity.getString(R.string.tag_BirthName));
        idle();
        assertEquals("Windsor Anne *1950", person("Anne").displayName);
        // With no family loaded, a sort change must still update the summary without touching any
        // persons.
        activity.family = null;
        sorting.setValue(activity.getString(R.string.tag_SurName));
        idle();
        assertEquals(activity.getString(R.string.label_surname), sorting.getSummary().toString());
    }

    @Test
    public void dateFormatChangesDetailsAndEditFieldOrder() {
        ListPreference format = settings().findPreference("key_date_format");
        // "DMY." selects day, month, year with dots, which the summary, the details date and the
        // editor's field order all follow.
        format.setValue("DMY.");
        idle();
        assertEquals("DD.MM.YYYY", format.getSummary().toString());
        back();
        activity.setCurrentPerson(person("Anne"), true);
        tab(R.id.line_details);
        DetailsFragment details = shown();
        boolean found = false;
        // All detail rows are searched, not a fixed position, because row order is not what this
        // test covers.
        for (int i = 0; i < details.listView.getAdapter().getCount(); i++) {
            found |= "15.08.1950".equals(((DetailsFragment.Row) details.listView.getAdapter().getItem(i)).name);
        }
        assertTrue(found);
        menu(R.id.action_edit_person);
        EditPersonFragment editor = shown();
        // In this order the first edit field holds the day and the third the year, with the dot
        // shown as the separator.
        assertEquals("15", ((TextView) editor.rootView.findViewById(R.id.edit_birthdate_1)).getText().toString());
        assertEquals("1950", ((TextView) editor.rootView.findViewById(R.id.edit_birthdate_3)).getText().toString());
        assertEquals(".", ((TextView) editor.rootView.findViewById(R.id.edit_birthdate_sep_1)).getText().toString());
    }

    @Test
    public void csvSeparatorSummaryShowsFirstCharacterOrComma() {
        EditTextPreference separator = settings().findPreference("key_csv_separator");
        // Only the first character becomes the summary, so "; " shows ";", and an empty text falls
        // back to a comma.
        separator.setText("; ");
        idle();
        assertEquals(";", separator.getSummary().toString());
        separator.setText("");
        idle();
        assertEquals(",", separator.getSummary().toString());
    }

    @Test
    public void historyPreferenceClearsHistory() {
        // Visiting a person first leaves an entry in history, so clearing it has something to
        // remove.
        activity.setCurrentPerson(person("Anne"), true);
        Preference history = settings().findPreference("key_history_size");
        // The click clears history, disables both navigation buttons and resets the count in the
        // summary to zero.
        history.performClick();
        assertEquals(0, activity.history.history.size());
        assertFalse(activity.previousButton.isEnabled());
        assertFalse(activity.nextButton.isEnabled());
        assertEquals(activity.getString(R.string.s_history_size) + " = 0", history.getSummary().toString());
    }

    @Test
    public void appPagesOpenStoreOrWebPage() {
        SettingsFragment settings = settings();
        settings.findPreference("key_app_page").performClick();
        // The app page preference starts a VIEW intent with a market: URI.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=ch.almetra.famtree.pro"), store.getData());

        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=ch.almetra.famtree.pro"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // A browser activity is registered for the web store address and activity checking is
        // turned on, so starting an intent nobody resolves would throw; the store preference must
        // therefore start the web address.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        settings.findPreference("key_app_store").performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void helpPagesLoadAssetsAndReturn() {
        // Help opens under a German default locale, restored in finally so later tests keep
        // English; the page loaded is still help.html.
        Locale.setDefault(Locale.GERMAN);
        try {
            menu(R.id.action_help);
        } finally {
            Locale.setDefault(Locale.ENGLISH);
        }
        HelpFragment help = shown();
        assertEquals("file:///android_asset/help.html",
                shadowOf((WebView) help.getView().findViewById(R.id.web_view)).getLastLoadedUrl());
        // The version label is the app name followed by the version text.
        assertEquals(AppUtils.getString2(R.string.app_name) + " 1.8-27",
                ((TextView) help.getView().findViewById(R.id.help_version)).getText().toString());
        // Help must return to the persons list by back, by the up arrow and by its own help back
        // menu item.
        back();
        assertTrue(shown() instanceof PersonListFragment);
        menu(R.id.action_help);
        up();
        assertTrue(shown() instanceof PersonListFragment);
        menu(R.id.action_help);
        menu(R.id.action_help_back);
        assertTrue(shown() instanceof PersonListFragment);
    }
}
