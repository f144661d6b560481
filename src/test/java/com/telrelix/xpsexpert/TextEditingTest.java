/*
 * Drives EditActivity under Robolectric the way a user would. editTextBox stores the purchase
 * flag, starts the activity, inserts a text box and asks to edit it. type inserts at the cursor,
 * chooseItem picks a row from a menu's list dialog, and leave ends editing so the box's textFormat
 * is rebuilt. The tests then check either the Editable's Android spans directly or the CSParagraph
 * and CSSpan model returned by leave. type, chooseItem and leave idle the main looper so posted
 * work runs before the next assertion.
 */
package com.telrelix.xpsexpert;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.widget.ListView;

import com.telrelix.csobject.CSEditText;
import com.telrelix.csobject.CSObject;
import com.telrelix.csobject.CSParagraph;
import com.telrelix.csobject.CSSpan;
import com.telrelix.csobject.CSTable;
import com.telrelix.csobject.CSTableCell;
import com.telrelix.csobject.CSText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

import static com.telrelix.xpsexpert.EditActivityTest.app;
import static com.telrelix.xpsexpert.EditActivityTest.action;
import static com.telrelix.xpsexpert.EditActivityTest.button;
import static com.telrelix.xpsexpert.EditActivityTest.dialog;
import static com.telrelix.xpsexpert.EditActivityTest.idle;
import static com.telrelix.xpsexpert.EditActivityTest.menu;
import static com.telrelix.xpsexpert.EditActivityTest.pickColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Typing and formatting text in the editor, and the span rules PageFragment rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class TextEditingTest
{
    /**
     * Set by editTextBox, or by a test that starts the activity itself. page, chooseItem and leave
     * all read it, so one of those must run first.
     */
    EditActivity _activity;

    /**
     * A new document with one text box being edited; paid says whether "text_editor" is owned.
     */
    CSEditText editTextBox(boolean paid)
    {
        // commit writes the flag synchronously, before the activity starts. Without the flag, the
        // edit action opens the purchase screen instead of editing.
        app().getSharedPreferences("shared", 0).edit().putBoolean("text_editor", paid).commit();
        _activity = EditActivityTest.start();
        // Inserts a text box, which becomes the current object, then asks it to start editing. The
        // cast below assumes the current object is still that CSText.
        menu(_activity, R.id.edit_text);
        action(CSObject.OBJECT_EDIT);
        return ((CSText) page().getCurObject()).textView;
    }

    PageFragment page()
    {
        return (PageFragment) _activity.getSupportFragmentManager().findFragmentById(R.id.page_container);
    }

    static void type(CSEditText editText, String text)
    {
        // Inserts at the selection start, so text goes in at the cursor and a selection is not
        // replaced. The idle lets the main looper run whatever the change posted.
        editText.getText().insert(editText.getSelectionStart(), text);
        idle(100);
    }

    void chooseItem(int item, int position)
    {
        // The menu item opens a list dialog, and the row's child view at position is clicked, with
        // the position also passed as the row id. getChildAt counts only the rows on screen, so
        // the position must be visible.
        menu(_activity, item);
        ListView list = dialog().getListView();
        list.performItemClick(list.getChildAt(position), position, position);
        idle(300);
    }

    /**
     * Leaves the text, as a tap on the empty page does, so its textFormat is rebuilt.
     */
    CSParagraph[] leave(CSEditText editText)
    {
        // Sends the page-click message with no point or object, as a tap on the empty page does.
        // This ends editing and rebuilds textFormat from the spans.
        CSObject.sendMessage(PageView.N_PAGEVIEWCLICKED, 0, 0, null, null, true);
        idle(100);
        return editText.textFormat.paragraphs.toArray(new CSParagraph[0]);
    }

    @Test
    public void unpaidEditOpensThePurchaseScreen()
    {
        CSEditText editText = editTextBox(false);
        // Without the purchase, editing starts PurchasesActivity, and the text box stays unfocused
        // and not editing.
        Intent started = shadowOf(_activity).getNextStartedActivity();
        assertEquals(PurchasesActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(page().getCurObject().isEditing());
        assertFalse(editText.isFocused());
    }

    @Test
    public void typingShowsInATextBoxAndATableCell()
    {
        CSEditText editText = editTextBox(true);
        assertTrue(page().getCurObject().isEditing());
        type(editText, "Hello");
        assertEquals("Hello", editText.getText().toString());

        menu(_activity, R.id.edit_table);
        CSTable table = (CSTable) page().getCurObject();
        // Selecting cell (1, 2) first makes the edit action open that cell. Its editingCell text
        // view is the same one read back below.
        table.tableView.addSelectedCell(table.tableView.cellOfTable(1, 2));
        action(CSObject.OBJECT_EDIT);
        CSEditText cell = table.tableView.editingCell.textView;
        type(cell, "42");
        assertEquals("42", table.tableView.cellOfTable(1, 2).textView.getText().toString());
    }

    @Test
    public void formatsAWordAndTheWholeBoxIntoTextFormat()
    {
        CSEditText editText = editTextBox(true);
        type(editText, "Hello world");

        // the word "world": bold, italic, underline, red, size 24
        editText.setSelection(6, 11);
        menu(_activity, R.id.edit_bold);
        menu(_activity, R.id.edit_italic);
        menu(_activity, R.id.edit_underline);
        menu(_activity, R.id.edit_colour);
        // Swatch 3 must give red, as the later Color.RED check expects. The positive button
        // applies it.
        pickColor(3);
        button(dialog(), AlertDialog.BUTTON_POSITIVE);
        chooseItem(R.id.edit_size, 9);                       // 24
        // The underline is checked here as an Android span on the Editable; the other styles are
        // checked after leave.
        assertEquals(1, editText.getText().getSpans(6, 11, UnderlineSpan.class).length);

        // the whole box: the built-in font and centre alignment
        editText.setSelection(0, 11);
        // Entry 0 is the built-in font, Times New Roman in the assertions below. The whole box is
        // selected so the font applies to both words.
        chooseItem(R.id.edit_font, 0);
        menu(_activity, R.id.edit_align_centre);

        CSParagraph[] paragraphs = leave(editText);
        assertEquals(1, paragraphs.length);
        assertEquals(CSParagraph.TextAlignment.TextAlignmentCenter, paragraphs[0].alignment);
        // The first span covers Hello plus its space, 6 characters, and keeps regular black text.
        // The second span is world.
        CSSpan hello = paragraphs[0].spans.get(0), world = paragraphs[0].spans.get(1);
        assertEquals(6, hello.range.length);
        assertFalse(hello.isBold);
        assertEquals(Color.BLACK, hello.color);
        assertTrue(world.isBold && world.isItalic);
        assertEquals(Color.RED, world.color);
        assertEquals(24, world.fontSize, 0);
        assertEquals("Times New Roman", world.fontName);
        // bttfName is the bold font file in the activity's built-in font cache folder, and the
        // file must actually exist there.
        assertEquals(_activity.buitlInFontCacheFolder() + "Times New Roman Bold.ttf", world.bttfName);
        assertTrue(new File(world.bttfName).exists());
    }

    @Test
    public void undoTwiceThenRedoOnce()
    {
        CSEditText editText = editTextBox(true);
        type(editText, "Hello");
        type(editText, " world");
        editText.setSelection(0, 5);
        menu(_activity, R.id.edit_bold);

        // Three edits were made: two insertions and the bold. The first undo removes the bold, the
        // second removes " world", and a single redo brings back the text without the bold.
        assertTrue(menu(_activity, R.id.edit_undo));
        assertEquals(0, editText.getText().getSpans(0, 11, StyleSpan.class).length);
        assertTrue(menu(_activity, R.id.edit_undo));
        assertEquals("Hello", editText.getText().toString());
        assertTrue(menu(_activity, R.id.edit_redo));
        assertEquals("Hello world", editText.getText().toString());
        assertEquals(0, editText.getText().getSpans(0, 11, StyleSpan.class).length);
    }

    //======== span rules of PageFragment ========

    @Test
    public void unboldingTheMiddleSplitsTheSpanAroundTheSelection()
    {
        CSEditText editText = editTextBox(true);
        type(editText, "one two three");
        editText.setSelection(0, 13);
        menu(_activity, R.id.edit_bold);
        // Bold over text that is already bold turns it off for 4..7. The one span is split into
        // 0-4 and 7-13, rather than a plain span being added.
        editText.setSelection(4, 7);
        menu(_activity, R.id.edit_bold);

        Editable text = editText.getText();
        StyleSpan[] spans = text.getSpans(0, 13, StyleSpan.class);
        assertEquals(2, spans.length);
        ArrayList<String> ranges = new ArrayList<>();
        for (StyleSpan span : spans)
            ranges.add(text.getSpanStart(span) + "-" + text.getSpanEnd(span));
        assertTrue(ranges.contains("0-4") && ranges.contains("7-13"));
    }

    @Test
    public void textFormatFillsTheUnstyledRangesAroundAStyledOne()
    {
        CSEditText editText = editTextBox(true);
        type(editText, "one two three");
        editText.setSelection(4, 7);
        menu(_activity, R.id.edit_italic);

        // Three spans cover 0-4, 4-7 and 7-13. The loop checks that they follow each other without
        // gaps, that only the one starting at 4 is italic, and that they total 13.
        ArrayList<CSSpan> spans = leave(editText)[0].spans;
        assertEquals(3, spans.size());
        int location = 0;
        for (CSSpan span : spans) {
            assertEquals(location, span.range.location);
            location += span.range.length;
            assertEquals(span.range.location == 4, span.isItalic);
        }
        assertEquals(13, location);
    }

    @Test
    public void aNewSizeOrFontForAWholeTableReplacesTheOldOneInEveryCell()
    {
        // Set up by hand because no text box is needed. The inserted table is the current object
        // when the size and font are chosen.
        app().getSharedPreferences("shared", 0).edit().putBoolean("text_editor", true).commit();
        _activity = EditActivityTest.start();
        menu(_activity, R.id.edit_table);
        // Choosing 24 and then 18, and the font twice, must leave exactly one size span and one
        // typeface span in each cell, not two.
        chooseItem(R.id.edit_size, 9);                       // 24
        chooseItem(R.id.edit_size, 7);                       // 18
        chooseItem(R.id.edit_font, 0);
        chooseItem(R.id.edit_font, 0);

        CSTable table = (CSTable) page().getCurObject();
        for (CSTableCell cell : table.tableView.cells()) {
            // The cells hold no text, so the spans sit at 0..0 and a 0,0 query finds them.
            AbsoluteSizeSpan[] sizes = cell.textView.getText().getSpans(0, 0, AbsoluteSizeSpan.class);
            assertEquals(1, sizes.length);
            assertEquals(18, sizes[0].getSize());
            assertEquals(1, cell.textView.getText().getSpans(0, 0, TypefaceSpan.class).length);
        }
    }

    @Test
    public void aSpanFromTheStartIsTheFirstOfTwo()
    {
        CSEditText editText = editTextBox(true);
        type(editText, "Hello world");
        // Size 10 covers the whole text and size 20 covers world, so both overlap the query range
        // 6..11.
        editText.getText().setSpan(new AbsoluteSizeSpan(10, true), 0, 11, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        editText.getText().setSpan(new AbsoluteSizeSpan(20, true), 6, 11, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        CSSpan.Range range = new CSSpan.Range();
        // The span that starts at 0 wins over the later one, and the range receives its full
        // extent, 11.
        assertEquals(10, new Util(_activity).fontSizeStyle(page().getCurObject(), 6, 5, range), 0);
        assertEquals(11, range.length);
    }

    @Test
    public void aSelectionEndingAtANewlineTakesTheNewline()
    {
        CSEditText editText = editTextBox(true);
        type(editText, "ab\ncd");
        // The selection 0..2 stops just before the newline at index 2.
        editText.setSelection(0, 2);
        menu(_activity, R.id.edit_align_right);

        AlignmentSpan[] spans = editText.getText().getSpans(0, 5, AlignmentSpan.class);
        // The alignment span reaches 3 and takes in the newline. So only the first paragraph is
        // right-aligned, and the second keeps left alignment.
        assertEquals(3, editText.getText().getSpanEnd(spans[0]));
        CSParagraph[] paragraphs = leave(editText);
        assertEquals(CSParagraph.TextAlignment.TextAlignmentRight, paragraphs[0].alignment);
        assertEquals(CSParagraph.TextAlignment.TextAlignmentLeft, paragraphs[1].alignment);
    }
}
