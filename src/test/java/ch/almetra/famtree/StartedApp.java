/*
 * Before each test, resets the database helper, builds MainActivity and presses the introduction's
 * Start button, leaving the persons list in the fragment container. Helpers then act as a user
 * would, through menu items, view clicks, tabs and dialog buttons. Each helper that acts drains
 * the main looper before returning, so fragment transactions and posted work have finished when
 * the subclass asserts.
 */
package ch.almetra.famtree;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.details.FamilyDbHelper;
import app.details.Person;

import ch.almetra.famtree.pro.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a user does on the first start: the royal family loads, and the
 * introduction's Start button opens the persons list.
 */
public abstract class StartedApp {
    /**
     * Shared with subclasses, which reach views and state through activity.
     */
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    @Before
    public void startApp() {
        // Resetting the helper instance makes every test start as a first start.
        FamilyDbHelper.instance = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        // The introduction fragment exists only after the idle above, so the Start button is
        // looked up from it at this point.
        shown().getView().findViewById(R.id.start_app).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    public <T extends Fragment> T shown() {
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Chooses an entry of the toolbar's menu. */
    public void menu(int itemId) {
        activity.menu.performIdentifierAction(itemId, 0);
        idle();
    }

    public void click(int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    /** Taps the persons, graph or details tab, found by its marker line. */
    public void tab(int lineId) {
        ((View) activity.findViewById(lineId).getParent()).performClick();
        idle();
    }

    public void openDemoFamily() {
        activity.openBundledFamily("DemoFam.xml");
        idle();
    }

    /**
     * Returns the first person whose first name matches, failing the test with the name when none
     * does; a null family throws NullPointerException.
     */
    public Person person(String firstName) {
        for (Person person : activity.family.persons) {
            if (person.firstName.equals(firstName)) {
                return person;
            }
        }
        throw new AssertionError("no person " + firstName);
    }

    /**
     * Returns the dialog Robolectric last recorded as shown, cast to AlertDialog.
     */
    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * button is a DialogInterface button constant such as BUTTON_POSITIVE.
     */
    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }
}
