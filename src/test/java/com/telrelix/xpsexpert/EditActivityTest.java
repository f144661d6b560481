/*
 * Drives the XPS editor under Robolectric with native graphics, checking pages, insertions, object
 * actions and dialogs only through menus, posted messages and touches. Each test assigns start()
 * to _activity; start() writes the shared preferences for a new 8.5 by 11 inch document, copies
 * the blank templates and builds EditActivity. Toolbar items go through menu(), floating-menu
 * actions through action(), and touches are MotionEvents dispatched to views or to the decor view.
 * After each input the main looper is advanced with idle(), so work the editor posts has run
 * before the assertions read pages, objects, dialogs and files.
 */
package com.telrelix.xpsexpert;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.telrelix.csobject.CGRect;
import com.telrelix.csobject.CSHandler;
import com.telrelix.csobject.CSImage;
import com.telrelix.csobject.CSLine;
import com.telrelix.csobject.CSObject;
import com.telrelix.csobject.CSObjectInfo;
import com.telrelix.csobject.CSRectangle;
import com.telrelix.csobject.CSStar;
import com.telrelix.csobject.CSTable;
import com.telrelix.csobject.CSTableHeader;
import com.telrelix.csobject.CSText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor's jobs (pages, insertions, object actions), driven through EditActivity started as
 * MainActivity starts it for a new Letter document.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditActivityTest
{
    /**
     * The editor of the current test, set from start() at the top of every test; page(),
     * thumbnails() and floatingItem() read fragments and the window from it, so they fail if
     * called before it is set.
     */
    EditActivity _activity;

    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    static void idle(long ms)
    {
        // Runs every main-looper task that falls due within that much simulated time, so posts and
        // delayed work triggered by the last input have finished before the next step reads state.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Writes the preferences as MainActivity.doCreateXps does, with the blank template copied as
     * MainActivity copies it, and starts the editor.
     */
    static EditActivity start()
    {
        // The template folder has the same name as the asset folder copied into it;
        // ORIGIN_DOCUMENT_NAME below points at blank.xps inside it, so the copy must finish before
        // the editor starts.
        String template = app().getCacheDir().getAbsolutePath() + "/Blank Page Sizes";
        new File(template).mkdirs();
        new HelpUtil().copyFilesFassets(app(), "Blank Page Sizes", template);
        File cache = new File(app().getCacheDir(), "cache");
        cache.mkdirs();
        // The working directory is derived from the document path with HelpUtil.fullPathName plus
        // a separator, and it is created before the editor reads it from the preferences.
        String documentName = app().getFilesDir().getAbsolutePath() + "/Untitled.xps";
        String workingDir = HelpUtil.fullPathName(documentName) + File.separator;
        new File(workingDir).mkdirs();
        // The page size is stored in pixels for the test density, 8.5 by 11 inches through
        // DensityUtil.inch2pixel. commit writes synchronously, so every key is stored before the
        // activity is built.
        app().getSharedPreferences("shared", 0).edit()
                .putString("DOCUMENT_WORKING_DIR", workingDir)
                .putString("ORIGIN_DOCUMENT_NAME", template + "/blank.xps")
                .putString("DOCUMENT_NAME", documentName)
                .putBoolean("IS_NEW", true)
                .putFloat("PAGE_WIDTH", DensityUtil.inch2pixel(8.5f, app()))
                .putFloat("PAGE_HEIGHT", DensityUtil.inch2pixel(11f, app()))
                .putString("DOCUMENT_CACHE_DIR", cache.getAbsolutePath())
                .commit();
        // setup() takes the activity through create, start, resume and visible. The 500 ms idle
        // then runs work the editor posted during startup, before any test touches it.
        EditActivity activity = Robolectric.buildActivity(EditActivity.class).setup().get();
        idle(500);
        return activity;
    }

    /**
     * Opens the overflow menu, which prepares its items, and chooses an item; false when the item
     * is disabled.
     */
    static boolean menu(EditActivity activity, int id)
    {
        // The 100 ms idle lets the overflow finish opening before the item is chosen. Closing it
        // and idling 300 ms afterwards lets the chosen action's posted work complete before the
        // caller asserts.
        Toolbar bar = activity.findViewById(R.id.action_bar);
        bar.showOverflowMenu();
        idle(100);
        boolean done = bar.getMenu().performIdentifierAction(id, 0);
        bar.hideOverflowMenu();
        idle(300);
        return done;
    }

    /**
     * An item of the object's floating menu (CSObject.OBJECT_*), as the menu sends it.
     */
    static void action(int objectAction)
    {
        // Both objects are passed as null, and the tests expect the action to apply to the
        // editor's current object, the one the last insertion or paste selected.
        CSObject.sendMessage(CSObject.N_KEYOBJECTACTION, objectAction, 0, null, null, true);
        idle(300);
    }

    static AlertDialog dialog()
    {
        // Robolectric's most recently shown dialog. Callers use it right after the step that opens
        // a dialog, so it is that dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void button(AlertDialog dialog, int which)
    {
        // Clicking the button runs its listener; the idle lets what the listener posts take effect
        // before the caller checks it.
        dialog.getButton(which).performClick();
        idle(300);
    }

    static <T extends View> T find(View view, Class<T> type)
    {
        // Depth-first, a parent before its children. It returns the first view of the type in the
        // subtree, or null when there is none.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Taps the swatch of the colour picker in the latest dialog; 3 is red.
     */
    static void pickColor(int swatch)
    {
        // The picker is treated as nine equal swatches side by side, and x is the centre of the
        // chosen one. For example, on a 900 px picker swatch 3 gives 900 * 3.5 / 9 = 350; y = 5
        // sits just below the top edge.
        ColorPicker picker = find(dialog().getWindow().getDecorView(), ColorPicker.class);
        float x = picker.getWidth() * (swatch + 0.5f) / 9;
        long now = SystemClock.uptimeMillis();
        // A down and an up at one point and one time make a tap. No idle follows, so callers go on
        // with a dialog button, whose click idles.
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
    }

    PageFragment page()
    {
        return (PageFragment) _activity.getSupportFragmentManager().findFragmentById(R.id.page_container);
    }

    ThumbnailFragment thumbnails()
    {
        return (ThumbnailFragment) _activity.getSupportFragmentManager().findFragmentById(R.id.thumbnail_container);
    }

    static boolean hasColor(String file, int color) throws Exception
    {
        // Decodes the saved image file and scans every pixel for an exact ARGB match to the
        // colour. It returns false only after the whole bitmap has been checked.
        FileInputStream in = new FileInputStream(file);
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        in.close();
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (bitmap.getPixel(x, y) == color) return true;
        return false;
    }

    /**
     * Picks a green PNG in the picture picker, handed over as a content URI.
     */
    void insertPicture()
    {
        // The Picture item must start a GET_CONTENT request. peek leaves it in the queue, so
        // receiveResult can answer that same intent.
        assertTrue(menu(_activity, R.id.edit_picture));
        ShadowActivity shadow = shadowOf(_activity);
        Intent request = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());

        // A 40 by 20 all-green bitmap is compressed to PNG and registered under a content URI. The
        // editor then reads it through the content resolver, as it would read a picked file.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://pictures/green.png");
        shadowOf(app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // RESULT_OK with the URI as data completes the pick. The idle lets the editor store the
        // picture and insert it on the current page.
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        idle(300);
    }

    @Test
    public void pagesShowThumbnailsMoveAndDelete()
    {
        _activity = start();
        ThumbnailFragment thumbnails = thumbnails();
        // A new document starts with one page, and Delete Page is disabled while that page is the
        // only one.
        assertEquals(1, thumbnails.getPageCount());
        assertFalse(menu(_activity, R.id.edit_delete_page));

        // page 1 gets a star, then a page is added after it: page 1's thumbnail shows the star
        Page first = thumbnails.getCurrentPage();
        menu(_activity, R.id.edit_shape_star);
        // copy freezes the current pixels into a new bitmap. The later sameAs check then compares
        // against this snapshot and not against a bitmap the page may redraw.
        Bitmap blank = first.thumbnailBitmap.copy(Bitmap.Config.ARGB_8888, false);
        assertTrue(menu(_activity, R.id.edit_add_page));
        assertEquals(2, thumbnails.getPageCount());
        // The added page goes after the current one and becomes current, so the index is 1.
        assertEquals(1, thumbnails.getCurrentPageIndex());
        assertFalse(blank.sameAs(first.thumbnailBitmap));

        RecyclerView list = thumbnails.getView().findViewById(R.id.thumbnail_RecyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        // Tapping the first thumbnail row makes page 1 current again. Its objects are then placed
        // in the fragment's shared page view, which becomes the star's parent.
        list.getChildAt(0).performClick();
        idle(300);
        assertEquals(0, thumbnails.getCurrentPageIndex());
        assertSame(page()._pageView, first.objects.get(0).getParent());

        // Page Down moves the current page one place later; it stays the same Page object, now at
        // index 1. Delete then removes it, which leaves only the page that was added.
        assertTrue(menu(_activity, R.id.edit_page_down));
        assertSame(first, thumbnails.getPageAtIndex(1));
        assertTrue(menu(_activity, R.id.edit_delete_page));
        assertEquals(1, thumbnails.getPageCount());
        assertNotSame(first, thumbnails.getPageAtIndex(0));

        // One Zoom In from the start scale of 1 gives 1.25, and Actual Size goes back to 1.
        assertTrue(menu(_activity, R.id.edit_zoom_in));
        assertEquals(1.25f, page()._pageView.getScaleX(), 0);
        assertTrue(menu(_activity, R.id.edit_actual_size));
        assertEquals(1f, page()._pageView.getScaleX(), 0);
    }

    @Test
    public void insertsTextPictureEveryShapeAndTable()
    {
        _activity = start();
        // Fifteen items, each inserting one object on the current page in this order. With the
        // picture there are 16 objects, so index 13 is the star, 14 the line and 15 the picture.
        int[] items = {R.id.edit_text, R.id.edit_table, R.id.edit_shape_rectangle, R.id.edit_shape_round_rectangle,
                R.id.edit_shape_oval, R.id.edit_shape_isosceles_triangle, R.id.edit_shape_diamond,
                R.id.edit_shape_right_triangle, R.id.edit_shape_parallelogram, R.id.edit_shape_trapezoid,
                R.id.edit_shape_regular_pentagon, R.id.edit_shape_right_arrow, R.id.edit_shape_left_right_arrow,
                R.id.edit_shape_star, R.id.edit_shape_line};
        for (int item : items)
            assertTrue(menu(_activity, item));
        insertPicture();

        Page page = thumbnails().getCurrentPage();
        assertEquals(16, page.objects.size());
        assertTrue(page.objects.get(0) instanceof CSText);
        CSTable table = (CSTable) page.objects.get(1);
        // The table inserted by the menu starts with 3 * 4 = 12 cells.
        assertEquals(3 * 4, table.tableView.cells().size());
        assertTrue(page.objects.get(13) instanceof CSStar);
        assertTrue(page.objects.get(14) instanceof CSLine);
        CSImage image = (CSImage) page.objects.get(15);
        // The picked picture is saved as a file under the editor's images folder, and the image
        // object's name is that file's path.
        assertTrue(image.name.startsWith(_activity.xpsResourcesImagesFolderName()));
        assertTrue(new File(image.name).exists());
    }

    @Test
    public void objectActionsCutPasteRotateOrderAndDelete()
    {
        _activity = start();
        menu(_activity, R.id.edit_shape_rectangle);
        menu(_activity, R.id.edit_shape_star);
        Page page = thumbnails().getCurrentPage();
        // Index 1 because the star was inserted after the rectangle. This list order is what Send
        // to Back and Bring to Front change.
        CSObject star = page.objects.get(1);

        // On the freshly inserted star, one Rotate leaves the angle at 90.
        action(CSObject.OBJECT_ROTATE);
        assertEquals(90, star.angle);
        action(CSObject.OBJECT_SENDTOBACK);
        assertSame(star, page.objects.get(0));
        action(CSObject.OBJECT_BRINGTOFRONT);
        assertSame(star, page.objects.get(1));

        // Cut removes the star from the page. Paste adds a new star at the end and makes it
        // current, so Delete then removes the copy and leaves only the rectangle.
        action(CSObject.OBJECT_CUT);
        assertEquals(1, page.objects.size());
        action(CSObject.OBJECT_PASTE);
        assertEquals(2, page.objects.size());
        CSObject copy = page.objects.get(1);
        assertTrue(copy instanceof CSStar);
        assertSame(copy, page().getCurObject());

        action(CSObject.OBJECT_DELETE);
        assertEquals(1, page.objects.size());
        assertTrue(page.objects.get(0) instanceof CSRectangle);
    }

    /**
     * Presses at (5, 5) in the view's own coordinates and moves in five equal steps to (5 + dx, 5
     * + dy), 10 ms apart in event time, without lifting, so the caller can check what shows during
     * the drag. For dx = 30, x goes 11, 17, 23, 29, 35.
     */
    static void drag(View view, float dx, float dy)
    {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        for (int i = 1; i <= 5; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, 5 + dx * i / 5, 5 + dy * i / 5, 0));
    }

    /**
     * The lift is at (0, 0), yet the tests expect the final position to match the drag's dx and
     * dy. So the result comes from the move events, not from where the finger lifts.
     */
    static void release(View view)
    {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(100);
    }

    /**
     * Looks at direct children only and returns the first whose tag equals the string, or null.
     */
    static View childTagged(ViewGroup group, String tag)
    {
        for (int i = 0; i < group.getChildCount(); i++)
            if (tag.equals(group.getChildAt(i).getTag())) return group.getChildAt(i);
        return null;
    }

    @Test
    public void moveAndResizeShowTheSizePanel()
    {
        _activity = start();
        menu(_activity, R.id.edit_shape_rectangle);
        CSObject rectangle = page().getCurObject();
        // The size panel is a CSObjectInfo inside the page view. The tests expect it to be visible
        // only while a move or resize is under way.
        CSObjectInfo panel = find(page()._pageView, CSObjectInfo.class);
        CGRect frame = rectangle.frame();

        // Dragging the rectangle's child tagged "100" moves the whole object. At the start scale
        // of 1, its origin shifts by exactly the drag's 30 and 20.
        View mask = childTagged(rectangle, "100");
        drag(mask, 30, 20);
        assertEquals(View.VISIBLE, panel.getVisibility());
        release(mask);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals(frame.origin.x + 30, rectangle.frame().origin.x, 0);
        assertEquals(frame.origin.y + 20, rectangle.frame().origin.y, 0);

        // Dragging the handler's child tagged "7" by 40, 40 widens the rectangle by 40.
        View bottomRight = childTagged(rectangle.handler, "7");
        drag(bottomRight, 40, 40);
        assertEquals(View.VISIBLE, panel.getVisibility());
        release(bottomRight);
        assertEquals(frame.size.width + 40, rectangle.frame().size.width, 0);
    }

    @Test
    public void borderDialogChangesAndCancelRestores()
    {
        _activity = start();
        menu(_activity, R.id.edit_shape_rectangle);
        CSObject rectangle = page().getCurObject();
        // The starting border values are saved so the test can check that Cancel restores them
        // after the dialog changed them live.
        int color = rectangle.border.lineColor;
        float width = rectangle.border.lineWidth;

        action(CSObject.OBJECT_BORDER);
        // Changes apply while the dialog is still open: swatch 3 sets red, and one weight-up click
        // adds 0.5 to the line width.
        pickColor(3);
        dialog().findViewById(R.id.weight_up_imageButton).performClick();
        assertEquals(Color.RED, rectangle.border.lineColor);
        assertEquals(width + 0.5f, rectangle.border.lineWidth, 0.001f);
        // Cancel restores both the colour and the width saved above.
        button(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(color, rectangle.border.lineColor);
        assertEquals(width, rectangle.border.lineWidth, 0.001f);

        action(CSObject.OBJECT_BORDER);
        // Swatch 7 with OK keeps the new colour, blue.
        pickColor(7);
        button(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Color.BLUE, rectangle.border.lineColor);
    }

    @Test
    public void tableBorderPresetsOnlyShowAndTheDialogOutlivesARestart()
    {
        _activity = start();
        menu(_activity, R.id.edit_table);
        CSTable table = (CSTable) page().getCurObject();
        action(CSObject.OBJECT_BORDER);
        // onPresetChanged is called with 1 - type, a different type when the type is 0 or 1. The
        // table's borderType must stay as it was, because a preset change only alters what the
        // dialog shows.
        int type = table.border.borderType;
        BorderFragment.getInstance().onPresetChanged(true, 1 - type, false, 0, false, 0);
        assertEquals(type, table.border.borderType);

        // a dashed top line in the preview leaves the middle one, drawn after it, solid
        CSPresetImageView top = dialog().findViewById(R.id.preset_0_imageView);
        CSPresetImageView middle = dialog().findViewById(R.id.preset_1_imageView);
        // The preset views' border objects are changed directly, and the preview is drawn into a
        // bitmap of its own size.
        top.border().lineType = CSObject.LINETYPE.MSPUB_DASH_GEL.ordinal();
        top.border().lineWidth = middle.border().lineWidth = 4;
        View preview = dialog().findViewById(R.id.preview_presetView);
        Bitmap bitmap = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(bitmap));
        // Every pixel across the middle half of the preview's centre row must be exactly black, so
        // no gap from the top line's dash type appears in the middle line.
        for (int x = preview.getWidth() / 4; x < preview.getWidth() * 3 / 4; x++)
            assertEquals(Color.BLACK, bitmap.getPixel(x, preview.getHeight() / 2));

        // recreate() is called while the border dialog is up. The instance held here must end up
        // destroyed, and the test fails if the restart throws.
        _activity.recreate();
        idle(300);
        assertTrue(_activity.isDestroyed());
    }

    @Test
    public void fillPaintsShapeCellsAndBackground()
    {
        _activity = start();
        menu(_activity, R.id.edit_shape_rectangle);
        CSObject rectangle = page().getCurObject();
        // Fill on a shape, with swatch 3 and OK, sets a colour fill of red.
        action(CSObject.OBJECT_FILL);
        pickColor(3);
        button(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(CSObject.FILLTYPE.COLORFILL.ordinal(), rectangle.fill.fillType);
        assertEquals(Color.RED, rectangle.fill.fillColor);

        // Fill on a newly inserted table colours its cells; cell (2, 3) is the one checked, with
        // swatch 5, yellow.
        menu(_activity, R.id.edit_table);
        CSTable table = (CSTable) page().getCurObject();
        action(CSObject.OBJECT_FILL);
        pickColor(5);
        button(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Color.YELLOW, table.tableView.cellOfTable(2, 3).fill.fillColor);

        Page shown = thumbnails().getCurrentPage();
        // Background Fill acts on the current page's background. Cancel keeps the saved colour,
        // and the same swatch 6 with OK stores 0xFF4CAF50.
        int background = shown.background.fill.fillColor;
        menu(_activity, R.id.edit_background_fill);
        pickColor(6);
        button(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(background, shown.background.fill.fillColor);
        menu(_activity, R.id.edit_background_fill);
        pickColor(6);
        button(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0xFF4CAF50, shown.background.fill.fillColor);
    }

    @Test
    public void exportCopiesThePictureToTheChosenFile() throws Exception
    {
        _activity = start();
        insertPicture();
        // Export on the selected picture must ask for a target with ACTION_CREATE_DOCUMENT.
        // getNextStartedActivityForResult also takes the request off the queue.
        action(CSObject.OBJECT_EXPORT);
        ShadowActivity.IntentForResult request = shadowOf(_activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());

        Uri uri = Uri.parse("content://documents/exported.png");
        ByteArrayOutputStream chosen = new ByteArrayOutputStream();
        // The chosen URI is backed by an in-memory stream, so the bytes the editor writes can be
        // compared with the picture's file byte for byte.
        shadowOf(app().getContentResolver()).registerOutputStream(uri, chosen);
        shadowOf(_activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle(300);
        assertArrayEquals(Files.readAllBytes(new File(((CSImage) page().getCurObject()).name).toPath()), chosen.toByteArray());
    }

    @Test
    public void saveWritesTheDocumentAndReturns()
    {
        _activity = start();
        // A text object is inserted before Save. Save must finish the editor with RESULT_OK and
        // write a non-empty Untitled.xps in the files directory, the DOCUMENT_NAME that start()
        // stored.
        menu(_activity, R.id.edit_text);
        assertTrue(menu(_activity, R.id.edit_save));
        assertTrue(_activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(_activity).getResultCode());
        assertTrue(new File(app().getFilesDir(), "Untitled.xps").length() > 0);
    }

    //======== rules the jobs rest on ========

    @Test
    public void thumbnailFilesFollowTheirPagesOnInsertAndDelete() throws Exception
    {
        _activity = start();
        ThumbnailFragment thumbnails = thumbnails();
        Page first = thumbnails.getCurrentPage();
        menu(_activity, R.id.edit_add_page);
        Page second = thumbnails.getCurrentPage();
        // The second page gets a red background, so its thumbnail file holds red pixels and the
        // first page's file does not.
        menu(_activity, R.id.edit_background_fill);
        pickColor(3);
        button(dialog(), AlertDialog.BUTTON_POSITIVE);

        // a page inserted between them must not take over the second page's file
        thumbnails.getView().<RecyclerView>findViewById(R.id.thumbnail_RecyclerView).getChildAt(0).performClick();
        idle(300);
        // Adding a page while page 1 is current puts the new page at index 1 and pushes the second
        // page to 2. The second page must keep its file name, and the file must keep its red
        // pixels.
        String secondName = second.thumbnailName();
        menu(_activity, R.id.edit_add_page);
        assertSame(second, thumbnails.getPageAtIndex(2));
        assertEquals(secondName, second.thumbnailName());
        assertTrue(hasColor(second.thumbnailName(), Color.RED));
        assertFalse(hasColor(thumbnails.getPageAtIndex(1).thumbnailName(), Color.RED));

        // Delete removes the current page, the one just added. The second page is back at index 1,
        // still with its red file, and that file differs from page 1's.
        menu(_activity, R.id.edit_delete_page);
        assertSame(second, thumbnails.getPageAtIndex(1));
        assertTrue(hasColor(second.thumbnailName(), Color.RED));
        assertNotEquals(first.thumbnailName(), second.thumbnailName());

        // a thumbnail file that is gone leaves the page without a picture
        Page page = new Page(_activity);
        page.createThumbnail(new File(app().getCacheDir(), "gone.png").getPath(), 10, 10);
        assertNull(page.thumbnailBitmap);
    }

    @Test
    public void zoomStopsAtAQuarterAndAtFour()
    {
        _activity = start();
        // Twenty presses each way go past both limits; the scale must stay at 4 and then at 0.25.
        for (int i = 0; i < 20; i++) menu(_activity, R.id.edit_zoom_in);
        assertEquals(4f, page()._pageView.getScaleX(), 0);
        for (int i = 0; i < 20; i++) menu(_activity, R.id.edit_zoom_out);
        assertEquals(0.25f, page()._pageView.getScaleY(), 0);
    }

    /**
     * Builds an event with two pointers, ids 0 and 1, on the row y = 200, centred on x = 150 and
     * span px apart. Span 100 puts them at x = 100 and x = 200.
     */
    static MotionEvent fingers(long time, int action, float span)
    {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 150 + (i == 0 ? -span : span) / 2;
            coords[i].y = 200;
        }
        // Two pointers with precision 1 on both axes and no meta state, flags or edge flags; the
        // down time equals the event time.
        return MotionEvent.obtain(time, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Two fingers from px apart move in 40 steps until they are to px apart, and lift.
     */
    static void pinch(View view, float from, float to)
    {
        long now = SystemClock.uptimeMillis();
        // Puts pointer index 1 into the action bits, so the POINTER_DOWN and POINTER_UP events
        // refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The first finger lands where fingers() places pointer 0, at x = 150 - from / 2.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150 - from / 2, 200, 0));
        view.dispatchTouchEvent(fingers(now, MotionEvent.ACTION_POINTER_DOWN | second, from));
        // Each of the 40 moves, 20 ms apart, changes the span by (to - from) / 40. For 100 to 4100
        // that is 100 px per step.
        for (int i = 1; i <= 40; i++)
            view.dispatchTouchEvent(fingers(now + i * 20, MotionEvent.ACTION_MOVE, from + (to - from) * i / 40));
        // The second finger lifts at 820 ms, after the last move at 800, and the first finger
        // lifts at 840.
        view.dispatchTouchEvent(fingers(now + 820, MotionEvent.ACTION_POINTER_UP | second, to));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 840, MotionEvent.ACTION_UP, 150 - to / 2, 200, 0));
        idle(300);
    }

    @Test
    public void pinchZoomsWithinTheBounds()
    {
        _activity = start();
        View scrollView = page().getView().findViewById(R.id.page_ScrollView);
        // spreading the fingers far enough stops at the largest factor, 4, where Zoom in stays
        pinch(scrollView, 100, 4100);
        assertEquals(4f, page()._pageView.getScaleX(), 0);
        // At the pinch's maximum, Zoom In must leave the scale at 4.
        menu(_activity, R.id.edit_zoom_in);
        assertEquals(4f, page()._pageView.getScaleX(), 0);

        // a scroll view made in code, with only a context, pinches as well
        VScrollView made = new VScrollView(_activity);
        // The page fragment and the bounds 0.25 and 4 are handed to the new view. Pinching in from
        // 4100 to 100 px must stop at the lower bound on the fragment's page view.
        made.setOnScrollViewZooming(page(), 0.25f, 4);
        pinch(made, 4100, 100);
        assertEquals(0.25f, page()._pageView.getScaleX(), 0);
    }

    @Test
    public void pasteLandsWhereThePageWasPressed()
    {
        _activity = start();
        menu(_activity, R.id.edit_shape_oval);
        action(CSObject.OBJECT_COPY);

        PageView pageView = page()._pageView;
        long now = SystemClock.uptimeMillis();
        // A down at (30, 40) on the page view marks where the page was pressed. Paste must put the
        // copy's origin there, with its owner field 0.
        pageView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 40, 0));
        action(CSObject.OBJECT_PASTE);

        CSObject copy = page().getCurObject();
        assertEquals(2, thumbnails().getCurrentPage().objects.size());
        assertEquals(30, copy.frame().origin.x, 0);
        assertEquals(40, copy.frame().origin.y, 0);
        assertEquals(0, copy.owner);
    }

    /**
     * A finger on the window, through the scroll views: down at (x, y), then a move to each
     * (x + dx * i / steps, y + dy * i / steps), held ms apart, and up where it ends.
     */
    static void finger(View window, float x, float y, float dx, float dy, int steps, long hold)
    {
        // Each move takes its event time from the clock after the idle, so the finger is really
        // held down between events. With hold 100 and 10 steps, it stays down for about a second
        // before lifting.
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= steps; i++) {
            idle(hold);
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle(300);
    }

    static View shownText(View view, String text)
    {
        // Depth-first search for a TextView whose text equals the string. isShown also requires
        // the view's ancestors to be visible.
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shownText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The shown item with that text in a floating window, outside the activity's own. */
    View floatingItem(String text)
    {
        View found = null;
        // Searches every root view the window manager holds except the activity's decor view, so
        // only popups and other floating windows are searched. The first match is kept.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews())
            if (found == null && root != _activity.getWindow().getDecorView()) found = shownText(root, text);
        return found;
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void longPressAfterADragOpensThePasteMenu()
    {
        _activity = start();
        menu(_activity, R.id.edit_shape_rectangle);
        CSObject rectangle = page().getCurObject();
        View window = _activity.getWindow().getDecorView();
        int[] at = new int[2];
        // The rectangle's handle tagged "7" is pressed 24 px inside its top-left corner, in window
        // coordinates. It is then dragged 50, 50 in ten steps 20 ms apart, through the decor view.
        childTagged(rectangle.handler, "7").getLocationInWindow(at);
        finger(window, at[0] + 24, at[1] + 24, 50, 50, 10, 20);
        // Copy happens after the resize, so the copied rectangle has the new size.
        action(CSObject.OBJECT_COPY);

        // a held finger on the empty page still reports small moves
        page()._pageView.getLocationInWindow(at);
        // Ten zero-length moves, 100 ms apart, at (30, 40) on the page view; the Paste item must
        // then appear in a floating window.
        finger(window, at[0] + 30, at[1] + 40, 0, 0, 10, 100);
        View paste = floatingItem("Paste");
        assertNotNull(paste);
        ((View) paste.getParent()).performClick();
        idle(300);

        CSObject copy = page().getCurObject();
        assertEquals(2, thumbnails().getCurrentPage().objects.size());
        assertEquals(30, copy.frame().origin.x, 0);
        assertEquals(40, copy.frame().origin.y, 0);
        // The pasted copy keeps the width the drag gave the rectangle.
        assertEquals(rectangle.frame().size.width, copy.frame().size.width, 0);
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void mergedCellIsCopiedSelectedWholeAndShrinksWithItsRows()
    {
        _activity = start();
        menu(_activity, R.id.edit_table);
        CSTable table = (CSTable) page().getCurObject();
        // After the merge, the table holds one merged cell. The text AB is typed into it to check
        // that a copy carries the text along.
        table.tableView.mergeCells(1, 2, 0, 2);
        table.tableView.mergedCells().get(0).textView.getEditableText().append("AB");

        // the floating menu's Copy names the table it was shown for
        final CSHandler editor = CSObject.msgHandler;
        // The static msgHandler is wrapped to record each message's object before passing the
        // message on. It is put back right after the click, because later steps and tests use the
        // same static handler.
        final Object[] sent = {null};
        CSObject.msgHandler = new CSHandler() {
            @Override
            public void handleBlockedMessage(Message msg) {
                sent[0] = msg.obj;
                editor.handleBlockedMessage(msg);
            }
        };
        View copyItem = floatingItem("Copy");
        ((View) copyItem.getParent()).performClick();
        idle(300);
        CSObject.msgHandler = editor;
        // The Copy message carried the table the menu was shown for as its object.
        assertSame(table, sent[0]);

        action(CSObject.OBJECT_PASTE);
        CSTable copy = (CSTable) page().getCurObject();
        assertNotSame(table, copy);
        assertEquals("AB", copy.tableView.mergedCells().get(0).textView.getText().toString());

        // a touch on a covered cell selects the merged cell's two rows and two columns
        CGRect cell = copy.tableView.cellOfTable(2, 1).frame();
        long now = SystemClock.uptimeMillis();
        copy.onBeginSelectCell(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                cell.origin.x + 5, cell.origin.y + 5, 0));
        assertEquals(2, copy.tableHeader.columnHeader().countOfSelectedCol);
        assertEquals(2, copy.tableHeader.rowHeader().countOfSelectedRow);

        // Deleting row 2 must leave the merged cell spanning one row and still two columns.
        copy.onRowAction(2, CSTableHeader.TABLEACTION.TABLEACTION_DELETEROW);
        assertEquals(1, copy.tableView.mergedCells().get(0).rowSpan);
        assertEquals(2, copy.tableView.mergedCells().get(0).columnSpan);
    }

    @Test
    public void longPressLowOnAScrolledPageOpensThePasteMenu()
    {
        _activity = start();
        menu(_activity, R.id.edit_shape_rectangle);
        action(CSObject.OBJECT_COPY);
        View window = _activity.getWindow().getDecorView();
        // The page is scrolled 500 px down. The finger then goes 600 px below the page view's top
        // in window coordinates, low on the scrolled page, and a held press there must still show
        // Paste.
        page().getView().findViewById(R.id.page_ScrollView).scrollTo(0, 500);
        idle(100);
        int[] at = new int[2];
        page()._pageView.getLocationInWindow(at);
        finger(window, at[0] + 30, at[1] + 600, 0, 0, 10, 100);
        View paste = floatingItem("Paste");
        assertNotNull(paste);
    }
}
