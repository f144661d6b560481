/*
 * Lists XPS files found in the public Documents, Downloads, Music, Pictures and Movies folders and
 * in one extra storage directory, grouped by folder, and returns the chosen file to the caller.
 * onStart rebuilds the shared _scannedFolders list on every start. Each ScannedFolder constructor
 * lists its directory and, for standard folders, calls back into onScanedFolder so that subfolders
 * are appended to the same list recursively. Folders with no documents are then dropped, and a
 * fresh FileItemAdapter reads sections and rows directly from that list. Tapping a row finishes
 * with RESULT_OK, and the Up button finishes with RESULT_CANCELED.
 */
package com.telrelix.xpsexpert;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrelix.sectionedrecyclerview.SimpleSectionedAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocalActivity extends AppCompatActivity {
    private RecyclerView _recylerView;
    /**
     * One entry per scanned directory, in the order the scans finish. A parent's subfolders are
     * appended before the parent itself, because they are added from inside the parent's
     * constructor. The adapter indexes sections straight into this list.
     */
    private ArrayList<ScannedFolder> _scannedFolders;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is replaced by one configured with the locale stored by LocaleManager,
        // so this activity's resources load in the chosen language.
        super.attachBaseContext(new LocaleManager(base).setLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_local);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Created once here; onStart clears and refills the same list object each time.
        _scannedFolders = new ArrayList<>();

        _recylerView = findViewById(R.id.loacl_recylerView);
        _recylerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Cancelling tells the caller that no document was chosen.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * All scanning happens in the constructor. Only files with an xps extension, in any letter
     * case, and a positive size are kept.
     */
    private final class ScannedFolder {
        private String _folder;
        private ArrayList<XPSDocument> _documents;

        ScannedFolder(LocalActivity activity, File folder, boolean isStdPath) {
            _folder = folder.getAbsolutePath();
            _documents = new ArrayList<>();

            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        // Subfolders of standard folders are scanned as folders of their own
                        if (isStdPath) {
                            // The child scan finishes and adds itself to the activity's list
                            // before this constructor returns. With isStdPath true, the whole tree
                            // below a standard folder is therefore walked, and each directory
                            // becomes its own section.
                            activity.onScanedFolder(file, isStdPath);
                        }
                    } else {
                        String fileName = file.getAbsolutePath();
                        String fileExt = HelpUtil.pathExternsion(fileName);
                        if (fileExt.compareToIgnoreCase("xps") == 0) {
                            XPSDocument document = new XPSDocument();
                            document.initWithName(fileName);
                            // Documents that report a size of zero, such as empty files, are not
                            // listed.
                            if (document.getSize() > 0) {
                                _documents.add(document);
                            }
                        }
                    }
                }
            }
        }

        public String getFolder() {
            return _folder;
        }

        public ArrayList<XPSDocument> getDocuments() {
            return _documents;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Clearing first keeps a return to this activity from duplicating sections.
        _scannedFolders.clear();

        Boolean isStdPath = true;

        String targetPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
        File targetFolder = new File(targetPath);
        if (targetFolder.exists()) {
            ScannedFolder scannedFolder = new ScannedFolder(this, targetFolder, isStdPath);
            _scannedFolders.add(scannedFolder);
        }

        targetPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        targetFolder = new File(targetPath);
        if (targetFolder.exists()) {
            ScannedFolder scannedFolder = new ScannedFolder(this, targetFolder, isStdPath);
            _scannedFolders.add(scannedFolder);
        }

        targetPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
        targetFolder = new File(targetPath);
        if (targetFolder.exists()) {
            ScannedFolder scannedFolder = new ScannedFolder(this, targetFolder, isStdPath);
            _scannedFolders.add(scannedFolder);
        }

        targetPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        targetFolder = new File(targetPath);
        if (targetFolder.exists()) {
            ScannedFolder scannedFolder = new ScannedFolder(this, targetFolder, isStdPath);
            _scannedFolders.add(scannedFolder);
        }

        targetPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
        targetFolder = new File(targetPath);
        if (targetFolder.exists()) {
            ScannedFolder scannedFolder = new ScannedFolder(this, targetFolder, isStdPath);
            _scannedFolders.add(scannedFolder);
        }

        // Extra storage is only looked for while primary external storage is mounted.
        boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (sdCardExist) {
            String extPath = getExternalStoragePath();
            if (extPath != null) {
                File extFolder = new File(extPath);
                if (extFolder.exists()) {
                    // Scanned with isStdPath false, so only files directly inside this directory
                    // are listed and its subfolders are not descended into.
                    ScannedFolder scannedFolder = new ScannedFolder(this, extFolder, false);
                    _scannedFolders.add(scannedFolder);
                }
            }
        }

        // Drop folders without any XPS document
        for (int i = 0; i < _scannedFolders.size(); i++) {
            int len = _scannedFolders.get(i).getDocuments().size();
            if (len <= 0) {
                // The post-decrement keeps the index on the same slot after the shift. With
                // document counts [0, 3], index 0 is removed and the second folder moves to index
                // 0. i becomes -1 and then 0 after the increment, so that folder is still checked.
                _scannedFolders.remove(i--);
            }
        }

        // A new adapter is set on each start because the list contents were rebuilt.
        FileItemAdapter fileItemAdapter = new FileItemAdapter();
        _recylerView.setAdapter(fileItemAdapter);
    }

    /**
     * Looks for an entry beside the primary external storage directory whose path contains sdcard,
     * ignoring case. Returns the first one found, or null if there is none.
     */
    private String getExternalStoragePath() {
        List<String> pathList = new ArrayList<String>();

        String sdCardArgPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        // Top-level directory of the primary external storage path
        String root = "/";
        // For /storage/emulated/0 the split yields an empty first element, so the loop picks
        // storage and root becomes /storage. If no segment is non-empty, root stays /.
        String[] dirs = sdCardArgPath.split("/");
        for (String dir : dirs) {
            if (dir.trim().length() > 0) {
                root = "/" + dir;
                break;
            }
        }

        File folder = new File(root);
        if (folder.exists()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    // For a primary path such as /mnt/sdcard, root is /mnt and this child equals
                    // the primary directory. It is skipped, even though it contains sdcard, so the
                    // primary storage is not returned as the extra one.
                    if (file.getAbsolutePath().equals(sdCardArgPath)) {
                        continue;
                    } else if (file.getAbsolutePath().toLowerCase().contains("sdcard")) {
                        pathList.add(file.getAbsolutePath());
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            try {
                                Environment.isExternalStorageRemovable(file);
                            } catch (Throwable e) {
                                //doNothing
                            }
                        }
                    }
                }
            }
        }
        for (String name : pathList) {
            if (name != null) {
                return name;
            }
        }
        return null;
    }

    /**
     * Called from ScannedFolder's constructor during onStart. Each call scans the given folder
     * immediately, which may recurse further, and then appends that folder to _scannedFolders.
     */
    public void onScanedFolder(File folder, boolean isStdPath) {
        ScannedFolder scannedFolder = new ScannedFolder(this, folder, isStdPath);
        _scannedFolders.add(scannedFolder);
    }

    /**
     * Section i is the i-th entry of _scannedFolders, titled with its absolute path. Row offset
     * within that section is the folder's document at the same index. The list is read live, with
     * no copy.
     */
    private final class FileItemAdapter extends SimpleSectionedAdapter<FileItemViewHolder> {
        protected String getSectionHeaderTitle(int section) {
            return _scannedFolders.get(section).getFolder();
        }

        protected int getSectionCount() {
            return _scannedFolders.size();
        }

        protected int getItemCountForSection(int section) {
            return _scannedFolders.get(section).getDocuments().size();
        }

        protected FileItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            return new FileItemViewHolder(layoutInflater, parent);
        }

        protected void onBindItemViewHolder(FileItemViewHolder viewHolder, int section, int offset) {
            viewHolder.bind(_scannedFolders.get(section).getDocuments().get(offset));
        }
    }

    private final class FileItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set by bind and read by the click listener, so a tap returns whichever document the
         * recycled row currently shows.
         */
        XPSDocument _document;
        private ImageView _icon;
        private TextView _name;
        private TextView _size;
        private TextView _date;

        public FileItemViewHolder(View itemView) {
            super(itemView);
        }

        public FileItemViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.file_item, parent, false));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The intent that started this activity is reused as the result, with the
                    // chosen document's full name added under OPENDOCUMENT.
                    Intent intent = getIntent();

                    Bundle extras = new Bundle();
                    extras.putString("OPENDOCUMENT", _document.getName());
                    intent.putExtras(extras);

                    setResult(RESULT_OK, intent);
                    finish();
                }
            });

            _icon = itemView.findViewById(R.id.local_icon);
            _icon.setImageResource(R.mipmap.ic_launcher);

            _name = itemView.findViewById(R.id.local_name);
            _size = itemView.findViewById(R.id.local_size);
            _date = itemView.findViewById(R.id.local_date);
        }

        public void bind(XPSDocument document) {
            _document = document;
            _name.setText(HelpUtil.lastPath(document.getName()));
            // Bytes are shown as kilobytes with one decimal and English number formatting, e.g.
            // 1536 bytes gives 1.5 KB.
            _size.setText(String.format(Locale.ENGLISH, "%.01f KB", document.getSize()/1024.0f));
            // Uses the default locale and a 24-hour clock.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            _date.setText(df.format(_document.getDate()));
        }
    }
}
