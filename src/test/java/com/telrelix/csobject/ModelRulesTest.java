/*
 * JUnit tests run under Robolectric against the object model: each test builds model objects
 * directly, drives them through touch events, edits to an Editable, frame setup or path building,
 * and then asserts on what they report. The static fields of CSObject are shared by every test in
 * the JVM, so setUp and tearDown set and reset them around each test. The undo test depends on
 * order: the looper is idled after every edit, and the listener flag is switched on and off to
 * separate loaded text from typed text.
 */
package com.telrelix.csobject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules the object model rests on: rect edges and hit tests, the stepper's range, the text
 * history, and the outlines the writer reads from the shapes.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * The application context is enough for views that are never attached; the undo test builds a
     * real Activity instead, because its text must be put on screen.
     */
    private final Context _context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // the editor gives objects their mask and handle drawables before it builds any
        CSObject.MASK_RESID = CSObject.CBOX_RESID = android.R.drawable.ic_delete;
    }

    @After
    public void tearDown() {
        // Reset to -1 and false because these are static, and any value left set would carry into
        // the next test.
        CSObject.MASK_RESID = CSObject.CBOX_RESID = -1;
        CSObject.USE_TEXT_CHANGED_LISTENER = false;
    }

    @Test
    public void rectTakesEdgesAndCellsShareNoPointOrArea() {
        // The four numbers are edges, not origin and size. The RectF gets right 30 and bottom 60;
        // read as origin and size, it would get right 40 and bottom 80.
        CGRect rect = new CGRect(10, 20, 30, 60);
        assertEquals(new RectF(10, 20, 30, 60), CGRect.CGRect2RectF(rect));

        // The copy must not share its origin or size objects with the source, or the writes below
        // would move rect too.
        CGRect copy = new CGRect(rect);
        copy.origin.x = 0;
        copy.size.width = 5;
        assertEquals(new RectF(10, 20, 30, 60), CGRect.CGRect2RectF(rect));

        // Two cells side by side: the shared edge belongs to the right one only.
        CGRect left = new CGRect(0, 0, 10, 10), right = new CGRect(10, 0, 20, 10);
        // x = 10 is the right edge of left and the left edge of right, so containment is
        // half-open: the left edge is included and the right edge is not.
        CGPoint onEdge = new CGPoint(10, 5);
        assertFalse(CGRect.CGRectContainsPoint(left, onEdge));
        assertTrue(CGRect.CGRectContainsPoint(right, onEdge));
        // Cells that only touch at an edge do not intersect.
        assertFalse(CGRect.CGRectIntersectsRect(left, right));
        // (9,9)–(11,11) overlaps left in the 1×1 square from 9 to 10.
        assertTrue(CGRect.CGRectIntersectsRect(left, new CGRect(9, 9, 11, 11)));
        // For rect containment the edges are inclusive, so an equal rect is contained; a right
        // edge of 11 past left's 10 is not.
        assertTrue(CGRect.CGRectContainsRect(left, new CGRect(left)));
        assertFalse(CGRect.CGRectContainsRect(left, new CGRect(5, 5, 11, 10)));
    }

    /**
     * A down followed by an up at the same x, with y = 20 at the middle of the 40-high stepper,
     * counts as one press.
     */
    private static void tap(CSStepper stepper, float x) {
        stepper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 20, 0));
        stepper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 20, 0));
    }

    @Test
    public void stepperStaysInItsRangeAndReportsEachStep() {
        CSStepper stepper = new CSStepper(_context);
        // The 180-wide layout places x = 10 on the "−" button, x = 170 on "+" and x = 90 between
        // them.
        stepper.layout(0, 0, 180, 40);
        stepper.minimumValue = 1;
        stepper.maximumValue = 2;
        stepper.stepValue = 1;
        stepper.value = 2;
        // Slot 0 counts the callbacks and slot 1 holds the value last reported.
        final int[] reported = {0, 0};
        stepper.setValueChangedlistener(new CSStepper.CSStepperListener() {
            @Override
            public void afterValueChanged(CSStepper s, int tag) {
                reported[0]++;
                reported[1] = s.value;
            }

            @Override
            public void valuesChanged(CSStepper s, int tag) {
            }
        });

        // At the maximum, "+" leaves the value unchanged and fires no callback.
        tap(stepper, 170);                  // "+" at the maximum
        assertEquals(2, stepper.value);
        assertEquals(0, reported[0]);
        tap(stepper, 10);                   // "−"
        assertEquals(1, stepper.value);
        // One step down from 2 gives one callback, reporting 1.
        assertArrayEquals(new int[] {1, 1}, reported);
        tap(stepper, 10);                   // "−" at the minimum
        tap(stepper, 90);                   // the value in the middle is no button
        assertEquals(1, stepper.value);
        // Neither the press at the minimum nor the press on the middle fired a callback, so the
        // count stays at 1.
        assertEquals(1, reported[0]);
    }

    /**
     * Runs everything queued on the main looper, so work posted by an edit finishes before the
     * next step.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Any StyleSpan counts, whatever its style.
     */
    private static boolean isBold(Editable e) {
        return e.getSpans(0, e.length(), StyleSpan.class).length > 0;
    }

    @Test
    public void undoStepsBackThroughTypingAndFormattingButNotLoading() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CSText text = new CSText(activity);
        text.initWithFrame(new CGRect(0, 0, 200, 100));
        CSEditText editText = text.textView;
        Editable e = editText.getText();

        // With the flag on, text appended before the view is attached must still leave nothing to
        // undo once it is shown.
        CSObject.USE_TEXT_CHANGED_LISTENER = true;
        e.append("Hello");                  // filled as a copy, before it is on screen
        idle();
        activity.setContentView(text);
        assertFalse(editText.canUndo2());
        // With the flag off, text filled in must leave no undo step either; the flag goes back on
        // so that the typing below is recorded.
        CSObject.USE_TEXT_CHANGED_LISTENER = false;
        e.append("!");                      // filled by the reader
        idle();
        CSObject.USE_TEXT_CHANGED_LISTENER = true;
        assertFalse(editText.canUndo2());

        // Four single-character inserts, each followed by idle, make one undo step: a single undo
        // below removes all of " wor".
        for (char c : " wor".toCharArray()) {
            e.insert(e.length(), String.valueOf(c));
            idle();
        }
        // bold the way the toolbar does, by two span calls in one pass
        e.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // The two spans are set with no idle between them, so a single undo removes both.
        e.setSpan(new StyleSpan(Typeface.BOLD), 3, 5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        idle();
        assertTrue(editText.canUndo2());

        // The first undo takes away the formatting only; the second takes away the typing and
        // reaches "Hello!", where the history starts.
        editText.undo();
        assertEquals("Hello! wor", e.toString());
        assertFalse(isBold(e));
        editText.undo();
        assertEquals("Hello!", e.toString());
        assertFalse(editText.canUndo2());

        // Redo replays in the same order: the typing first, then both bold spans together.
        editText.redo();
        assertEquals("Hello! wor", e.toString());
        assertFalse(isBold(e));
        assertTrue(editText.canRedo2());
        editText.redo();
        assertEquals(2, e.getSpans(0, e.length(), StyleSpan.class).length);
        assertFalse(editText.canRedo2());
    }

    /**
     * Compares the four edges within 0.01, naming the shape that fails.
     */
    private static void assertRect(String name, RectF expected, RectF actual) {
        assertArrayEquals(name, new float[] {expected.left, expected.top, expected.right, expected.bottom},
                new float[] {actual.left, actual.top, actual.right, actual.bottom}, 0.01f);
    }

    @Test
    public void shapeOutlinesStartOnceCloseAtTheEndAndFillTheFrame() {
        // Each of the five shapes goes through the same checks.
        CSShape[] shapes = {new CSRectangle(_context), new CSOval(_context), new CSDiamond(_context),
                new CSParallelogram(_context), new CSRegularPentagon(_context)};
        for (CSShape shape : shapes) {
            String name = shape.getClass().getSimpleName();
            // The frame is 100 wide and 60 high, with its origin at (30,40).
            shape.initWithFrame(new CGRect(30, 40, 130, 100));
            shape.calculatePoint();

            assertEquals(name, shape.count(), shape.points().length);
            assertEquals(name, shape.count(), shape.actions().length);
            assertEquals(name, CSScribble.POINTFIRST, shape.actions()[0]);
            // The last point must carry both LAST and CLOSED, and the first must carry FIRST
            // alone.
            assertEquals(name, CSScribble.POINTLAST | CSScribble.POINTCLOSED, shape.actions()[shape.count() - 1]);
            // The bounds start inverted, so the first point sets all four edges.
            RectF bounds = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
            for (int i = 0; i < shape.count(); i++) {
                CGPoint p = shape.points()[i];
                bounds.set(Math.min(bounds.left, p.x), Math.min(bounds.top, p.y),
                        Math.max(bounds.right, p.x), Math.max(bounds.bottom, p.y));
                // Interior points must not open a new figure or close one.
                if (i > 0 && i < shape.count() - 1)
                    assertFalse(name, (shape.actions()[i] & (CSScribble.POINTFIRST | CSScribble.POINTCLOSED)) != 0);
            }
            // points are relative to the frame, which they span edge to edge
            assertRect(name, new RectF(0, 0, 100, 60), bounds);

            // onPath with the same frame moves the frame-relative points back to
            // (30,40)–(130,100).
            RectF pathBounds = new RectF();
            shape.onPath(new CGRect(30, 40, 130, 100)).computeBounds(pathBounds, true);
            assertRect(name, new RectF(30, 40, 130, 100), pathBounds);
        }
        // The oval closes by repeating its first point at the end.
        CSShape oval = shapes[1];
        CGPoint first = oval.points()[0], last = oval.points()[oval.count() - 1];
        assertTrue(CGPoint.CGPointEqualToPoint(first, last));
    }

    @Test
    public void frameInAConstraintLayoutIsTakenFromItsParent() {
        ConstraintLayout parent = new ConstraintLayout(_context);
        View child = new View(_context);
        parent.addView(child, new ConstraintLayout.LayoutParams(10, 10));
        // The parent is measured and laid out once so it has a size; setFrame then changes the
        // child's frame, and a second pass applies it.
        int exactly = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        parent.measure(exactly, exactly);
        parent.layout(50, 60, 450, 460);
        CSFrame.setFrame(child, new CGRect(20, 30, 120, 90));
        parent.measure(exactly, exactly);
        parent.layout(50, 60, 450, 460);
        // Left 20 and top 30 are relative to the parent, which sits at (50,60), so the frame is
        // read in the parent's coordinates.
        assertEquals(20, child.getLeft());
        assertEquals(30, child.getTop());
    }

    @Test
    public void handlerWithoutObjectDraws() {
        // With no object attached, the handler must still draw onto a bitmap the size of its frame
        // without throwing.
        CSObjectHandler handler = new CSObjectHandler(_context);
        handler.initWithFrame(new CGRect(0, 0, 148, 98));
        handler.draw(new Canvas(Bitmap.createBitmap(148, 98, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void scribblePointsKeepTheirPlaceInTheNewFrame() {
        CSScribble scribble = new CSScribble(_context);
        // The points are relative to the frame origin (100,100): (20,30) and (60,50) are drawn at
        // (120,130) and (160,150).
        scribble.initWithFrame(new CGRect(100, 100, 300, 300));
        scribble.initPoints(new CGPoint[] {new CGPoint(20, 30), new CGPoint(60, 50)},
                new int[] {CSScribble.POINTFIRST, CSScribble.POINTLAST}, 2);
        RectF drawn = new RectF();
        scribble.onPath(scribble.frame()).computeBounds(drawn, true);
        assertRect("scribble", new RectF(120, 130, 160, 150), drawn);
    }

    @Test
    public void fillCopyTakesThePicture() {
        // duplicate copies the picture fields; copying from a blank fill then sets pictureName
        // back to null, so the copy overwrites rather than merges.
        CSFill picture = new CSFill(), copy = new CSFill();
        picture.pictureType = CSFill.PICTURETYPE.PICTURE_PNG.value;
        picture.pictureName = "a.png";
        copy.duplicate(picture);
        assertEquals(picture.pictureType, copy.pictureType);
        copy.duplicate(new CSFill());
        assertEquals(null, copy.pictureName);
    }
}
