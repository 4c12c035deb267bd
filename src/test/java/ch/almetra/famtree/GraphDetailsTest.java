/*
 * Robolectric tests for the family graph page and the details page, using the royal family that is
 * loaded at start and, in places, a demo family opened mid-test. Graph tests fix the card sizes,
 * open the graph page and draw once into an offscreen bitmap. They then either read the built
 * TreeLayout or send built touch events and check the static Viewport scale and offsets. Detail
 * tests turn each list row into one string, so a whole page can be checked with one list
 * comparison.
 */
package ch.almetra.famtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import app.details.AppUtils;
import app.details.DetailsFragment;
import app.details.GraphFragment;
import app.details.TreeLayout;

import ch.almetra.famtree.pro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GraphDetailsTest extends StartedApp {

    /**
     * Card sizes as GraphView.initDimensions gives them for a 20 px text line: Robolectric's default
     * graphics, the one that runs on every machine, measures no font height.
     */
    @Before
    public void cardSizes() {
        // GraphView keeps these as static fields, so they are set again before each test and every
        // test gets the same layout coordinates.
        GraphView.textPadding = 6;
        GraphView.boxSize = 52;
        GraphView.halfBoxSize = 26;
        GraphView.cardHalfHeight = 26;
        GraphView.partnerGap = 58.4f;
        GraphView.gap = 11.7f;
        GraphView.rowGap = 35f;
        GraphView.rowHeight = 78;
    }

    /**
     * Makes the person current, opens the graph page and draws once into an 800 by 600 bitmap, so
     * the caller gets a view that has been through a draw pass.
     */
    private GraphView showGraph(String firstName) {
        activity.setCurrentPerson(person(firstName), true);
        tab(R.id.line_graph);
        GraphView view = ((GraphFragment) shown()).graphView;
        view.draw(new Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)));
        return view;
    }

    /**
     * The coordinates are floats compared with ==, so only a line end placed exactly on the node's
     * own point counts, and an empty line list gives false.
     */
    private static boolean hasLineTo(TreeLayout layout, TreeLayout.PersonNode node) {
        for (TreeLayout.LineSegment line : layout.lines) {
            if ((line.startX == node.x && line.startY == node.y) || (line.endX == node.x && line.endY == node.y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends one MotionEvent with a pointer for each x, y pair, using the pair index as the pointer
     * id; for example touch(view, ACTION_MOVE, 100, 100, 300, 100) sends id 0 at (100, 100) and id
     * 1 at (300, 100).
     */
    private void touch(GraphView view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private List<String> detailRows() {
        ListView list = ((DetailsFragment) shown()).listView;
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            DetailsFragment.Row r = (DetailsFragment.Row) list.getAdapter().getItem(i);
            // A row with a non-empty title becomes "# title", row type 1 keeps only the prefix and
            // row type 2 only the name. Any other row becomes prefix|name|first name|value|text,
            // so "||Charles III|main person|" has an empty prefix and name, the person Charles
            // III, the value "main person" and an empty text.
            rows.add(!r.title.isEmpty() ? "# " + r.title : r.rowType == 1 ? r.prefix : r.rowType == 2 ? r.name
                    : r.prefix + "|" + r.name + "|" + (r.person == null ? "" : r.person.firstName) + "|" + r.value + "|" + r.text);
        }
        return rows;
    }

    @Test
    public void graphHoldsParentsPartnersChildrenAndGrandchildren() {
        GraphView view = showGraph("Elizabeth II");
        TreeLayout layout = view.layout;
        // A TreeSet of "level name" strings makes the check ignore node order; parents are at -1,
        // Elizabeth II, her partner and her sister at 0, the children and their partners at 1, and
        // the grandchildren at 2.
        Set<String> nodes = new TreeSet<>();
        for (TreeLayout.PersonNode node : layout.nodes) {
            nodes.add(node.level + " " + node.person.firstName);
        }
        assertEquals(new TreeSet<>(Arrays.asList("-1 George VI", "-1 Elizabeth", "0 Elizabeth II", "0 Philip",
                "0 Margaret", "1 Charles III", "1 Anne", "1 Andrew", "1 Edward", "1 Diana", "1 Camilla",
                "2 William", "2 Harry")), nodes);
        // Each unit must join two different people, and each of its children must have a line that
        // starts or ends at the child's point.
        for (TreeLayout.FamilyUnit unit : layout.units) {
            assertNotEquals(unit.parent.person, unit.spouse.person);
            for (TreeLayout.PersonNode child : unit.children) {
                assertTrue(child.name, hasLineTo(layout, child));
            }
        }
        assertEquals(ContextCompat.getColor(activity, R.color.graph_background), view.backgroundColor);

        // In the demo family a tap on the title switches Mia to her adoptive parents, which gives
        // the adoptive background colour and Claudia as the first unit's spouse.
        openDemoFamily();
        activity.setCurrentPerson(person("Mia"), true);
        tab(R.id.line_graph);
        click(R.id.current_person);
        view = ((GraphFragment) shown()).graphView;
        assertEquals(ContextCompat.getColor(activity, R.color.graph_background_adoptive), view.backgroundColor);
        assertSame(person("Claudia"), view.layout.units.get(0).spouse.person);
        view.draw(new Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void touchSelectsCardDragsAndPinches() {
        GraphView view = showGraph("Elizabeth II");
        TreeLayout.PersonNode charles = null;
        for (TreeLayout.PersonNode node : view.layout.nodes) {
            if (node.person.firstName.equals("Charles III")) charles = node;
        }
        // Layout coordinates reach the screen as value * scale + offset, so this is where
        // Charles's node is drawn.
        float x = charles.x * GraphView.Viewport.scale + GraphView.Viewport.offsetX;
        float y = charles.y * GraphView.Viewport.scale + GraphView.Viewport.offsetY;
        // A press and a release 2 px apart still count as a tap; the tap makes Charles current and
        // the root of the graph.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x + 2, y + 2);
        assertSame(person("Charles III"), activity.currentPerson);
        assertSame(person("Charles III"), view.layout.root);

        view.draw(new Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)));
        float offsetX = GraphView.Viewport.offsetX;
        float offsetY = GraphView.Viewport.offsetY;
        // A 3 by 2 px move from (5, 5) leaves offsetX unchanged and the current person as it was.
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_MOVE, 8, 7);
        touch(view, MotionEvent.ACTION_UP, 8, 7);
        assertEquals(offsetX, GraphView.Viewport.offsetX, 0f);
        assertSame(person("Charles III"), activity.currentPerson);

        // A drag from (100, 100) to (150, 120) moves the offsets by the finger's travel, 50 and
        // 20.
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 150, 120);
        touch(view, MotionEvent.ACTION_UP, 150, 120);
        assertEquals(offsetX + 50, GraphView.Viewport.offsetX, 0.01f);
        assertEquals(offsetY + 20, GraphView.Viewport.offsetY, 0.01f);

        float scale = GraphView.Viewport.scale;
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        // The second finger starts 100 px from the first and ends 200 px from it, so the ratio 200
        // / 100 doubles the scale.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
        touch(view, MotionEvent.ACTION_MOVE, 100, 100, 300, 100);
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 300, 100);
        assertEquals(scale * 2, GraphView.Viewport.scale, 0.001f);

        // a pinch that goes back within the threshold, then the first finger is lifted
        offsetX = GraphView.Viewport.offsetX;
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
        touch(view, MotionEvent.ACTION_MOVE, 100, 100, 300, 100);
        // The ratio falls back to 105 / 100, so after pointer 0 is lifted zooming is off and the
        // scale is 1.05 times the doubled value.
        touch(view, MotionEvent.ACTION_MOVE, 100, 100, 205, 100);
        touch(view, MotionEvent.ACTION_POINTER_UP, 100, 100, 205, 100);
        assertFalse(view.zooming);
        assertEquals(scale * 2 * 1.05f, GraphView.Viewport.scale, 0.001f);
        // The move and release of the finger that stays down neither pan nor select anyone.
        touch(view, MotionEvent.ACTION_MOVE, 207, 101);
        touch(view, MotionEvent.ACTION_UP, 207, 101);
        assertEquals(offsetX, GraphView.Viewport.offsetX, 0f);
        assertSame(person("Charles III"), activity.currentPerson);
        // Viewport is static and shared by later tests, so the scale is put back.
        GraphView.Viewport.scale = scale;
    }

    @Test
    public void detailsListRelativesAndOpenTappedPerson() {
        AppUtils.setDateFormat("DMY.");
        activity.setCurrentPerson(person("Charles III"), true);
        tab(R.id.line_details);
        // The page holds the person's own fields, then the descendants, then the parents and
        // siblings, then the mother's parents.
        assertEquals(Arrays.asList("# Current person", "ID 6", "First name", "Charles III", "Surname", "Windsor",
                "Gender", "male", "Parents ID 2", "Birth date", "14.11.1948", "Birth place", "London",
                "Occupation", "King",
                "# Descendants", "||Charles III|main person|",
                "\u26AE\uFE0E||Diana|wife|\u26AE\uFE0E3", " |||Divorced 1996|",
                "\u25B8||William|son|", " |\u26AD\uFE0E|Catherine|daughter-in-law|\u26AD\uFE0E5",
                " |\u25B8|George|grandson|", " |\u25B8|Charlotte|granddaughter|", " |\u25B8|Louis|grandson|",
                "\u25B8||Harry|son|", "\u26AD\uFE0E||Camilla|wife|\u26AD\uFE0E4",
                "# Parents and siblings", "||Elizabeth II|mother|", "\u26AD\uFE0E||Philip|father|\u26AD\uFE0E2",
                "\u25B8||Charles III|main person|", "\u25B8||Anne|sister|", "\u25B8||Andrew|brother|",
                "\u25B8||Edward|brother|",
                "# Mother's parents", "||Elizabeth|grandmother|", "\u26AD\uFE0E||George VI|grandfather|\u26AD\uFE0E1",
                "\u25B8||Elizabeth II|mother|", "\u25B8||Margaret|aunt|"), detailRows());

        ListView list = ((DetailsFragment) shown()).listView;
        // The header row at position 0 keeps Charles current. Diana's row is found by its text
        // rather than by a fixed position; tapping it makes her current and refills the list with
        // her ID 10.
        list.performItemClick(null, 0, 0);
        assertSame(person("Charles III"), activity.currentPerson);
        int diana = detailRows().indexOf("\u26AE\uFE0E||Diana|wife|\u26AE\uFE0E3");
        list.performItemClick(null, diana, diana);
        assertSame(person("Diana"), activity.currentPerson);
        assertEquals("ID 10", detailRows().get(1));
    }

    @Test
    public void graphAndDetailsFollowHistory() {
        activity.setCurrentPerson(person("Anne"), true);
        showGraph("Harry");
        // Going back on the graph page rebuilds the graph around Anne. On the details page, next
        // and previous then move between Harry (ID 12) and Anne (ID 7).
        click(R.id.previous_person);
        assertSame(person("Anne"), ((GraphFragment) shown()).graphView.layout.root);
        tab(R.id.line_details);
        click(R.id.next_person);
        assertEquals("ID 12", detailRows().get(1));
        click(R.id.previous_person);
        assertEquals("ID 7", detailRows().get(1));
    }
}
