/*
 * Drives MainActivity's library screen end to end under Robolectric: sorting tabs, the
 * new-document dialog, imports from VIEW and SEND intents, edit-mode duplicate, rename, delete,
 * send and share, and the support and purchases menu entries. Each test plants files in the app's
 * files directory with chosen sizes and modification times. It then starts the activity and
 * advances the main looper by fixed spans so posted work finishes. The helpers read card names
 * from the RecyclerView, click cards and tabs, press action-bar menu items and confirm the latest
 * dialog. Results are checked through started intents, the "shared" preferences and the files left
 * on disk.
 */
package com.telrelix.xpsexpert;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library screen's jobs, driven through MainActivity as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private final Application _app = RuntimeEnvironment.getApplication();
    /**
     * Set by start and read by every other helper, so start must run before menu, card, tab, names
     * or started.
     */
    private MainActivity _activity;

    private File file(File dir, String name, int size, long modified) throws IOException
    {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        // The modification time decides the order of the first tab, so each test gives its
        // documents distinct times.
        f.setLastModified(modified);
        return f;
    }

    private File doc(String name, int size, long modified) throws IOException
    {
        return file(_app.getFilesDir(), name, size, modified);
    }

    private static void idle(long ms)
    {
        // Advances the main looper's clock by ms and runs every post that falls due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private void start(Intent intent)
    {
        _activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(100);
    }

    private void start()
    {
        start(new Intent(Intent.ACTION_MAIN));
    }

    private void menu(int id)
    {
        Toolbar bar = _activity.findViewById(R.id.action_bar);
        bar.getMenu().performIdentifierAction(id, 0);
        idle(100);
    }

    private static AlertDialog dialog()
    {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog)
    {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(500);
    }

    private List<String> names()
    {
        RecyclerView list = _activity.findViewById(R.id.recyclerView);
        List<String> names = new ArrayList<>();
        // Reads only the attached child views in screen order, which is the sort order the list
        // shows.
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        return names;
    }

    private void card(String name)
    {
        RecyclerView list = _activity.findViewById(R.id.recyclerView);
        // The card is found by its place in names(). A name that is not on screen gives -1,
        // getChildAt returns null, and the click throws.
        list.getChildAt(names().indexOf(name)).performClick();
        idle(100);
    }

    private void tab(int position)
    {
        ((TabLayout) _activity.findViewById(R.id.tabLayout)).getTabAt(position).select();
        idle(100);
    }

    /** The next activity the app started, past the permission request made at start. */
    private Intent started()
    {
        Intent intent = shadowOf(_activity).getNextStartedActivity();
        // Each call consumes intents, so a second call returns a later one, and null means nothing
        // else was started.
        while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()))
            intent = shadowOf(_activity).getNextStartedActivity();
        return intent;
    }

    private static SharedPreferences prefs()
    {
        // Document state lives in the preferences file named shared, not the default preferences
        // the language setting uses.
        return RuntimeEnvironment.getApplication().getSharedPreferences("shared", 0);
    }

    @Test
    public void listsDocumentsAndEachTabSortsBothWays() throws Exception
    {
        doc("a.xps", 3000, 2000000000000L);
        doc("b.xps", 1536, 3000000000000L);
        doc("c.xps", 2000, 1000000000000L);
        doc("empty.xps", 0, 1000000000000L);
        doc("notes.txt", 10, 1000000000000L);
        // Only the three non-empty .xps files are expected; empty.xps and notes.txt are filtered
        // out.
        start();

        // Tab 0 starts sorted by modification time, newest first: b (3000000000000), a
        // (2000000000000), c (1000000000000).
        assertEquals(Arrays.asList("b.xps", "a.xps", "c.xps"), names());
        RecyclerView list = _activity.findViewById(R.id.recyclerView);
        // b.xps has 1536 bytes, and 1536 / 1024 gives the 1.5 KB shown on the first card.
        assertEquals("1.5 KB", ((TextView) list.getChildAt(0).findViewById(R.id.size)).getText().toString());
        // Tab 1 sorts by name, and selecting the already selected tab reverses that order.
        tab(1);
        assertEquals(Arrays.asList("a.xps", "b.xps", "c.xps"), names());
        tab(1);
        assertEquals(Arrays.asList("c.xps", "b.xps", "a.xps"), names());
        // Tab 2 sorts by size, smallest first: b 1536, c 2000, a 3000 bytes.
        tab(2);
        assertEquals(Arrays.asList("b.xps", "c.xps", "a.xps"), names());

        card("a.xps");
        idle(300);
        // A RESULT_OK return from the opened document puts the screen back on tab 0 in its
        // newest-first order. Selecting tab 0 again then flips it to oldest first.
        shadowOf(_activity).receiveResult(started(), Activity.RESULT_OK, null);
        idle(100);
        assertEquals(0, ((TabLayout) _activity.findViewById(R.id.tabLayout)).getSelectedTabPosition());
        assertEquals(Arrays.asList("b.xps", "a.xps", "c.xps"), names());
        tab(0);
        assertEquals(Arrays.asList("c.xps", "a.xps", "b.xps"), names());
    }

    @Test
    public void newDocumentStartsTheEditorAtTheChosenPaperSize()
    {
        start();
        assertEquals(TextView.VISIBLE, _activity.findViewById(R.id.tip_textView).getVisibility());

        // The dialog opens on 8.5 by 11 inches. Switching to cm multiplies by 2.54, giving 21.59
        // by 27.94.
        menu(R.id.menu_new);
        AlertDialog dialog = dialog();
        EditText width = dialog.findViewById(R.id.width_editText);
        EditText height = dialog.findViewById(R.id.height_editText);
        assertEquals("8.5", width.getText().toString());
        assertEquals("11", height.getText().toString());
        dialog.findViewById(R.id.cm_radioButton).performClick();
        assertEquals("21.59", width.getText().toString());
        assertEquals("27.94", height.getText().toString());
        ok(dialog);

        // The page size is stored in points times display density: 8.5 × 72 = 612 and 11 × 72 =
        // 792.
        Intent intent = started();
        assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());
        float density = _app.getResources().getDisplayMetrics().density;
        assertTrue(prefs().getBoolean("IS_NEW", false));
        // A new document is named Untitled.xps in the files directory and is built from blank.xps
        // under the cache's Blank Page Sizes folder.
        assertEquals(new File(_app.getFilesDir(), "Untitled.xps").getAbsolutePath(), prefs().getString("DOCUMENT_NAME", null));
        assertEquals(new File(_app.getCacheDir(), "Blank Page Sizes/blank.xps").getAbsolutePath(), prefs().getString("ORIGIN_DOCUMENT_NAME", null));
        assertEquals(612 * density, prefs().getFloat("PAGE_WIDTH", 0), 0.1f);
        assertEquals(792 * density, prefs().getFloat("PAGE_HEIGHT", 0), 0.1f);
    }

    @Test
    public void customizedSizeConvertsUnitsAndKeepsWithinLimits()
    {
        start();
        // Each pass types one width for the last paper category. The empty value, 0.1 and 200.1
        // must start nothing, while 0.5 reaches the editor.
        for (String value : new String[]{"", "0.1", "200.1", "0.5"})
        {
            menu(R.id.menu_new);
            AlertDialog dialog = dialog();
            Spinner category = dialog.findViewById(R.id.paper_category_spinner);
            category.setSelection(category.getCount() - 1);
            idle(100);
            EditText width = dialog.findViewById(R.id.width_editText);
            assertTrue(width.isEnabled());
            width.setText("10");
            dialog.findViewById(R.id.cm_radioButton).performClick();
            // 10 inches × 2.54 = 25.4 cm, and converting back gives exactly 10 again.
            assertEquals("25.4", width.getText().toString());
            dialog.findViewById(R.id.inch_radioButton).performClick();
            assertEquals("10", width.getText().toString());
            width.setText(value);
            ok(dialog);
            if (!value.equals("0.5"))
                assertNull(value, started());
        }
        assertEquals(EditActivity.class.getName(), started().getComponent().getClassName());
        // 0.5 inch × 72 = 36 points, scaled by density for the stored width.
        assertEquals(36 * _app.getResources().getDisplayMetrics().density, prefs().getFloat("PAGE_WIDTH", 0), 0.01f);
    }

    @Test
    public void viewIntentCopiesAnXpsInUnderAFreeNameAndRefusesOtherFiles() throws Exception
    {
        // report.xps already exists, so the viewed file must land under the next free name, report
        // 2.xps. Its 100-byte length tells it apart from the 10-byte original.
        doc("report.xps", 10, 1000000000000L);
        File outside = file(_app.getExternalCacheDir(), "report.xps", 100, 2000000000000L);
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(outside)));
        idle(500);
        File copied = new File(_app.getFilesDir(), "report 2.xps");
        assertEquals(100, copied.length());
        assertEquals(EditActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(copied.getAbsolutePath(), prefs().getString("ORIGIN_DOCUMENT_NAME", null));

        // A file that is not .xps is refused: nothing is copied, the activity ends with
        // RESULT_CANCELED, and no editor is started.
        File text = file(_app.getExternalCacheDir(), "notes.txt", 100, 2000000000000L);
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(text)));
        idle(500);
        assertFalse(new File(_app.getFilesDir(), "notes.txt").exists());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(_activity).getResultCode());
        assertNull(started());
    }

    @Test
    public void editModeDuplicatesRenamesAndDeletesSelectedDocuments() throws Exception
    {
        doc("a.xps", 100, 2000000000000L);
        doc("b.xps", 200, 1000000000000L);
        start();
        // In edit mode a card click selects it and the menu acts on the selection. Duplicating
        // a.xps gives "a copy.xps" with the same 100 bytes.
        menu(R.id.menu_edit);
        card("a.xps");
        menu(R.id.doc_duplicate);
        assertEquals(100, new File(_app.getFilesDir(), "a copy.xps").length());

        menu(R.id.menu_edit);
        card("b.xps");
        // "a" clashes with the existing a.xps and the empty name is invalid, so both are refused
        // with a toast. Only "c" renames b.xps to c.xps.
        for (String name : new String[]{"a", "", "c"})
        {
            menu(R.id.doc_rename);
            AlertDialog dialog = dialog();
            ((EditText) dialog.findViewById(R.id.editText)).setText(name);
            ok(dialog);
        }
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Invalid file name", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(_app.getFilesDir(), "b.xps").exists());
        assertEquals(200, new File(_app.getFilesDir(), "c.xps").length());

        menu(R.id.menu_edit);
        card("a.xps");
        card("c.xps");
        menu(R.id.doc_delete);
        AlertDialog dialog = dialog();
        // The prompt counts the selection, here a.xps and c.xps, so afterwards only "a copy.xps"
        // is listed.
        assertEquals("Delete 2 documents?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ok(dialog);
        assertEquals(Arrays.asList("a copy.xps"), names());
        assertFalse(new File(_app.getFilesDir(), "a.xps").exists());
        assertFalse(new File(_app.getFilesDir(), "c.xps").exists());
    }

    @Test
    public void sendMailsCopiesAndShareSavesTheFirstWhereThePickerSays() throws Exception
    {
        doc("a.xps", 100, 2000000000000L);
        doc("b.xps", 200, 1000000000000L);
        start();
        menu(R.id.menu_edit);
        card("a.xps");
        card("b.xps");
        menu(R.id.doc_send);
        // Send wraps an ACTION_SEND_MULTIPLE intent in a chooser. Its EXTRA_STREAM uris follow the
        // selection order, so the second holds b.xps's 200 bytes.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(200, new File(uris.get(1).getPath()).length());

        // Share asks for a destination with ACTION_CREATE_DOCUMENT titled after the first selected
        // document, then writes that document's 100 bytes to the returned uri.
        menu(R.id.doc_share);
        ShadowActivity.IntentForResult create = shadowOf(_activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals("a.xps", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        File target = new File(_app.getExternalCacheDir(), "saved.xps");
        shadowOf(_activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertEquals(100, target.length());
    }

    @Test
    public void contentUrisImportWhatTheStreamHoldsAndShareTheFirstSelected() throws Exception
    {
        doc("a.xps", 100, 2000000000000L);
        doc("b.xps", 200, 1000000000000L);
        // a provider stream may report no bytes available before the first read
        Uri in = Uri.parse("content://provider/report.xps");
        shadowOf(_app.getContentResolver()).registerInputStream(in, new ByteArrayInputStream(new byte[50]) {
            @Override
            public synchronized int available() { return 0; }
        });
        // All 50 bytes must land in report.xps, named from the filename extra, even though
        // available() reports 0, so the import reads until the stream ends.
        start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, in).putExtra("filename", "report.xps"));
        assertEquals(50, new File(_app.getFilesDir(), "report.xps").length());

        start();
        menu(R.id.menu_edit);
        card("a.xps");
        card("b.xps");
        menu(R.id.doc_share);
        Uri out = Uri.parse("content://provider/saved.xps");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(_app.getContentResolver()).registerOutputStream(out, saved);
        // The cursor answers every column with saved.xps, which gives the share path a display
        // name for the content uri it writes to.
        shadowOf(_app.getContentResolver()).setCursor(out, new BaseCursor() {
            @Override
            public boolean moveToFirst() { return true; }
            @Override
            public String getString(int column) { return "saved.xps"; }
            @Override
            public void close() { }
        });
        shadowOf(_activity).receiveResult(shadowOf(_activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(out));
        // Only the first selected document, a.xps, is written: 100 bytes rather than both files.
        assertEquals(100, saved.size());
    }

    @Test
    public void supportOpensAMailChooserAddressedToSupport()
    {
        start();
        menu(R.id.menu_support);
        // Support opens a chooser around ACTION_SENDTO with a bare mailto: uri and exactly one
        // recipient in EXTRA_EMAIL.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
    }

    @Test
    public void purchasesOpensThePurchaseScreen()
    {
        start();
        menu(R.id.menu_purchases);
        assertEquals(PurchasesActivity.class.getName(), started().getComponent().getClassName());
    }
}
