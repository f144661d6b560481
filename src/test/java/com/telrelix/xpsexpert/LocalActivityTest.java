/*
 * Tests the local-file picker and SimpleSectionedAdapter's position mapping under Robolectric. The
 * first test writes files into the public Documents and Downloads/sub folders and starts
 * LocalActivity. It reads the RecyclerView back through rows, then taps a file and checks the
 * result the activity finishes with. The second test gives an adapter the section sizes 2, 0 and
 * 3. It creates and binds a holder for every flat position, recording header titles and
 * section.offset pairs.
 */
package com.telrelix.xpsexpert;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telrelix.sectionedrecyclerview.HeaderViewHolder;
import com.telrelix.sectionedrecyclerview.SimpleSectionedAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The local-file screen lists the non-empty .xps files of the public folders under folder
 * headers and returns the tapped one's path.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalActivityTest
{
    private final Application _app = RuntimeEnvironment.getApplication();

    /**
     * Writes size zero-valued bytes and creates missing parent folders first, so the file's length
     * is exactly size.
     */
    private static File file(File dir, String name, int size) throws IOException
    {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    /** The rows as "# title" for a header and "name size" for a file, the files of a folder in name order. */
    private static List<String> rows(RecyclerView list)
    {
        List<String> rows = new ArrayList<>();
        // Index of the first file row under the current header; it is reset after each header so
        // sorting never moves a row across folders.
        int sectionStart = 0;
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            if (list.getChildViewHolder(row) instanceof HeaderViewHolder)
            {
                rows.add("# " + ((TextView) row.findViewById(R.id.section_title)).getText());
                sectionStart = rows.size();
            }
            else
            {
                rows.add(((TextView) row.findViewById(R.id.local_name)).getText() + " " + ((TextView) row.findViewById(R.id.local_size)).getText());
                // Sorting the current folder's rows after each append makes the check independent
                // of the order the screen lists files in.
                Collections.sort(rows.subList(sectionStart, rows.size()));
            }
        }
        return rows;
    }

    @Test
    public void listsNonEmptyXpsFilesByFolderAndReturnsTheTappedPath() throws IOException
    {
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File sub = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sub");
        file(documents, "a.xps", 1536);
        file(documents, "b.XPS", 2048);
        // notes.txt and the zero-length empty.xps exist only so the expected list can show they
        // are left out, while the upper-case b.XPS is kept.
        file(documents, "notes.txt", 100);
        file(documents, "empty.xps", 0);
        File picked = file(sub, "c.xps", 512);

        Activity activity = Robolectric.buildActivity(LocalActivity.class, new Intent(_app, LocalActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.loacl_recylerView);

        // Each header carries the folder's absolute path. 1536 bytes shows as 1.5 KB and 512 as
        // 0.5 KB, which is bytes divided by 1024 with one decimal.
        assertEquals(Arrays.asList("# " + documents.getAbsolutePath(), "a.xps 1.5 KB", "b.XPS 2.0 KB",
                "# " + sub.getAbsolutePath(), "c.xps 0.5 KB"), rows(list));

        // Child 4 is c.xps, because a header, a.xps, b.XPS and a second header come before it.
        list.getChildAt(4).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(picked.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("OPENDOCUMENT"));
    }

    @Test
    public void positionsMapToSectionHeadersAndItemOffsets()
    {
        // Sizes 2, 0 and 3 give 3 headers plus 5 items, so 8 positions, and the empty middle
        // section still gets a header.
        final int[] sizes = {2, 0, 3};
        final List<String> bound = new ArrayList<>();
        SimpleSectionedAdapter<RecyclerView.ViewHolder> adapter = new SimpleSectionedAdapter<RecyclerView.ViewHolder>()
        {
            protected String getSectionHeaderTitle(int section)
            {
                return "S" + section;
            }

            protected int getSectionCount()
            {
                return sizes.length;
            }

            protected int getItemCountForSection(int section)
            {
                return sizes[section];
            }

            protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType)
            {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
            }

            protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int section, int offset)
            {
                bound.add(section + "." + offset);
            }
        };

        FrameLayout parent = new FrameLayout(_app);
        for (int position = 0; position < adapter.getItemCount(); position++)
        {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
            adapter.onBindViewHolder(holder, position);
            if (holder instanceof HeaderViewHolder)
                bound.add("#" + ((TextView) holder.itemView.findViewById(R.id.section_title)).getText());
        }
        // Offsets restart at 0 in each section. Position 5 is the first item of section 2 and is
        // recorded as 2.0, with S1 and S2 adjacent because section 1 is empty.
        assertEquals(Arrays.asList("#S0", "0.0", "0.1", "#S1", "#S2", "2.0", "2.1", "2.2"), bound);
    }
}
