/*
 * Checks the first and a later start of MainActivity. On the first start the Person table fills
 * with 17 rows and the introduction page is shown. Its Start button then opens a persons list of
 * the same size. A second activity, built after the first is destroyed, shows the persons list
 * with the same 17 persons read back from the database.
 */
package ch.almetra.famtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import app.details.FamilyDbHelper;
import app.details.IntroductionFragment;
import app.details.PersonListFragment;

import ch.almetra.famtree.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void freshDatabase() {
        // Clears the shared helper instance so no helper state from an earlier test carries over.
        FamilyDbHelper.instance = null;
    }

    @Test
    public void firstStartLoadsRoyalsAndIntroductionLaterStartLoadsDatabase() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Drains the main looper so work posted during setup has finished before counting rows.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(17, DatabaseUtils.queryNumEntries(
                FamilyDbHelper.getInstance(activity).getReadableDatabase(), "Person"));
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof IntroductionFragment);
        assertEquals("file:///android_asset/introduction.html",
                shadowOf((WebView) shown.getView().findViewById(R.id.web_view)).getLastLoadedUrl());

        shown.getView().findViewById(R.id.start_app).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PersonListFragment list = (PersonListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        assertEquals(17, list.familyList.getAdapter().getCount());
        // Taking the first activity through pause, stop and destroy makes the next build behave
        // like a new launch over the stored data.
        controller.pause().stop().destroy();

        // The helper instance is not reset here, so the later activity sees the rows written by
        // the first start and opens straight on the persons list.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        list = (PersonListFragment) later.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(17, list.familyList.getAdapter().getCount());
        assertEquals(17, later.family.persons.size());
    }
}
