/*
 * Draws a family tree card view around the activity's current person and turns touches into
 * panning, pinch zooming and taps that select another person. buildLayout asks a TreeLayout for
 * nodes and family units, adds connection lines and records overall bounds, and onDraw paints
 * background, lines, person cards and pair icons in that order. Pan and zoom live in the static
 * Viewport, so every instance shares them. Drags and pinches are shown live through dragX, dragY
 * and pinchScale and are folded into the Viewport only when a finger lifts. initDimensions must
 * run before a view is constructed, because the constructor reads its static sizes.
 */
package ch.almetra.famtree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.details.AppUtils;
import app.details.FamilyData;
import app.details.Pair;
import app.details.Person;
import app.details.TreeLayout;

import ch.almetra.famtree.pro.R;

import java.util.List;

/**
 * Draws the family tree around the current person and handles panning, zooming and selection.
 */
public class GraphView extends View {
    /** Current pan offset and zoom factor of the tree. */
    public static class Viewport {
        /**
         * The offsets are in screen pixels and applied before the scale, so tree point t lands on
         * screen at offset + t * scale.
         */
        public static float scale = 1.0f;
        public static float offsetX;
        public static float offsetY;
    }

    /**
     * Each draw resets fillPaint's colour before it fills, since the same paint serves background,
     * cover rectangles and card fills.
     */
    public final Paint fillPaint = new Paint();
    public final Paint strokePaint = new Paint();
    public final Paint highlightPaint = new Paint();
    public final Paint textPaint = new Paint();
    public final Paint italicTextPaint = new Paint();

    /**
     * This scratch rectangle is shared by onDraw and tap hit tests, so it holds only what the last
     * set call put into it.
     */
    public final RectF tempRect = new RectF();

    public static float boxSize;

    public TreeLayout layout;
    public Canvas canvas;

    public int backgroundColor;
    /**
     * buildLayout sets this, and the next onDraw clears it after moving the root node to the view
     * centre.
     */
    public boolean needsRecenter;

    /**
     * Slot 0 holds the first finger's id from ACTION_DOWN and slot 1 holds the other finger once a
     * second one goes down.
     */
    public final int[] pointerIds = { -1, -1 };
    /**
     * Finger offset from touchDownX/touchDownY in screen pixels, drawn live while dragging is
     * true.
     */
    public float dragX;
    public float dragY;
    public float touchDownX;
    public float touchDownY;
    /**
     * True once the finger has moved at least 5 pixels, which also means a lift is not a tap.
     */
    public boolean dragging = false;

    public boolean zooming = false;

    public float pinchStartDistance;
    /**
     * Ratio of current to starting finger distance, drawn live while zooming is true.
     */
    public float pinchScale;

    /**
     * Must be assigned before buildLayout, onDraw or any touch runs, because each reads the
     * current person through it.
     */
    public MainActivity activity;

    /**
     * Rebuilds the whole layout from scratch for the current person, at level 0 for that
     * generation, -1 for parents and -2 for grandparents.
     */
    public void buildLayout() {
        FamilyData family = activity.family;
        layout = new TreeLayout(this);
        Person currentPerson = activity.getCurrentPerson();
        // Without a current person the layout stays empty with no rootNode, and onDraw stops on
        // the same check.
        if (currentPerson == null)
            return;
        Pair currentRelation = activity.currentPair();

        TreeLayout.FamilyUnit root;
        TreeLayout.PersonNode child;

        layout.root = currentPerson;

        if (currentRelation != null) {
            root = layout.createUnit(currentRelation, -1);
            List<Person> children = root.relation.children;

            for (int i = 0, childrenSize = children.size(); i < childrenSize; i++) {
                Person person = children.get(i);
                child = layout.createNode(person, 0, true);
                root.children.add(child);
                child.unit = root;

                // Only the current person goes through layoutNode and becomes rootNode, and each
                // sibling is placed with placeNode and extends the level 0 bottom to its right
                // edge.
                if (person.personId == layout.root.personId) {
                    layout.layoutNode(child);
                    layout.rootNode = child;
                } else {
                    layout.placeNode(child);
                    layout.updateLevelBottom(0, child.getRight());
                }
            }

            // For a unit, y holds the horizontal position and x the vertical one, as the lines and
            // icon bounds below use them, so this centres the unit above its children.
            float p = root.getChildrenCenter();

            Pair pair = root.relation;
            Person father = pair.father;
            Person mother = pair.mother;

            TreeLayout.PersonNode parent = layout.createNode(father, -1, true);
            TreeLayout.PersonNode spouse = layout.createNode(mother, -1, true);

            root.parent = parent;
            root.spouse = spouse;
            root.y = p;

            // The father's card ends one gap before the unit's start and the mother's card begins
            // one gap after its end.
            parent.setRight(root.getTop() - gap);
            spouse.setLeft(root.getBottom() + gap);

            // Both parent nodes are added as children of the grandparents' unit, and lines to
            // level -2 are made by connectUnit because the line loop below skips that level.
            if (father.parentFamily != null) {
                TreeLayout.PersonNode parent1 = layout.createNode(father.parentFamily.father, -2, true);
                TreeLayout.PersonNode spouse1 = layout.createNode(father.parentFamily.mother, -2, true);
                TreeLayout.FamilyUnit parent2 = layout.createUnit(father.parentFamily, -2);

                parent2.parent = parent1;
                parent2.spouse = spouse1;

                parent2.children.add(parent);
                parent2.children.add(spouse);

                // The paternal grandmother lines up with the father's right edge, the unit sits
                // left of her by gap plus half a partner gap, and the grandfather ends one gap
                // before the unit.
                spouse1.setRight(parent.getRight());
                parent2.y = spouse1.getLeft() - gap - partnerGap / 2.0f;

                parent1.setRight(parent2.getTop() - gap);

                layout.connectUnit(parent2, parent);
            }

            if (mother.parentFamily != null) {
                TreeLayout.PersonNode parent1 = layout.createNode(mother.parentFamily.father, -2, true);
                TreeLayout.PersonNode spouse1 = layout.createNode(mother.parentFamily.mother, -2, true);
                TreeLayout.FamilyUnit parent2 = layout.createUnit(mother.parentFamily, -2);

                parent2.parent = parent1;
                parent2.spouse = spouse1;

                parent2.children.add(parent);
                parent2.children.add(spouse);

                // The maternal side mirrors the paternal one: the grandfather starts at the
                // mother's left edge, then the unit, then the grandmother, each one gap apart.
                parent1.setLeft(spouse.getLeft());
                parent2.setTop(parent1.getRight() + gap);

                spouse1.setLeft(parent2.getBottom() + gap);

                layout.connectUnit(parent2, spouse);
            }
        } else {
            layout.rootNode = layout.createNode(currentPerson, 0, true);
            layout.layoutNode(layout.rootNode);
        }

        // Connection lines for the parents' and current generation's units
        for (TreeLayout.FamilyUnit unit : layout.units) {

            // The partner line joins parent and spouse, or the unit and whichever partner exists.
            if (unit.level >= -1) {

                TreeLayout.PersonNode parent = unit.parent;

                if (parent == null) {
                    layout.addLine(unit.y, unit.x, unit.spouse.x, unit.spouse.y);
                } else if (unit.spouse == null) {
                    layout.addLine(unit.y, unit.x, parent.x, parent.y);
                } else {
                    layout.addLine(parent.x, parent.y, unit.spouse.x, unit.spouse.y);
                }

                int size = unit.children.size();

                if (size == 0)
                    continue;

                TreeLayout.PersonNode first = unit.children.get(0);

                if (size == 1) {
                    layout.addLine(unit.y, unit.x, first.x, first.y);
                    continue;
                }

                TreeLayout.PersonNode last = unit.children.get(size - 1);
                // Several children hang from a bar half a row below the unit: for children at 100,
                // 200 and 300 the bar runs 100 to 300, each child gets a drop to it, and one line
                // rises from the children centre back to the unit.
                float h = unit.x + rowHeight / 2;

                layout.addLine(first.x, h, last.x, h);

                for (int i = 0; i < size; i++) {
                    TreeLayout.PersonNode child1 = unit.children.get(i);
                    layout.addLine(child1.x, child1.y, child1.x, h);
                }

                float p = unit.getChildrenCenter();
                layout.addLine(p, h, p, unit.x);
            }

        }

        // RectF.union on an empty rectangle takes the first node's box as is, so bounds ends as
        // the smallest box around all cards.
        layout.bounds = new RectF();

        for (TreeLayout.PersonNode node : layout.nodes) {
            layout.bounds.union(node.getLeft(), node.getTop(), node.getRight(), node.getBottom());
        }

        needsRecenter = true;

        // The adoptive background is chosen only when the shown relation is the current person's
        // adoptive parents.
        backgroundColor = AppUtils.getColor(currentRelation != null && currentRelation.id == currentPerson.adoptiveParentsId ?
                R.color.graph_background_adoptive : R.color.graph_background);
    }

    public static int fontSize;

    public static float textPadding;
    public static float rowGap;
    public static float halfBoxSize;
    public static float rowHeight;

    public static float textDescent;
    public static int strokeWidth;
    public static float pairIconInset;
    public static float marriedIconInset;
    public static float separatedIconInset;
    public static float partnerGap;
    public static float cardHalfHeight;
    public static float gap;

    /**
     * strokeWidth and fontSize are static and read here, so they are zero unless initDimensions
     * has already run.
     */
    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);

        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);

        highlightPaint.setColor(Color.RED);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeWidth(strokeWidth * 2.0f);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(fontSize);

        italicTextPaint.setTextAlign(Paint.Align.CENTER);
        italicTextPaint.setTextSize(fontSize);
        italicTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
    }

    /**
     * All sizes follow from the font height; for a 20 pixel text height the padding is 6, boxSize
     * 52, cardHalfHeight 26, partnerGap about 58.4, gap about 11.7, rowGap about 35.1 and
     * rowHeight 78.
     */
    public static void initDimensions(MainActivity activity) {
        fontSize = activity.getResources().getDimensionPixelSize(R.dimen.graph_font_size);

        Paint paint = new Paint();
        paint.setTextSize(fontSize);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();

        // The ascent is negative, so descent minus ascent is the full text height.
        float textCeil = fontMetrics.descent;
        float textRect = textCeil - fontMetrics.ascent;

        textPadding = textRect * 0.3f;

        boxSize = textPadding * 2 + textRect * 2;

        textDescent = textCeil;

        strokeWidth =
                activity.getResources().getDimensionPixelSize(R.dimen.graph_stroke_size);

        cardHalfHeight = boxSize / 2;
        partnerGap = cardHalfHeight * 2.247191f;

        float f = partnerGap / 200;
        marriedIconInset = 28.5f * f;
        separatedIconInset = f * 7f;
        pairIconInset = 0f;

        rowGap = partnerGap * 0.6f;

        gap = partnerGap * 0.2f;

        halfBoxSize = boxSize / 2;

        rowHeight = boxSize + halfBoxSize;
    }

    /**
     * The width is the wider of the two lines plus padding on both sides, so a name of 80 and a
     * date of 60 with padding 6 gives 92.
     */
    public float measureCardWidth(String name, String date) {
        float v = textPaint.measureText(name);
        float v2 = textPaint.measureText(date);
        if (v < v2) v = v2;
        return textPadding * 2 + v;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Setting dragging to false drops the drag preview without adding it to the
                // Viewport.
                dragging = false;

                if (event.getPointerCount() == 2) {
                    int id1 = event.getPointerId(0);
                    int id2 = event.getPointerId(1);

                    // Whichever of the first two pointers is not the tracked first finger becomes
                    // the second tracked one.
                    if (id1 == pointerIds[0])
                        pointerIds[1] = id2;
                    else
                        pointerIds[1] = id1;
                }

                // The starting distance uses pointer indices 0 and 1, the first two fingers down.
                double dx = event.getX(1) - event.getX(0);
                double dy = event.getY(1) - event.getY(0);
                pinchStartDistance = (float) Math.sqrt(dy * dy + dx * dx);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays starts a new drag from where it is, so it neither jumps
                // the tree nor counts as a tap when it is lifted.
                int stay = event.getActionIndex() == 0 ? 1 : 0;
                touchDownX = event.getX(stay);
                touchDownY = event.getY(stay);
                dragX = 0f;
                dragY = 0f;
                dragging = true;

                // Lifting a finger always ends the pinch, so a pinch past the threshold is
                // committed here with the tracked fingers' last positions.
                if (!zooming) break;

                int p1 = event.findPointerIndex(pointerIds[0]);
                int p2 = event.findPointerIndex(pointerIds[1]);

                handlePinch(event.getX(p1), event.getY(p1),
                        event.getX(p2), event.getY(p2),
                        true);

                break;
            case MotionEvent.ACTION_MOVE:
                // One finger pans, and two or more pinch using only the two tracked ids.
                if (event.getPointerCount() == 1) {
                    handleDrag(event.getX(), event.getY(), false);
                    break;
                }

                p1 = event.findPointerIndex(pointerIds[0]);
                p2 = event.findPointerIndex(pointerIds[1]);

                handlePinch(event.getX(p1), event.getY(p1),
                        event.getX(p2), event.getY(p2),
                        false);
                break;
            case MotionEvent.ACTION_UP:
                // A touch that never passed the drag threshold is a tap and selects the card under
                // it, if any.
                if (!dragging) {
                    float x = event.getX();
                    float y = event.getY();

                    // Convert the touch point into tree coordinates
                    x = (x - Viewport.offsetX) / Viewport.scale;
                    y = (y - Viewport.offsetY) / Viewport.scale;

                    Person person = null;

                    for (TreeLayout.PersonNode node : layout.nodes) {
                        tempRect.set(node.getLeft(), node.getTop(), node.getRight(), node.getBottom());
                        if (tempRect.contains(x, y)) {
                            person = node.person;
                            break;
                        }
                    }

                    if (person != null)
                        selectNode(person, true);

                    break;
                }

                // A movement under 5 pixels returns early in handleDrag, so nothing is committed
                // and the flag is cleared here.
                handleDrag(event.getX(), event.getY(), true);
                dragging = false;
                break;
            case MotionEvent.ACTION_DOWN:
                // Drag distances are measured from this point, until a finger of a pinch is lifted.
                pointerIds[0] = event.getPointerId(0);

                touchDownX = event.getX();
                touchDownY = event.getY();

                dragX = 0f;
                dragY = 0f;
                break;
        }

        return true;
    }

    /**
     * With a starting distance of 200 and a current one of 230, pinchScale is 1.15, which starts
     * zooming, and a commit multiplies the stored scale by it.
     */
    public final void handlePinch(float x0, float y0, float x1, float y1, boolean commit) {
        double dx = x1 - x0;
        double dy = y1 - y0;

        pinchScale = (float) Math.sqrt(dy * dy + dx * dx) / pinchStartDistance;

        // Once past the 10% threshold, the pinch goes on even back within it, and is committed.
        if (pinchScale <= 0.9 || pinchScale >= 1.1)
            zooming = true;
        else if (!zooming)
            return;

        if (commit) {
            zooming = false;
            Viewport.scale *= pinchScale;
        }

        invalidate();
    }

    /**
     * Moving from (100, 100) to (103, 102) gives offsets 3 and 2, under the 5 pixel threshold, so
     * dragging stays unchanged and nothing redraws.
     */
    public final void handleDrag(float x, float y, boolean commit) {
        dragX = x - touchDownX;
        dragY = y - touchDownY;

        if (Math.abs(dragX) >= 5f || Math.abs(dragY) >= 5f)
            dragging = true;
        else
            return;

        if (commit) {
            dragging = false;
            Viewport.offsetX += dragX;
            Viewport.offsetY += dragY;
        }

        invalidate();
    }

    /**
     * Each selection of a person with adoptive parents flips expanded, so selecting them twice
     * restores the former state; the rebuild then recentres on the new current person.
     */
    public void selectNode(Person person, boolean moveTo) {
        if (person.adoptiveParentsId > 0) {
            person.expanded = !person.expanded;
        }

        activity.setCurrentPerson(person, moveTo);

        buildLayout();
        invalidate();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.canvas = canvas;

        if (activity.getCurrentPerson() == null)
            return;

        // The root node lands at the view centre: width 1000, root x 300 and scale 2 give offsetX
        // 500 - 600 = -100.
        if (needsRecenter) {
            Viewport.offsetX = getWidth() / 2.0f - layout.rootNode.x * Viewport.scale;
            Viewport.offsetY = getHeight() / 2.0f - layout.rootNode.y * Viewport.scale;
            needsRecenter = false;
        }

        // Live drag and pinch values are added only while their flags are set, so the Viewport
        // itself changes only on commit.
        canvas.translate(dragging ? Viewport.offsetX + dragX : Viewport.offsetX, dragging ? Viewport.offsetY + dragY : Viewport.offsetY);
        if (zooming)
            canvas.scale(Viewport.scale * pinchScale, Viewport.scale * pinchScale);
        else
            canvas.scale(Viewport.scale, Viewport.scale);

        fillPaint.setColor(backgroundColor);

        tempRect.set(layout.bounds.left, layout.bounds.top, layout.bounds.right, layout.bounds.bottom);
        // Negative insets grow the background by half a box on every side.
        tempRect.inset(-boxSize * 0.5f, -boxSize * 0.5f);
        this.canvas.drawRect(tempRect, fillPaint);

        for (TreeLayout.LineSegment line : layout.lines) {
            this.canvas.drawLine(line.startX, line.startY, line.endX, line.endY, strokePaint);
        }

        for (TreeLayout.PersonNode node : layout.nodes) {
            tempRect.set(node.getLeft(), node.getTop(), node.getRight(), node.getBottom());

            if (node.first) {
                // Cover the connection line on one side of the node with the background
                float f = strokeWidth * 10;
                fillPaint.setColor(backgroundColor);

                // The cover shifts 10 stroke widths to the right, or to the left for gender F or
                // X.
                if (node.person.gender == 'F' || node.person.gender == 'X')
                    f = -f;

                tempRect.offset(f, 0);

                canvas.drawRect(tempRect, fillPaint);
            }

            tempRect.set(node.getLeft(), node.getTop(), node.getRight(), node.getBottom());

            fillPaint.setColor(node.color);

            float top = node.y - textPadding;
            float bottom = node.getBottom() - textPadding - textDescent;

            float f = strokeWidth * 5;

            // A person with adoptive parents gets a second outlined card 5 stroke widths up and
            // right, drawn first so the main card covers most of it.
            if (node.person.adoptiveParentsId > 0) {
                tempRect.offset(f, -f);
                canvas.drawRect(tempRect, fillPaint);
                canvas.drawRect(tempRect, strokePaint);
                tempRect.offset(-f, f);
            }
            canvas.drawRect(tempRect, fillPaint);

            // Secondary nodes use upright text and the rest italic, with the name above the centre
            // and the date above the bottom edge.
            if (node.isSecondary) {
                canvas.drawText(node.name, node.x, top, textPaint);
                canvas.drawText(node.date, node.x, bottom, textPaint);
            } else {
                canvas.drawText(node.name, node.x, top, italicTextPaint);
                canvas.drawText(node.date, node.x, bottom, italicTextPaint);
            }

            // Only the current person's card gets the thicker red outline.
            canvas.drawRect(tempRect, node.person.personId == activity.getCurrentPerson().personId ?
                    highlightPaint : strokePaint);
        }

        for (TreeLayout.FamilyUnit unit : layout.units) {

            int j = unit.relation.status;

            int drawableId;
            float inset;

            // Status 1 picks the married icon, 2 the separated one, and any other value the plain
            // pair icon.
            if (j == 1) {
                inset = marriedIconInset;
                drawableId = R.drawable.p_married;
            } else if (j == 2) {
                inset = separatedIconInset;
                drawableId = R.drawable.p_separated;
            } else {
                inset = pairIconInset;
                drawableId = R.drawable.p_pair;
            }

            fillPaint.setColor(backgroundColor);
            // The background fill behind the icon is narrowed horizontally by the icon's inset,
            // while the icon itself covers the unit's full box.
            tempRect.set(unit.getTop() + inset, unit.getLeft(), unit.getBottom() - inset, unit.getRight());
            canvas.drawRect(tempRect, fillPaint);

            Drawable icon = ContextCompat.getDrawable(getContext(), drawableId);
            icon.setBounds((int) unit.getTop(), (int) unit.getLeft(), (int) unit.getBottom(), (int) unit.getRight());
            icon.draw(canvas);
        }
    }
}
