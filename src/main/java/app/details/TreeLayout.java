/*
 * Computes box and line positions for the tree view. layoutNode walks depth first from a person
 * node, creating PersonNode and FamilyUnit objects and laying out children before centering their
 * unit over them. When a subtree would overlap earlier boxes on its level, shiftUnit moves it
 * right. Progress along each level is tracked in levelBottoms and maxBottom, which only grow. A
 * PersonNode keeps its position along the level in x and its level position in y, while a
 * FamilyUnit keeps them the other way round, as createUnit and connectUnit show.
 */
package app.details;

import android.graphics.RectF;

import ch.almetra.famtree.GraphView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out the boxes of a family tree of up to three levels, starting from a person node:
 * the partners of a person share the person's level, their children are placed one level below.
 * A family unit joins a person with a partner, and lines connect the unit with its children.
 */
public class TreeLayout {

    /**************** Node classes *****************/

    public static class FamilyUnit {
        /**
         * Level coordinate, level * rowHeight.
         */
        public float x;
        /**
         * Position along the level: 0 until laid out, then the children's center or a setTop
         * result, moved further by shiftUnit.
         */
        public float y;
        public Pair relation;
        public int level;
        /**
         * Partner placed before the unit along the level; spouse is the one placed after it. Which
         * of them is the laid-out person depends on that person's gender in layoutNode.
         */
        public PersonNode parent;
        public PersonNode spouse;
        public List<PersonNode> children;


        public FamilyUnit() {
            this.children = new ArrayList<>();
        }

        // edges around the center position
        public float getTop() {
            return this.y - GraphView.partnerGap / 2;
        }

        public float getBottom() {
            return this.y + GraphView.partnerGap / 2;
        }

        /**
         * Left and right span the level axis (x ± cardHalfHeight/2), while top and bottom span the
         * row (y ± partnerGap/2).
         */
        public float getLeft() {
            return this.x - GraphView.cardHalfHeight / 2;
        }

        public float getRight() {
            return this.x + GraphView.cardHalfHeight / 2;
        }

        /**
         * Midpoint of the first and last child in laying-out order; children at 100 and 300 give
         * 200, and no children give 0.
         */
        public float getChildrenCenter() {
            float centerChildren = 0;
            int count = this.children.size();
            if (count > 0) {
                PersonNode first = this.children.get(0);
                PersonNode last = this.children.get(count - 1);
                centerChildren = (first.x + last.x) / 2;
            }
            return centerChildren;
        }

        /**
         * With partnerGap 40, setTop(100) gives y 120.
         */
        public void setTop(float top) {
            this.y = top + GraphView.partnerGap / 2;
        }

        public String toString() {
            StringBuilder str = new StringBuilder();
            str.append(getTop()).append(" ")
                    .append(getLeft()).append(" ")
                    .append(getBottom()).append(" ")
                    .append(getRight());
            return new String(str);
        }
    }


    public static class PersonNode {
        public float x;
        public float y;
        public float width;
        public Person person;
        public FamilyUnit unit;    // family this node is a child of
        public List<FamilyUnit> outgoing;
        public boolean isSecondary;
        public int level;
        public String name;
        public String date;
        public int color;
        /**
         * Set in layoutNode for persons with several families: true for every spouse except the
         * last in the F/X branch, and for every spouse except the first in the other branch.
         */
        public boolean first;


        public PersonNode() {
            this.first = false;
            this.outgoing = new ArrayList<>();
        }

        // edges around the center position
        public float getTop() {
            return this.y - GraphView.boxSize / 2;
        }

        public float getBottom() {
            return this.y + GraphView.boxSize / 2;
        }

        public float getLeft() {
            return this.x - this.width / 2;
        }

        public float getRight() {
            return this.x + this.width / 2;
        }

        /**
         * With width 80, setLeft(10) gives x 50.
         */
        public void setLeft(float left) {
            this.x = left + this.width / 2;
        }

        public void setRight(float right) {
            this.x = right - this.width / 2;
        }

        public String toString() {
            StringBuilder str = new StringBuilder();
            str.append(getLeft()).append(" ")
                    .append(getTop()).append(" ")
                    .append(getRight()).append(" ")
                    .append(getBottom());
            return new String(str);
        }
    }

    public static class LineSegment {
        public float startX;
        public float startY;
        public float endX;
        public float endY;
    }


    /**************** TreeLayout class fields *****************/

    public static float UNSET = -Float.MAX_VALUE;
    public List<FamilyUnit> units;
    public List<PersonNode> nodes;
    public List<LineSegment> lines;
    public Person root;
    public PersonNode rootNode;
    public GraphView view;
    public final float[] levelBottoms = new float[3];   // furthest position reached on each level, for row filling
    public float maxBottom;
    public RectF bounds;



    public TreeLayout(GraphView view) {
        this.view = view;
        this.nodes = new ArrayList<>();
        this.units = new ArrayList<>();
        this.lines = new ArrayList<>();

        for (int i = 0; i <= 2; ++i) {
            this.levelBottoms[i] = UNSET;
        }
        this.maxBottom = UNSET;
    }



    /**************** Layout functions *****************/

    public final void addLine(float startX, float startY, float endX, float endY) {
        LineSegment line = new LineSegment();
        line.startX = startX;
        line.startY = startY;
        line.endX = endX;
        line.endY = endY;
        this.lines.add(line);
    }


    /**
     * Only ever raises the per-level and overall maxima, so moving nodes right never lowers them.
     */
    public final void updateLevelBottom(int level, float bottom) {
        if (bottom > this.levelBottoms[level])
            this.levelBottoms[level] = bottom;
        if (bottom > this.maxBottom)
            this.maxBottom = bottom;
    }


    /**
     * A level that ended at maxBottom 500 starts its node at 500 + rowGap, and one that ended at
     * 300 starts at 500. Before anything is placed the node starts at 0, because
     * levelBottoms[level] is UNSET, not 0.
     */
    public final void placeNode(PersonNode node) {
        float place = (this.maxBottom == UNSET) ? 0 : this.maxBottom;
        if (this.levelBottoms[node.level] == place)
            place += GraphView.rowGap;
        node.setLeft(place);
    }


    /**
     * Returns once the node, its partners, their units and all descendants up to level 2 have
     * positions. Children come first so their unit can be centered over them, and partners are
     * then placed relative to the unit.
     */
    public final void layoutNode(PersonNode node) {
        int level = node.level;
        Person oldPerson = node.person;
        int oldFamiliesCount = oldPerson.families.size();

        // leaf: deepest level or no families to expand
        if ((level >= 2) || (oldFamiliesCount == 0)) {
            // determine x position
            placeNode(node);
            updateLevelBottom(level, node.getRight());
            return;
        }

        char gender = oldPerson.gender;
        // For F and X the laid-out person is each unit's parent, placed before the first unit, and
        // each partner follows its own unit. Otherwise every partner is a parent placed before its
        // unit, and the person comes after the last unit as spouse of all of them.
        if (gender == 'F' || gender == 'X') {
            // node comes first, each partner follows its family unit
            oldPerson = node.person;
            List<Pair> families = oldPerson.families;
            oldFamiliesCount = families.size();

            for (int i = 0; i < oldFamiliesCount; ++i) {
                Pair family = families.get(i);
                PersonNode spouse = createNode(family.spouseOf(oldPerson), level, false);
                spouse.first = (oldFamiliesCount > 1) && (i < oldFamiliesCount-1);
                FamilyUnit unit = createUnit(family, level);
                node.outgoing.add(unit);
                unit.parent = node;
                unit.spouse = spouse;

                List<Person> children = family.children;
                int cSize = children.size();

                if (cSize == 0) {
                    // no children
                    float start;
                    // Without children the first family starts right after the node; later ones
                    // start a rowGap past everything placed so far.
                    if (i == 0) {
                        placeNode(node);
                        start = node.getRight() + GraphView.gap;
                    } else {
                        start = this.maxBottom + GraphView.rowGap;
                    }
                    unit.setTop(start);
                    spouse.setLeft(unit.getBottom() + GraphView.gap);
                } else {
                    // recursively layout the children
                    for (int j = 0; j < cSize; ++j) {
                        PersonNode child = createNode(children.get(j), level + 1, true);
                        unit.children.add(child);
                        child.unit = unit;
                        layoutNode(child);
                    }
                    // center parents over children
                    unit.y = unit.getChildrenCenter();
                    spouse.setLeft(unit.getBottom() + GraphView.gap);

                    // on first spouse: also adjust node position and shift right if needed
                    if (i == 0) {
                        node.setRight(unit.getTop() - GraphView.gap);
                        // Only the first family checks this: if the node's left edge is less than
                        // rowGap past levelBottoms[level], the whole unit subtree moves right.
                        // levelBottoms 400, rowGap 30 and node left 380 give push 50.
                        float push = this.levelBottoms[level] + GraphView.rowGap - node.getLeft();
                        if (push > 0) {
                            shiftUnit(unit, push, true, true);
                        }
                    }
                }

                updateLevelBottom(level, spouse.getRight());
            }
        } else {
            // each partner comes before its family unit, node follows the last one
            oldPerson = node.person;
            List<Pair> families = oldPerson.families;
            oldFamiliesCount = families.size();

            for (int i = 0; i < oldFamiliesCount; ++i) {
                Pair family = families.get(i);
                PersonNode spouse = createNode(family.spouseOf(oldPerson), level, false);
                spouse.first = (oldFamiliesCount > 1) && (i > 0);
                FamilyUnit unit = createUnit(family, level);
                node.outgoing.add(unit);
                unit.parent = spouse;
                unit.spouse = node;

                List<Person> children = family.children;
                int cSize = children.size();

                if (cSize == 0) {
                    // no children
                    placeNode(spouse);
                    unit.setTop(spouse.getRight() + GraphView.gap);
                } else {
                    // recursively layout the children
                    for (int j = 0; j < cSize; ++j) {
                        PersonNode child = createNode(children.get(j), level + 1, true);
                        unit.children.add(child);
                        child.unit = unit;
                        layoutNode(child);
                    }
                    // center parents over children
                    unit.y = unit.getChildrenCenter();

                    // adjust spouse position and shift right if needed
                    spouse.setRight(unit.getTop() - GraphView.gap);
                    // The same check runs for the partner placed before this unit; the node, this
                    // unit's spouse, is not moved, since it is positioned after the loop.
                    float push = this.levelBottoms[level] + GraphView.rowGap - spouse.getLeft();
                    if (push > 0) {
                        shiftUnit(unit, push, true, false);
                    }
                }
                updateLevelBottom(level, unit.getBottom());
            }
            // levelBottoms[level] already includes the last unit's bottom, so the node lands a gap
            // after it.
            node.setLeft(this.levelBottoms[level] + GraphView.gap);
            updateLevelBottom(level, node.getRight());
        }
    }

    public final FamilyUnit createUnit(Pair relation, int level) {
        FamilyUnit unit = new FamilyUnit();
        this.units.add(unit);
        unit.relation = relation;
        unit.level = level;
        // Level 1 gives rowHeight.
        unit.x = level * GraphView.rowHeight;
        unit.y = 0;
        return unit;
    }

    /**
     * isChild marks nodes reached as children rather than as partners; the node joins nodes in
     * creation order.
     */
    public final PersonNode createNode(Person person, int level, boolean isChild) {
        PersonNode node = new PersonNode();
        this.nodes.add(node);
        node.level = level;
        node.person = person;
        node.isSecondary = isChild;
        node.name = person.appendNames().toString();
        node.date = person.appendDates().toString();
        node.color = AppUtils.sexColor(person.gender);
        node.y = level * GraphView.rowHeight;
        node.width = view.measureCardWidth(node.name, node.date);
        return node;
    }

    // method recursive on children
    public final void shiftUnit(FamilyUnit unit, float width, boolean shiftParent, boolean shiftSpouse) {
        // shift children
        List<PersonNode> children = unit.children;
        // Children with families move through their own units rather than directly, and the flags
        // make each node move once. An F/X child is parent of all its units, so only the first
        // unit moves it, while each unit moves its own spouse. For other children each unit moves
        // its own parent, and only the last moves the child, who is spouse of all of them.
        if (children.size() > 0) {
            for (PersonNode child : children) {
                int sz = child.outgoing.size();
                if (sz > 0) {
                    char gender = child.person.gender;
                    if (gender == 'F' || gender == 'X') {
                        for (int i = 0; i < sz; ++i) {
                            shiftUnit(child.outgoing.get(i), width, i == 0, true);
                        }
                    } else {
                        for (int i = 0; i < sz; ++i) {
                            shiftUnit(child.outgoing.get(i), width, true, i == sz-1);
                        }
                    }
                } else {
                    child.x += width;
                    updateLevelBottom(child.level, child.getRight());
                }
            }
        }

        if (shiftParent) {
            unit.parent.x += width;
        }
        unit.y += width;
        updateLevelBottom(unit.level, unit.getBottom());

        if (shiftSpouse) {
            PersonNode spouse = unit.spouse;
            spouse.x += width;
            updateLevelBottom(spouse.level, spouse.getRight());
        }
    }


    public final void connectUnit(FamilyUnit unit, PersonNode child) {
        // line from parent to spouse
        PersonNode parent = unit.parent;
        PersonNode spouse = unit.spouse;
        // Endpoints use a node's (x, y), but a unit's (y, x).
        addLine(parent.x, parent.y, spouse.x, spouse.y);

        // vertical lines from the unit and from the child to the row halfway between them
        float childTop = (unit.x + child.y) / 2;
        addLine(unit.y, unit.x, unit.y, childTop);
        addLine(child.x, child.y, child.x, childTop);

        // horizontal line along that row
        addLine(unit.y, childTop, child.x, childTop);
    }
}
