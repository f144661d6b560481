/*
 * Main screen of the XPS document app. It lists the .xps files in the app's private files folder
 * as a grid and sorts them by date, name or size through three tabs. The user can open, create,
 * import, delete, duplicate, rename, email or export documents from here. Opening or creating a
 * document passes no extras: doParseXps and doCreateXps write the working folder, names, flags and
 * page size to the "shared" preferences and then start EditActivity, and its result triggers a
 * cleanup and a fresh scan. Selection lives in each XPSDocument's using flag, set by row taps in
 * edit mode and read by each document action. Files arriving from share or view intents or from
 * pickers go through handleIntentData or copyFile, get a free name from finalDocumentName and are
 * added by pushDocument.
 */
package com.telrelix.xpsexpert;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.MenuCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telrelix.csobject.CGSize;
import com.telrelix.csobject.CSHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class MainActivity extends AppCompatActivity {

    private ConstraintLayout _constraintLayout;

    /**
     * Grid of document rows; reloadDocument recalculates its GridLayoutManager span count and its
     * spacing decoration.
     */
    private RecyclerView _recylerView;

    /**
     * One grid cell showing a document's icon, name, size and date. The constructor sets the
     * selection mark from _isEditing at creation time, so a change of edit mode only shows once
     * reloadDocument installs a fresh adapter and the rows are created again.
     */
    private final class DocumentHolder extends RecyclerView.ViewHolder {
        private ImageView   _background;
        private ImageView   _icon;
        private ImageView   _selectIcon;
        private TextView    _name;
        private TextView    _size;
        private TextView    _date;

        /**
         * Mirrors _document.using for this row; select() flips both together.
         */
        private boolean _selected = false;

        XPSDocument _document = null;

        public DocumentHolder(LayoutInflater inflater, ViewGroup parent){
            super(inflater.inflate(R.layout.document_item, parent, false));

            // In edit mode a tap toggles the row's selection; otherwise it opens the bound
            // document in the editor through doParseXps. A holder that has not been bound yet has
            // a null document, and the tap is ignored.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(_isEditing){
                        select();
                    } else {
                        if (null != _document) {
                            doParseXps(_document);
                        }
                    }
                }
            });

            _background = itemView.findViewById(R.id.background);
            // The three marker bitmaps are activity fields. The first holder that needs one builds
            // it, and all rows then share it.
            if (null == _documentItemBackground) {
                createDocumentItemBackground();
            }
            _background.setImageBitmap(_documentItemBackground);

            _selectIcon = itemView.findViewById(R.id.select_icon);
            _icon = itemView.findViewById(R.id.icon);
            _icon.setImageResource(R.mipmap.ic_launcher);
            if(_isEditing){
                if(null == _documentItemUnselectedBk){
                    createDocumentItemUnselectedBk();
                }
                if(null == _documentItemSelectedBk){
                    createDocumentItemSelectedBk();
                }
                // _selected is still false for a newly built holder, so this branch draws the
                // unselected mark; bind applies the real state afterwards.
                if(_selected){
                    _icon.setAlpha(0.5f);
                    _selectIcon.setImageBitmap(_documentItemSelectedBk);
                } else {
                    _icon.setAlpha(1.f);
                    _selectIcon.setImageBitmap(_documentItemUnselectedBk);
                }
                _selectIcon.setVisibility(View.VISIBLE);
            } else {
                _selectIcon.setVisibility(View.INVISIBLE);
            }
            _name = itemView.findViewById(R.id.name);
            _size = itemView.findViewById(R.id.size);
            _date = itemView.findViewById(R.id.date);
        }

        /**
         * Only wraps a view and looks up no child views, so bind cannot be used on a holder built
         * this way.
         */
        public DocumentHolder(View itemView) {
            super(itemView);
        }

        /**
         * When selected, the icon goes to 0.5 alpha with the filled check mark; when not, full
         * alpha with the grey ring. The state is copied into _document.using.
         * showDocActionMenuItem(true) then shows the document actions only while at least one
         * document is selected.
         */
        public void select(){
            _selected ^= true;
            if(_selected){
                _icon.setAlpha(0.5f);
                _selectIcon.setImageBitmap(_documentItemSelectedBk);
                _document.using = true;
            } else {
                _icon.setAlpha(1.f);
                _selectIcon.setImageBitmap(_documentItemUnselectedBk);
                _document.using = false;
            }
            showDocActionMenuItem(true);
        }

        /**
         * The size is shown in kilobytes with one decimal, so 153600 bytes gives "150.0 KB". The
         * date uses the 24-hour pattern "yyyy-MM-dd HH:mm:ss". A document already marked as using
         * is selected again, so its mark survives a reload.
         */
        public void bind(XPSDocument document){
            _document = document;

            _name.setText(HelpUtil.lastPath(document.getName()));

            _size.setText(String.format(Locale.ENGLISH, "%.01f KB", (float)_document.getSize()/1024));

            @SuppressLint("SimpleDateFormat") SimpleDateFormat theDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            _date.setText(theDate.format(_document.getDate()));

            if(_document.using){
                // select() toggles, so _selected is forced to false first to make it end as true.
                _selected = false;
                select();
            }
        }
    }

    /**
     * Position i shows _documents.get(i); the adapter reads the activity's list directly and keeps
     * no copy of it.
     */
    private final class DocumentAdapter extends RecyclerView.Adapter<DocumentHolder > {
        @NonNull
        @Override
        public DocumentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(MainActivity.this);
            return new DocumentHolder(layoutInflater, parent);
        }

        @Override
        public void onBindViewHolder(@NonNull DocumentHolder holder, int position) {
            XPSDocument document = _documents.get(position);
            holder.bind(document);
        }

        @Override
        public int getItemCount() {
            return _documents.size();
        }
    }

    /**
     * Documents shown in the grid, in display order. pullDocuments rebuilds it from disk and
     * sortDocuments reorders it in place.
     */
    private ArrayList<XPSDocument> _documents;
    /**
     * Hint that is shown while the list is empty and hidden when it has documents.
     */
    private TextView _tipTextView;

    /**
     * Document last opened or added; doParseXps sets it and doCreateXps clears it.
     */
    private XPSDocument _curDocument;

    /**
     * Cache subfolder that is emptied and recreated on startup; its path is also stored as
     * DOCUMENT_CACHE_DIR.
     */
    private String _documentCachedFolder;

    /**
     * Holds the activity only through a weak reference, so queued messages do not keep a finished
     * activity in memory. Messages sent by onSendMessage get only CSHandler's own handling.
     */
    private static final class ActivityHandler extends CSHandler{
        WeakReference<MainActivity> _mainActivityWeakReference;
        public ActivityHandler(MainActivity mainActivity){
            _mainActivityWeakReference = new WeakReference<>(mainActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    /**
     * Bounds for a new page, checked in the paper dialog after multiplying by the display density.
     * With the 36 = 0.5 inch ratio in the note, 14400 is 200 inches. That matches the dialog hints
     * 0.5~200 in and 1.27~508 cm, since 200 × 2.54 = 508.
     */
    public static final int MIN_PAPER_WIDTH       = 36; //36像素 = 0.5英寸
    public static final int MAX_PAPER_WIDTH       = 14400;
    public static final int MIN_PAPER_HEIGHT      = 36;
    public static final int MAX_PAPER_HEIGHT      = 14400;

    /**
     * True while rows are in selection mode; the edit menu item toggles it and cancelEditing
     * resets it.
     */
    private boolean _isEditing;
    private Spinner _paperCategorySpinner;
    private Spinner _paperSubCategorySpinner;
    private Spinner _paperSizeSpinner;
    private TextView _paperSubcategoryTextview;
    private TextView _paperSizeTextView;
    private EditText _widthEditText;
    private EditText _heightEditText;
    /**
     * showPaperSizeDialog fills these fields each time it runs, and its listeners read them.
     */
    private AlertDialog _paperSizeDialog;

    /**
     * Marker bitmaps drawn once and shared by every DocumentHolder.
     */
    private Bitmap _documentItemBackground;
    private Bitmap _documentItemUnselectedBk;
    private Bitmap _documentItemSelectedBk;

    /**
     * Unit of the width and height fields in the paper dialog. The ordinals must match the order
     * of the radio buttons, because onCheckedChanged compares the checked child index with them.
     */
    public enum PAPERUNIT{
        UNIT_INCH,
        UNIT_CM
    };
    private PAPERUNIT _paperUnit = PAPERUNIT.UNIT_INCH;

    /**
     * Sort keys. The ordinals double as tab positions, so the tab order must be date, name, size.
     */
    public enum SORTTYPE{
        SORTBYDATE,
        SORTBYNAME,
        SORTBYSIZE
    }

    public enum SORTSUBTYPE{
        ASCEDNING,
        DESCENDING
    }

    private SORTTYPE _sortType;
    private SORTSUBTYPE _sortSubType;

    /**
     * Paper catalogue that showPaperSizeDialog parses from assets on first use and keeps for later
     * dialogs.
     */
    private MSPaper _msPaper;
    /**
     * Page size in pixels chosen in the paper dialog; doCreateXps writes it to preferences.
     */
    private CGSize _pageSize;
    private TabLayout _tabLayout;

    private String TAG = "MainActivity";
    public static final String extension = "xps";

    /**
     * Request codes for startActivityForResult. onActivityResult switches on them, and only the
     * edit, open, write and local-file results lead to any action.
     */
    private final int EDITDOCUMENT_REQUEST_CODE = 0;
    private final int OPENDOCUMENT_REQUEST_CODE = 1;
    private final int WRITEDOCUMENT_REQUEST_CODE = 2;
    private final int EMAILDOCUMENT_REQUEST_CODE = 3;

    private final int EMAILSUPPORT_REQUEST_CODE = 4;
    private final int LOCALFILE_REQUEST_CODE = 5;

    private ActivityHandler _activityHandler = null;

    /**
     * Kept so that showDocActionMenuItem can swap the document actions with the general items.
     * _editMenuItem is captured the first time the edit item is tapped.
     */
    private Menu _menu;
    private MenuItem _deleteMenuItem;
    private MenuItem _duplicateMenuItem;
    private MenuItem _renameMenuItem;
    private MenuItem _emailtoMenuItem;
    private MenuItem _shareMenuItem;
    private MenuItem _purchasesMenuItem;
    private MenuItem _helpMenuItem;
    private MenuItem _emailSupportMenuItem;
    private MenuItem _editMenuItem;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the saved locale before any resources load. onLanguage
        // relies on this when it calls recreate().
        super.attachBaseContext(new LocaleManager(base).setLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // The order matters. initialize builds the views and lists, and handleIntent may import
        // and open an incoming file. pullDocuments then rescans the folder, so the imported copy
        // is listed as well.
        initialize(savedInstanceState);

        handleIntent(getIntent());

        pullDocuments();
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.main_activity_menu, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);

        _menu = menu;

        _deleteMenuItem = _menu.findItem(R.id.doc_delete);
        _duplicateMenuItem = _menu.findItem(R.id.doc_duplicate);
        _renameMenuItem = _menu.findItem(R.id.doc_rename);
        _emailtoMenuItem = _menu.findItem(R.id.doc_send);
        _shareMenuItem = _menu.findItem(R.id.doc_share);
        _purchasesMenuItem = _menu.findItem(R.id.menu_purchases);
        _helpMenuItem = _menu.findItem(R.id.menu_help);
        _emailSupportMenuItem = _menu.findItem(R.id.menu_support);

        showDocActionMenuItem(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case R.id.menu_edit:{
                // Toggles edit mode and swaps the icon. Reloading rebuilds the rows so each shows
                // or hides its selection mark, and hiding the actions clears any leftover
                // selection.
                _editMenuItem = item;
                _isEditing ^= true;
                if(_isEditing){
                    item.setIcon(R.drawable.editing);
                } else {
                    item.setIcon(R.drawable.edit);
                }
                if(0 < _documents.size()) {
                    reloadDocument();
                }
                showDocActionMenuItem(false);
            }
            break;
            case R.id.menu_local: {
                // LocalActivity returns a path in the "OPENDOCUMENT" extra, which is handled under
                // LOCALFILE_REQUEST_CODE.
                Intent intent = new Intent(this, LocalActivity.class);
                startActivityForResult(intent, LOCALFILE_REQUEST_CODE);
            }
            break;
            case R.id.menu_cloud:{
                // System picker for any file type. The chosen URI comes back under
                // OPENDOCUMENT_REQUEST_CODE and is imported and opened.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, OPENDOCUMENT_REQUEST_CODE);
            }
            break;
            case R.id.menu_new:
                showPaperSizeDialog();
                break;
            case R.id.doc_delete:
                deleteDocument();
                break;
            case R.id.doc_duplicate:
                duplicateDocument();
                break;
            case R.id.doc_rename:
                renameDocument();
                break;
            case R.id.doc_send:
                sendDocument();
                break;
            case R.id.doc_share:
                shareDocument();
                break;
            case R.id.menu_support:
                onEmailSupport();
                break;
            case R.id.menu_purchases:
                PurchasesActivity.onPurchases(this, null, null);
                break;
            case R.id.menu_language:
                onLanguage();
                break;
            default:
                break;
        }

        // Every item still reaches the superclass, whatever the switch did.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart(){
        super.onStart();

        // Lets the sensor and user settings decide the orientation again each time the screen
        // becomes visible.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        setIntent(intent);

        // initialize does no work once the views exist, so a new intent only replaces the stored
        // one and is then handled as an import or open.
        initialize(null);

        handleIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data){
        switch (requestCode){
            case EDITDOCUMENT_REQUEST_CODE: {
                // Back from the editor: its working folder is deleted, the date tab is selected
                // and the list is reloaded from disk newest first, so saved or new documents
                // appear.
                clean();
                _tabLayout.getTabAt(SORTTYPE.SORTBYDATE.ordinal()).select();
                _sortType = SORTTYPE.SORTBYDATE;
                _sortSubType = SORTSUBTYPE.DESCENDING;
                pullDocuments();
            }
            break;
            case OPENDOCUMENT_REQUEST_CODE: {
                if(RESULT_OK == resultCode){
                    if(null != data) {
                        // Imports the picked content and opens it (parse true, share false).
                        handleIntentData(data.getData(), true, null, false);
                    }
                }
            }
            break;
            case WRITEDOCUMENT_REQUEST_CODE: {
                if(RESULT_OK == resultCode){
                    if(null != data) {
                        // The URI the system created for shareDocument receives the selected
                        // document's bytes (share true).
                        handleIntentData(data.getData(), false, null, true);
                    }
                }
            }
            break;
            case EMAILDOCUMENT_REQUEST_CODE: {
            }
            break;
            case  EMAILSUPPORT_REQUEST_CODE: {
            }
            break;
            case LOCALFILE_REQUEST_CODE: {
                if(RESULT_OK == resultCode){
                    if(null != data) {
                        String documentName = data.getStringExtra("OPENDOCUMENT");
                        // The path is copied into the documents folder under a free name and then
                        // opened. A failed copy returns null and nothing further happens.
                        documentName = copyFile(documentName, false, true);
                        if(null != documentName) {
                            openDocumentFromOtherApp(documentName, true);
                        }
                    }
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rotation changes the screen width, so the columns and spacing are recomputed.
        if(_documents.size() > 0 ){
            reloadDocument();
        }
    }

    /**
     * Deletes the editor working folder stored under DOCUMENT_WORKING_DIR, if there is one. The
     * preference key itself is kept.
     */
    private void clean(){
        SharedPreferences settings = getSharedPreferences("shared", 0);
        if(settings.contains("DOCUMENT_WORKING_DIR")){
            String document_working_dir = settings.getString("DOCUMENT_WORKING_DIR", null);
            if(null != document_working_dir){
                File tempWorkingDir = new File(document_working_dir);
                if(tempWorkingDir.exists()) {
                    HelpUtil.deleteFolder(tempWorkingDir);
                }
            }
        }
    }

    private HelpUtil _helpUtil = null;

    /**
     * Builds the screen once: the null check on _helpUtil and _activityHandler makes later calls,
     * such as the one from onNewIntent, do nothing. It also resets the caches. The blank-page
     * assets are copied only when their folder is missing, the last editor working folder is
     * removed, and the "cache" folder is emptied and recreated.
     */
    private void initialize(Bundle savedInstanceState) {
        if(null == _helpUtil || null == _activityHandler) {

            // requestWindowFeature must be called before setContentView, or Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题栏

            setContentView(R.layout.activity_main);

            getDelegate().setHandleNativeActionModesEnabled(false);

            // Asks at runtime for network and external-storage write access, with request code 1.
            requestPermissions(new String[]{Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);

            _constraintLayout = findViewById(R.id.constraintLayout);

            _recylerView = findViewById(R.id.recyclerView);
            // Starts with four columns; reloadDocument replaces the span count based on the screen
            // width.
            GridLayoutManager gridLayoutManager2 = new GridLayoutManager(this, 4);
            _recylerView.setLayoutManager(gridLayoutManager2);

            _tabLayout = findViewById(R.id.tabLayout);
            _tabLayout.setTabTextColors(getColor(R.color.colorPrimary), Color.WHITE);
            _tabLayout.setBackground(new BitmapDrawable(getResources(), tabBackgroundAtIndex(0)));
            // The tab position is the SORTTYPE ordinal. A newly picked tab sorts by date newest
            // first, or by name or size ascending. Tapping the active tab again flips the
            // direction. In edit mode either change ends editing, which re-sorts.
            _tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    _tabLayout.setBackground(new BitmapDrawable(getResources(), tabBackgroundAtIndex(tab.getPosition())));
                    _sortType = SORTTYPE.values()[tab.getPosition()];
                    if(_sortType == SORTTYPE.SORTBYDATE){
                        _sortSubType = SORTSUBTYPE.DESCENDING;
                    } else {
                        _sortSubType = SORTSUBTYPE.ASCEDNING;
                    }
                    if(_isEditing) {
                        cancelEditing(true);
                    } else {
                        if (_documents.size() > 0) {
                            sortDocuments();

                            reloadDocument();

                            _tipTextView.setVisibility(View.INVISIBLE);
                        } else {
                            _tipTextView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    if(_sortSubType == SORTSUBTYPE.ASCEDNING){
                        _sortSubType = SORTSUBTYPE.DESCENDING;
                    } else if( _sortSubType == SORTSUBTYPE.DESCENDING) {
                        _sortSubType = SORTSUBTYPE.ASCEDNING;
                    }
                    if(_isEditing) {
                        cancelEditing(true);
                    } else {
                        if (_documents.size() > 0) {
                            sortDocuments();

                            reloadDocument();
                        }
                    }
                }
            });

            _helpUtil = new HelpUtil();

            String workingDir = getCacheDir().getAbsolutePath();

            _activityHandler = new ActivityHandler(this);

            // The blank page templates are copied from assets only when this folder is absent; an
            // existing folder is kept as it is.
            File tempWorkingDir = new File(workingDir + "/" + "Blank Page Sizes" );
            if(!tempWorkingDir.exists()){
                tempWorkingDir.mkdir();
                if(tempWorkingDir.exists()){
                    _helpUtil.copyFilesFassets(this, "Blank Page Sizes", tempWorkingDir.getAbsolutePath());
                }
            }

            SharedPreferences settings = getSharedPreferences("shared", 0);
            SharedPreferences.Editor editor_shared = settings.edit();

            // Removes a working folder left over from an earlier editor session.
            if(settings.contains("DOCUMENT_WORKING_DIR")){
                String document_working_dir = settings.getString("DOCUMENT_WORKING_DIR", null);
                if(null != document_working_dir){
                    File tempWorkingDir2 = new File(document_working_dir);
                    if(tempWorkingDir2.exists()) {
                        HelpUtil.deleteFolder(tempWorkingDir2);
                    }
                }
            }


            // The cache folder is wiped on every start, and its path is stored only when mkdirs
            // creates it.
            _documentCachedFolder = (workingDir + "/" + "cache");
            File cachedFolder = new File(_documentCachedFolder);
            if(cachedFolder.exists()){
                HelpUtil.deleteFolder(cachedFolder);
            }

            if(cachedFolder.mkdirs()){
                editor_shared.putString("DOCUMENT_CACHE_DIR", _documentCachedFolder);
                editor_shared.commit();
            }

            _curDocument = null;
            _documents = new ArrayList<XPSDocument>();

            _sortType = SORTTYPE.SORTBYDATE;
            _sortSubType = SORTSUBTYPE.DESCENDING;

            _isEditing = false;
            _paperSizeDialog = null;
            _paperCategorySpinner = null;
            _paperSubCategorySpinner = null;
            _paperSizeSpinner = null;
            _paperSubcategoryTextview = null;
            _paperSizeTextView = null;
            _widthEditText = null;
            _heightEditText = null;
            _paperUnit = PAPERUNIT.UNIT_INCH;

            _tipTextView = findViewById(R.id.tip_textView);

            _msPaper = null;

            _pageSize = new CGSize();
        }
    }

    /**
     * Draws the tab strip background for the selected tab: a 219 × 40 dp rounded outline in the
     * primary colour with 5 dp corners and a 2 dp stroke, split into thirds with the selected
     * third filled. For the first tab the left third is filled with rounded corners, a plain rect
     * squares off its inner right edge, and a divider is drawn at two thirds. The last tab mirrors
     * this. Any other index fills the middle third, whose edges act as the dividers.
     */
    private Bitmap tabBackgroundAtIndex(int index) {

        int width = DensityUtil.dip2px(MainActivity.this, 219);
        int height = DensityUtil.dip2px(MainActivity.this, 40);

        int rounded = DensityUtil.dip2px(MainActivity.this, 5);
        int strokeWidth = DensityUtil.dip2px(MainActivity.this, 2);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getColor(R.color.colorPrimary));
        paint.setStrokeWidth(strokeWidth);

        Path path = new Path();

        // Inset by half the stroke, so the whole line lies inside the bitmap.
        path.addRoundRect(strokeWidth/2, strokeWidth/2, width - strokeWidth/2, height - strokeWidth/2, rounded, rounded, Path.Direction.CW);

        canvas.drawPath(path, paint);

        if(index == 0){
            path.reset();
            path.addRoundRect(0, 0, width/3, height, rounded, rounded, Path.Direction.CW);

            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);

            path.reset();
            path.addRect(width/3 - rounded/2, 0, width/3, height, Path.Direction.CW);

            canvas.drawPath(path, paint);

            path.reset();
            paint.setStyle(Paint.Style.STROKE);

            path.moveTo(width*2/3-strokeWidth/2, 0);
            path.lineTo(width*2/3-strokeWidth/2, height);
            canvas.drawPath(path, paint);

        } else if(index == _tabLayout.getTabCount() - 1){
            path.reset();
            path.addRoundRect(width*2/3, 0, width, height, rounded, rounded, Path.Direction.CW);

            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);

            path.reset();
            path.addRect(width*2/3, 0, width*2/3 + rounded/2, height, Path.Direction.CW);

            canvas.drawPath(path, paint);

            path.reset();
            paint.setStyle(Paint.Style.STROKE);

            path.moveTo(width/3-strokeWidth/2, 0);
            path.lineTo(width/3-strokeWidth/2, height);
            canvas.drawPath(path, paint);
        } else {
            path.reset();
            path.addRect(width/3, 0, width*2/3, height, Path.Direction.CW);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);
        }

        return bitmap;
    }

    /**
     * Private files folder with a trailing separator; documents live directly in it.
     */
    private String pathOfMyDocuments(){

        return getFilesDir().getAbsolutePath() + File.separator;
    }

    /**
     * Each file with an xps extension (any case) and a size above zero becomes an XPSDocument; a
     * 0-byte "a.XPS" is skipped. The list is then sorted, which also refreshes the grid, and the
     * empty hint is toggled.
     */
    private void pullDocuments(){

        if(null != _documents){
            _documents.clear();
            _documents = null;
        }

        _documents = new ArrayList<XPSDocument>();

        File myDocumentsDir = new File(pathOfMyDocuments());
        File documentFiles[] = myDocumentsDir.listFiles();
        // listFiles returns null when the folder is missing or unreadable; in that case the list
        // stays empty.
        if(null == documentFiles) {
            return;
        }

        for(File documentFile : documentFiles) {
            String documentName = documentFile.getAbsolutePath();
            if (0 == HelpUtil.pathExternsion(documentName).compareToIgnoreCase(extension)) {
                XPSDocument document = new XPSDocument();
                document.initWithName(documentName);
                if (document.getSize() > 0) {
                    _documents.add(document);
                }
            }
        }

        if(_documents.size() > 0){
            sortDocuments();

            _tipTextView.setVisibility(View.INVISIBLE);
        } else {
            _tipTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds the document to the grid and, when parse is true, opens it in the editor 200 ms later.
     * Editing is ended first, so the selection is cleared before the new entry appears.
     */
    private void openDocumentFromOtherApp(String documentName, boolean parse){
        if(_isEditing) {
            cancelEditing(true);
        }

        // pushDocument selects the date tab, and the tab listener sorts and reloads the grid.
        _curDocument = pushDocument(documentName);

        if(parse){
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doParseXps(_curDocument);
                }
            }, 200);
        }
    }

    /**
     * Appends the document without the size check that pullDocuments applies, then forces a
     * newest-first date sort. If date was already the active tab, selecting it again counts as a
     * reselect, which flips the ASCEDNING set here to DESCENDING. Otherwise onTabSelected sets
     * DESCENDING. Either way the tab listener sorts and reloads.
     */
    private XPSDocument pushDocument(String documentName) {
        _tipTextView.setVisibility(View.INVISIBLE);

        XPSDocument document = new XPSDocument();
        document.initWithName(documentName);

        _documents.add(document);

        if( _sortType == SORTTYPE.SORTBYDATE){
            _sortSubType = SORTSUBTYPE.ASCEDNING;
        }

        _sortType = SORTTYPE.SORTBYDATE;

        _tabLayout.getTabAt(_sortType.ordinal()).select();

        return document;
    }

    /**
     * Sorts _documents in place by the current key and direction, then reloads the grid. Names are
     * compared with String.compareTo after HelpUtil.pathName, so uppercase sorts before lowercase.
     * Dates are compared in milliseconds and sizes in bytes. Equal keys return 0, and List.sort is
     * stable, so ties keep their previous order.
     */
    private void sortDocuments(){

        _documents.sort(new Comparator<XPSDocument>() {

            @Override
            public int compare(XPSDocument doc1, XPSDocument doc2) {
                if(_sortType == SORTTYPE.SORTBYNAME) {
                    String name1 = HelpUtil.pathName(doc1.getName());
                    String name2 = HelpUtil.pathName(doc2.getName());
                    if(( name1.compareTo(name2)) < 0) {
                        if(_sortSubType == SORTSUBTYPE.ASCEDNING) {
                            return -1;
                        } else {
                            return 1;
                        }
                    }
                    if(name1.compareTo(name2) > 0) {
                        if(_sortSubType == SORTSUBTYPE.ASCEDNING) {
                            return 1;
                        } else {
                            return -1;
                        }
                    }
                } else if(_sortType == SORTTYPE.SORTBYDATE) {
                    Date date1 = doc1.getDate();
                    Date date2 = doc2.getDate();
                    // A null date throws the NullPointerException caught below, and the pair then
                    // compares as equal.
                    try {
                        if (date1.getTime() < date2.getTime()) {
                            if (_sortSubType == SORTSUBTYPE.ASCEDNING) {
                                return -1;
                            } else {
                                return 1;
                            }
                        }
                        if (date1.getTime() > date2.getTime()) {
                            if (_sortSubType == SORTSUBTYPE.ASCEDNING) {
                                return 1;
                            } else {
                                return -1;
                            }
                        }
                    } catch (NullPointerException e){
                    }
                } else if(_sortType == SORTTYPE.SORTBYSIZE){
                    long size1 = doc1.getSize();
                    long size2 = doc2.getSize();
                    if (size1 < size2) {
                        if (_sortSubType == SORTSUBTYPE.ASCEDNING) {
                            return -1;
                        } else {
                            return 1;
                        }
                    }
                    if (size1 > size2) {
                        if (_sortSubType == SORTSUBTYPE.ASCEDNING) {
                            return 1;
                        } else {
                            return -1;
                        }
                    }
                }
                return 0;
            }
        });

        reloadDocument();
    }

    /**
     * 获取文件的真实路径
     *
     * @return 返回真实路径
     */
    private String getRealPathFromURI(Context context,Uri contentUri){
        // Reads the MediaStore DATA column of the first row. The cursor is closed in finally even
        // when the query or the column lookup throws.
        Cursor cursor = null;
        try{
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri,proj,null,null,null);

            //Query media store for the content Uri.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if(null != cursor){
                cursor.close();
            }
        }
    }

    /**
     * Handles share and view intents. When EXTRA_STREAM holds one or many URIs, each is imported
     * but only the last one is opened (parse true), and the optional "filename" extra names every
     * one of them. Without a stream extra, the intent's data URI is imported and opened.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if( action == Intent.ACTION_SEND || action == Intent.ACTION_SEND_MULTIPLE || action == Intent.ACTION_VIEW ) {

            Bundle bundle = intent.getExtras();
            String documentName = null;
            Uri uris[] = null;
            if(null != bundle) {
                documentName = bundle.getString("filename");
                Object object = bundle.get(Intent.EXTRA_STREAM);
                if(null != object) {
                    if(object instanceof Uri){
                        Uri uri = (Uri)object;
                        uris = new Uri[1];
                        uris[0] = uri;
                    } else if(object instanceof ArrayList) {
                        ArrayList<Uri> list = (ArrayList<Uri>)object;
                        uris = new Uri[list.size()];
                        for(int i = 0;  i < list.size(); ++i) {
                            uris[i] = list.get(i);
                        }
                    }

                    for(int i = 0; i < uris.length; ++i) {
                        Uri uri = uris[i];
                        if(i == uris.length - 1){
                            handleIntentData(uri, true, documentName, false);
                        } else {
                            handleIntentData(uri, false, documentName, false);
                        }
                    }

                    // Once the stream extras are handled, the intent data is ignored.
                    return;
                }
            }

            Uri uri = intent.getData();
            handleIntentData(uri, true, documentName, false);
        }
    }

    public void showToast(String text) {
        Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT).show();
    }

    private void showToast(int resId) {
        Toast.makeText(MainActivity.this, getString(resId), Toast.LENGTH_SHORT).show();
    }

    /**
     * Imports or exports one URI. With share false, a non-empty .xps source is copied into the
     * documents folder and opened if parse is true. With share true, the first selected document
     * (the one shareDocument offered) is written to the URI. Null URIs and URIs without a scheme
     * are ignored, and schemes other than file and content do nothing.
     */
    private void handleIntentData(Uri uri, boolean parse, String documentName, boolean share) {
        if(null == uri){
            return;
        }

        if(null == uri.getScheme()){
            return;
        }

        if(0 == uri.getScheme().compareToIgnoreCase("file")){
            try {
                // A file URI is turned into a File through java.net.URI, which decodes escapes
                // such as %20.
                File file = new File(new URI(uri.toString()));
                if(share){
                    // Only the first selected document is written; the loop stops after it.
                    for(int i = 0; i < _documents.size(); ++i){
                        XPSDocument document = _documents.get(i);
                        if(document.using){
                            shareFile(document.getName(), file.getAbsolutePath());
                            break;
                        }
                    }

                } else if (file.exists()) {
                    // An import needs a non-empty file whose extension is xps; anything else sets
                    // RESULT_CANCELED for the caller. The copy goes into the documents folder and
                    // is announced to the media scanner.
                    if(file.length() > 0 && 0 == HelpUtil.pathExternsion(file.getAbsolutePath()).compareToIgnoreCase(extension)) {
                        String sourceName = copyFile(file.getAbsolutePath(), false,true);

                        if (sourceName != null) {
                            openDocumentFromOtherApp(sourceName, parse);
                        }
                    } else {
                        setResult(RESULT_CANCELED);
                    }
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else if (0 == uri.getScheme().compareToIgnoreCase("content")) {
            // The name comes from the "filename" extra when given, otherwise from
            // HelpUtil.getContentName. With neither, the result is RESULT_CANCELED.
            if(documentName == null){
                documentName = HelpUtil.getContentName(MainActivity.this, uri);
            }
            if(documentName == null) {
                setResult(RESULT_CANCELED);
                return;
            }
            // For imports the name must end in xps (any case); an export accepts any name.
            if (null != documentName && false == share && 0 != HelpUtil.pathExternsion(documentName).compareToIgnoreCase(extension)) {
                setResult(RESULT_CANCELED);
                return;
            }
            try {
                if(share) {
                    for(int i = 0; i < _documents.size(); ++i){
                        XPSDocument document = _documents.get(i);
                        if(document.using){
                            // Try-with-resources closes both streams. A failed write is only
                            // logged, and the loop still stops after this document.
                            try (OutputStream out = getContentResolver().openOutputStream(uri);
                                 FileInputStream inputStream =  new FileInputStream(document.getName())) {
                                HelpUtil.copyStream(inputStream, out);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                } else {
                    // An unreadable URI throws FileNotFoundException, which is caught below, and
                    // nothing is imported.
                    InputStream source = getContentResolver().openInputStream(uri);

                    try (PushbackInputStream inputStream = new PushbackInputStream(source)) {
                        // Only a stream that yields at least one byte is imported. Otherwise the
                        // result is RESULT_CANCELED and nothing is written.
                        int first = inputStream.read();
                        if(first != -1) {
                            inputStream.unread(first);
                            // keep only the last path segment of the supplied name
                            String localDocumentName = pathOfMyDocuments() + new File(documentName).getName();
                            // A free name is picked so that an existing document with the same
                            // name is not overwritten.
                            localDocumentName = finalDocumentName(localDocumentName);
                            try (FileOutputStream outputStream = new FileOutputStream(localDocumentName)) {
                                HelpUtil.copyStream(inputStream, outputStream);
                            }

                            File targetFile = new File(localDocumentName);
                            if(targetFile.exists()) {
                                // The document is added and opened only if the file exists after
                                // the copy.
                                openDocumentFromOtherApp(localDocumentName, parse);
                            }
                        } else {
                            setResult(RESULT_CANCELED);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns documentName when no such file exists. Otherwise it returns the first free candidate
     * built from HelpUtil.fullPathName, " N." and the extension, for N from 2 to 1000. If
     * fullPathName gives ".../Untitled" and both Untitled.xps and "Untitled 2.xps" exist, the
     * result is "Untitled 3.xps". When all 999 candidates exist, the original name is returned
     * unchanged.
     */
    private String finalDocumentName(String documentName){
        File theFile = new File(documentName);

        if(!theFile.exists()){
            return documentName;
        }

        // This local shadows the class field extension, so each candidate keeps the source's own
        // extension and letter case.
        String extension = HelpUtil.pathExternsion(documentName);
        for(int i = 2; i <= 1000; i++){
            String newName = HelpUtil.fullPathName(documentName) + String.format(Locale.ENGLISH," %d.", i) + extension;

            theFile = new File(newName);

            if(!theFile.exists()){
                return newName;
            }
        }

        return documentName;
    }

    /**
     * Shows a single-choice list of the languages LocaleManager offers, with the current one
     * checked. Picking one stores it, and recreate() restarts the activity so attachBaseContext
     * applies it.
     */
    private void onLanguage(){
        final LocaleManager localeManager = new LocaleManager(this);
        String names[] = new String[localeManager.LANGUAGE_COUNT];
        for(int i = 0; i < names.length; ++i){
            names[i] = getString(localeManager.LANGUAGE_RESIDS[i]);
        }
        new AlertDialog.Builder(MainActivity.this).setSingleChoiceItems(names, localeManager.getLocale(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                localeManager.setNewLocale(MainActivity.this, which);
                recreate();
            }
        }).show();
    }

    /**
     * Opens a mail chooser whose subject is the app label plus " - Android". If no app can handle
     * it, the exception is swallowed and nothing is shown.
     */
    private void onEmailSupport(){
        String mailToAddress = "support@vendor.example";

        Intent mailToIntent = new Intent(Intent.ACTION_SENDTO);
        mailToIntent.setData(Uri.parse("mailto:"));
        mailToIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {mailToAddress});
        mailToIntent.putExtra(Intent.EXTRA_SUBJECT, getString(getApplicationInfo().labelRes) + " - Android");
        try{
            Intent i = Intent.createChooser(mailToIntent, "Email us via:");
            startActivityForResult(i, EMAILSUPPORT_REQUEST_CODE);
        } catch(ActivityNotFoundException e){
            // cannot send email for some reason
        }
    }

    /**
     * Packs the arguments into a pooled Message and queues it on the activity's handler.
     */
    public void onSendMessage(Object object, int what, int arg1, int arg2){
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = object;
        _activityHandler.sendMessage(message);
    }

    /**
     * Runs 200 ms after doParseXps has written the preferences the editor is started with.
     */
    private void beginParseXps(){

        showEditActivity();
    }

    /* Checks if external storage is available for read and write */
    private boolean isExternalStorageWritable() {
        // True only in the MEDIA_MOUNTED state; a read-only mount counts as not writable.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * The working folder is the path HelpUtil.fullPathName gives for the document plus a
     * separator, created if missing; if it still does not exist, nothing happens. Both stored
     * names point at the document itself, IS_NEW is false and the page size is 0. commit() writes
     * synchronously before the editor starts 200 ms later.
     */
    private void doParseXps(XPSDocument document) {

        _curDocument = document;

        String workingDirName = HelpUtil.fullPathName(document.getName()) + File.separator;

        File theWorkingDir = new File(workingDirName);
        if(!theWorkingDir.exists()){
            theWorkingDir.mkdirs();
        }

        if(theWorkingDir.exists()) {
            SharedPreferences settings = getSharedPreferences("shared", 0);
            SharedPreferences.Editor editor_shared = settings.edit();

            editor_shared.putString("DOCUMENT_WORKING_DIR", workingDirName);
            editor_shared.putString("ORIGIN_DOCUMENT_NAME", _curDocument.getName());
            editor_shared.putString("DOCUMENT_NAME", _curDocument.getName());
            editor_shared.putBoolean("IS_NEW", false);
            editor_shared.putFloat("PAGE_WIDTH", 0);
            editor_shared.putFloat("PAGE_HEIGHT", 0);
            editor_shared.commit();

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    beginParseXps();
                }
            }, 200);
        }
    }

    /**
     * The target is a free "Untitled" name in the documents folder, and the template is blank.xps
     * from the cached Blank Page Sizes copy. IS_NEW is true, and the page size is the pixel size
     * chosen in the paper dialog. _curDocument is cleared because no listed document is involved.
     */
    private void doCreateXps() {
        String documentName = pathOfMyDocuments() + "Untitled." + extension;
        documentName = finalDocumentName(documentName);

        String workingDirName = HelpUtil.fullPathName(documentName) + File.separator;

        File theWorkingDir = new File(workingDirName);
        if(!theWorkingDir.exists()){
            theWorkingDir.mkdirs();
        }

        if(theWorkingDir.exists()) {
            SharedPreferences settings = getSharedPreferences("shared", 0);
            SharedPreferences.Editor editor_shared = settings.edit();

            editor_shared.putString("DOCUMENT_WORKING_DIR", workingDirName);
            editor_shared.putString("ORIGIN_DOCUMENT_NAME", getCacheDir().getAbsolutePath() + "/Blank Page Sizes/blank.xps");
            editor_shared.putString("DOCUMENT_NAME", documentName);
            editor_shared.putBoolean("IS_NEW", true);
            editor_shared.putFloat("PAGE_WIDTH", _pageSize.width);
            editor_shared.putFloat("PAGE_HEIGHT", _pageSize.height);
            editor_shared.commit();

            _curDocument = null;

            showEditActivity();
        }
    }


    /**
     * Drops trailing zeros and a then-trailing dot from a decimal string: "1.500" gives "1.5" and
     * "2.000" gives "2". Text without a dot comes back unchanged, so "100" keeps its zeros.
     */
    private String finalFloatStringValue(String floatString){

        if(floatString.lastIndexOf(".") < 0){
            return floatString;
        }

        char cArray[] = floatString.toCharArray();

        int i;
        for(i = cArray.length - (1); i >= 0; --i) {
            if(cArray[i] == '0'){
                // Cleared characters fall outside the final length i + 1, so the 0 value never
                // reaches the result.
                cArray[i] = 0;
            } else {
                if(cArray[i] == '.'){
                    cArray[i] = 0;
                    // Steps past the dot so that it is excluded too.
                    i--;
                }
                break;
            }
        }

        return new String(cArray, 0, i + 1);
    }

    /**
     * Converts the field's text from the old unit in _paperUnit, which the caller has not updated
     * yet, to the newly checked one. The result is formatted to three decimals and trimmed.
     * Unparsable text is cleared, and choosing the unit already in use leaves the text alone.
     */
    private void convertUnitValue(final RadioGroup radioGroup, int checkedPosition, final EditText editText){
        String lastValue = editText.getEditableText().toString();
        if(_paperUnit == PAPERUNIT.UNIT_INCH){
            if(checkedPosition == PAPERUNIT.UNIT_CM.ordinal()){
                try{
                    float value = Float.parseFloat(lastValue);
                    value = DensityUtil.inch2cm(value);
                    editText.setText(finalFloatStringValue(String.format(Locale.ENGLISH, "%.03f", value)));
                } catch (NumberFormatException e){
                    editText.setText("");
                }
            }
        } else if (_paperUnit == PAPERUNIT.UNIT_CM){
            if(checkedPosition == PAPERUNIT.UNIT_INCH.ordinal()){
                try{
                    float value = Float.parseFloat(lastValue);
                    value = DensityUtil.cm2inch(value);
                    editText.setText(finalFloatStringValue(String.format(Locale.ENGLISH, "%.03f", value)));
                } catch ( NumberFormatException e){
                    editText.setText("");
                }
            }
        }
    }

    /**
     * Shows an inch width in the current unit. The inch value is rounded to three decimals first
     * and the conversion works on that rounded value. For example, 8.5 becomes "8.500" and is
     * shown as "8.5" in inches.
     */
    private void fillPaperWidth(float widthInInch){
        String width = String.format(Locale.ENGLISH,  "%.03f", widthInInch);

        if(_paperUnit == PAPERUNIT.UNIT_CM) {
            float value = Float.parseFloat(width);
            value = DensityUtil.inch2cm(value);
            width = String.format(Locale.ENGLISH,  "%.03f", value);
        }
        width = finalFloatStringValue(width);

        _widthEditText.setText(width);
    }

    /**
     * Works like fillPaperWidth, for the height field.
     */
    private void fillPaperHeight(float heightInInch){
        String height = String.format(Locale.ENGLISH,  "%.03f", heightInInch);

        if(_paperUnit == PAPERUNIT.UNIT_CM) {
            float value = Float.parseFloat(height);
            value = DensityUtil.inch2cm(value);
            height = String.format(Locale.ENGLISH,  "%.03f", value);
        }
        height = finalFloatStringValue(height);

        _heightEditText.setText(height);
    }

    /**
     * Builds and shows the new-document paper dialog. The catalogue is loaded from assets once; if
     * loading fails or the first publication has no categories, no dialog appears. The spinners
     * cascade: a category fills the subcategory spinner, a subcategory fills the size spinner or
     * the fields, and a size fills the fields. OK converts the fields to pixels and starts
     * doCreateXps 200 ms later.
     */
    private void showPaperSizeDialog(){
        if(null == _msPaper){
            _msPaper = new MSPaper();

            try {
                InputStream is = this.getAssets().open("Blank Page Sizes/pagesize.xml", AssetManager.ACCESS_STREAMING);
                _msPaper.loadFromFile(is);
            }catch (IOException e){
                e.getLocalizedMessage();
                return;
            }
        }

        if(_msPaper.publicationTypes.publications.size() <= 0){
            return;
        }

        if(_msPaper.publicationTypes.publications.get(0).paperCategorys.size() <= 0) {
            return;
        }

        View layout = View.inflate(this, R.layout.paper_size, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setCancelable(false);
        // Cancel only closes the dialog. OK also closes it whatever the validation result, because
        // AlertDialog buttons dismiss after their listener runs.
        _paperSizeDialog = builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty fields end here, and no page is created.
                if(0 >= _widthEditText.length() || 0 >= _heightEditText.length()){
                    return;
                }
                String widthText = _widthEditText.getText().toString();
                String heightText = _heightEditText.getText().toString();

                CGSize pageSize = new CGSize();
                float width = 0;
                float height = 0;
                // Unparsable text leaves 0, which then fails the minimum check.
                try {
                    width = Float.parseFloat(widthText);
                    height = Float.parseFloat(heightText);
                } catch (NumberFormatException e){
                }
                if(_paperUnit == PAPERUNIT.UNIT_INCH) {
                    pageSize.width = DensityUtil.inch2pixel(width, MainActivity.this);
                    pageSize.height = DensityUtil.inch2pixel(height, MainActivity.this);
                } else if (_paperUnit == PAPERUNIT.UNIT_CM) {
                    pageSize.width = DensityUtil.cm2pixel(width, MainActivity.this);
                    pageSize.height = DensityUtil.cm2pixel(height, MainActivity.this);
                }

                // The limits scale with density, so at density 2 the width must be 72 to 28800
                // pixels. Out-of-range sizes fall into the empty branches and nothing is created.
                float scale = DensityUtil.getDensity(MainActivity.this);

                if(pageSize.width < MIN_PAPER_WIDTH * scale || pageSize.width > MAX_PAPER_WIDTH * scale){

                } else if(pageSize.height < MIN_PAPER_HEIGHT * scale || pageSize.height > MAX_PAPER_HEIGHT * scale){

                } else {
                    // Stored only after both range checks pass; doCreateXps reads _pageSize.
                    _pageSize.width = pageSize.width;
                    _pageSize.height = pageSize.height;

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doCreateXps();
                        }
                    }, 200);
                }
            }
        }).setView(layout).show();
        _paperSizeDialog.setCanceledOnTouchOutside(false);

        _paperSizeDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);

        // Only the first publication's categories are offered.
        _paperCategorySpinner = layout.findViewById(R.id.paper_category_spinner);
        MSPaper.Publication publication = _msPaper.publicationTypes.publications.get(0);
        // The texts array only gives ArrayAdapter its item count; the labels come from the
        // PaperBase objects in getTextViewForPosition.
        String texts[] = new String[publication.paperCategorys.size()];
        SimpleTextArrayAdapter categoryAdapter = new SimpleTextArrayAdapter(this, texts, publication.paperCategorys,300);
        _paperCategorySpinner.setAdapter(categoryAdapter);
        _paperCategorySpinner.setSelection(0);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _paperCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SimpleTextArrayAdapter adapter = (SimpleTextArrayAdapter)_paperCategorySpinner.getAdapter();
                if( null != adapter){
                    if(position >= 0){
                        MSPaper.PaperBase paperBase = adapter.getPaper(position);
                        // Only the category named exactly "Customized Size" makes the fields
                        // editable and hides the subcategory and size pickers.
                        boolean flexible = paperBase.name.compareTo("Customized Size") == 0;
                        _widthEditText.setEnabled(flexible);
                        _heightEditText.setEnabled(flexible);
                        if(flexible){
                            _paperSubCategorySpinner.setVisibility(View.INVISIBLE);
                            _paperSizeSpinner.setVisibility(View.INVISIBLE);
                            _paperSubcategoryTextview.setVisibility(View.INVISIBLE);
                            _paperSizeTextView.setVisibility(View.INVISIBLE);
                        } else {
                            _paperSubCategorySpinner.setVisibility(View.VISIBLE);
                            _paperSizeSpinner.setVisibility(View.VISIBLE);
                            _paperSubcategoryTextview.setVisibility(View.VISIBLE);
                            _paperSizeTextView.setVisibility(View.VISIBLE);
                        }
                        // Each category entry is cast to PaperCategory. Its children fill the
                        // subcategory spinner, which then reports its own selection.
                        MSPaper.PaperCategory category = (MSPaper.PaperCategory)paperBase;
                        String texts[] = new String[category.paperBaseChilds.size()];
                        SimpleTextArrayAdapter subCategoryAdapter = new SimpleTextArrayAdapter(MainActivity.this, texts, category.paperBaseChilds,300);
                        _paperSubCategorySpinner.setAdapter(subCategoryAdapter);
                        _paperSubCategorySpinner.setSelection(0);
                        subCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        _paperSubCategorySpinner = layout.findViewById(R.id.paper_subcategory_spinner);
        _paperSubCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SimpleTextArrayAdapter adapter = (SimpleTextArrayAdapter)_paperSubCategorySpinner.getAdapter();
                if( null != adapter){
                    if(position >= 0){
                        _widthEditText.setEnabled(false);
                        _heightEditText.setEnabled(false);
                        MSPaper.PaperBase paperBase = adapter.getPaper(position);
                        // A child is either a PaperSubCategory with its own list of sizes, or a
                        // PaperSize whose inch dimensions go straight into the fields.
                        if(paperBase instanceof MSPaper.PaperSubCategory) {
                            _paperSizeSpinner.setVisibility(View.VISIBLE);
                            _paperSizeTextView.setVisibility(View.VISIBLE);
                            MSPaper.PaperSubCategory subCategory = (MSPaper.PaperSubCategory)paperBase;
                            String texts[] = new String[subCategory.paperSizes.size()];
                            SimpleTextArrayAdapter sizeAdapter = new SimpleTextArrayAdapter(MainActivity.this, texts, subCategory.paperSizes,300);
                            _paperSizeSpinner.setAdapter(sizeAdapter);
                            _paperSizeSpinner.setSelection(0);
                            sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        } else {
                            _paperSizeSpinner.setVisibility(View.INVISIBLE);
                            _paperSizeTextView.setVisibility(View.INVISIBLE);
                            MSPaper.PaperSize size = (MSPaper.PaperSize)paperBase;
                            float width = size.masterPanel.sizeInInch.width;
                            fillPaperWidth(width);
                            float height = size.masterPanel.sizeInInch.height;
                            fillPaperHeight(height);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        _paperSubcategoryTextview = layout.findViewById(R.id.paper_subcategory_textview);

        _paperSizeSpinner = layout.findViewById(R.id.paper_size_spinner);
        _paperSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SimpleTextArrayAdapter adapter = (SimpleTextArrayAdapter)_paperSizeSpinner.getAdapter();
                if( null != adapter){
                    if(position >= 0){
                        _widthEditText.setEnabled(false);
                        _heightEditText.setEnabled(false);

                        // Entries in this spinner are cast to PaperSize, and the master panel's
                        // inch size fills both fields in the current unit.
                        MSPaper.PaperSize paperBase = (MSPaper.PaperSize)adapter.getPaper(position);

                        float width = paperBase.masterPanel.sizeInInch.width;
                        fillPaperWidth(width);
                        float height = paperBase.masterPanel.sizeInInch.height;
                        fillPaperHeight(height);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        _paperSizeTextView = layout.findViewById(R.id.paper_size_textview);

        _widthEditText = layout.findViewById(R.id.width_editText);
        // Puts the cursor at the end of any existing text.
        _widthEditText.setSelection(_widthEditText.length());
        _widthEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A leading dot is removed: ".5" becomes "5" and "." becomes empty. setText
                // re-enters this watcher, which then finds no leading dot and stops.
                if(0 < s.length()){
                    if(s.charAt(0) == '.'){
                        if(s.length() == 1){
                            _widthEditText.setText("");
                        } else {
                            _widthEditText.setText(s.subSequence(1, s.length()));
                        }
                        _widthEditText.setSelection(_widthEditText.length());
                    }
                }
            }
        });
        _heightEditText = layout.findViewById(R.id.height_editText);
        _heightEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same leading-dot rule as the width field.
                if(0 < s.length()){
                    if(s.charAt(0) == '.'){
                        if(s.length() == 1){
                            _heightEditText.setText("");
                        } else {
                            _heightEditText.setText(s.subSequence(1, s.length()));
                        }
                        _heightEditText.setSelection(_heightEditText.length());
                    }
                }
            }
        });

        // Each new dialog starts in inches.
        _paperUnit = PAPERUNIT.UNIT_INCH;
        RadioGroup unitRadioGroup = layout.findViewById(R.id.radioGroup);
        unitRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View rb = group.findViewById(checkedId);
                // The checked child's index is compared with the PAPERUNIT ordinals.
                int checkedPosition = group.indexOfChild(rb);

                // Existing values are converted while _paperUnit still holds the old unit; it is
                // updated only afterwards.
                if(0 < _widthEditText.length()) {
                    convertUnitValue(group, checkedPosition, _widthEditText);
                    if(_widthEditText.isFocused()) {
                        _widthEditText.setSelection(_widthEditText.length());
                    }
                }
                if(0 < _heightEditText.length()) {
                    convertUnitValue(group, checkedPosition, _heightEditText);
                    if(_heightEditText.isFocused()) {
                        _heightEditText.setSelection(_heightEditText.length());
                    }
                }

                if(checkedPosition == PAPERUNIT.UNIT_INCH.ordinal()){
                    _paperUnit = PAPERUNIT.UNIT_INCH;

                    _widthEditText.setHint("0.5~200");
                    _heightEditText.setHint("0.5~200");
                } else if(checkedPosition == PAPERUNIT.UNIT_CM.ordinal()){
                    _paperUnit = PAPERUNIT.UNIT_CM;

                    _widthEditText.setHint("1.27~508");
                    _heightEditText.setHint("1.27~508");
                }
            }
        });

        // Centres the dialog both ways on screen.
        _paperSizeDialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
    }

    /**
     * Starts EditActivity for a result, and the edit case in onActivityResult reloads the list
     * when it returns. The commit with no edits only writes out anything still pending.
     */
    private void showEditActivity(){
        SharedPreferences settings = getSharedPreferences("shared", 0);
        SharedPreferences.Editor editor_shared = settings.edit();

        editor_shared.commit();

        Intent newIntent = new Intent(this, EditActivity.class);
        startActivityForResult(newIntent, EDITDOCUMENT_REQUEST_CODE);
    }

    /**
     * Returns {columns, spacing} for the grid, based on the display width less 48 dp. Columns grow
     * while more than one 170 dp item (150 dp cell plus 20 dp gap) of width is left. A remainder
     * wider than a cell adds one more column, and at least two columns are used. The spacing
     * spreads the width left after the cells over the columns. Example with dip2px giving 48, 150
     * and 20 on a 1080-pixel screen: width 1032, six columns leave 12, so the result is six
     * columns with (1032 − 900) / 6 = 22 pixels of spacing.
     */
    private int[] calculateColumnAndItemSpace(){

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        int left_right_width = DensityUtil.dip2px(this, 48);
        width -= left_right_width;

        int normal_width = DensityUtil.dip2px(this, 150);
        int vertmalSpace = DensityUtil.dip2px(this, 20);
        int item_width = normal_width + vertmalSpace;

        int column = 1;
        int leftWidth = 0;
        leftWidth = width - column*item_width;
        while(leftWidth > item_width){
            column += 1;
            leftWidth = width - column*item_width;
        }

        int itemSpace = 0;
        if(leftWidth > normal_width){
            column += 1;
            itemSpace = (width - column*normal_width)/column;
        } else {
            if(column == 1){
                column = 2;
            }

            itemSpace = (width - column*normal_width)/column;
        }

        int results[] = new int[2];
        results[0] = column;
        results[1] = itemSpace;
        return results;
    }

    /**
     * Applies the computed columns and spacing and reuses the existing RecyclerItemDecoration, so
     * decorations do not stack across reloads. It then sets a new DocumentAdapter, and replacing
     * the adapter makes RecyclerView build every row again from _documents and the current edit
     * mode.
     */
    private void reloadDocument(){

        int results[] = calculateColumnAndItemSpace();

        GridLayoutManager layoutManager = (GridLayoutManager)_recylerView.getLayoutManager();

        layoutManager.setSpanCount(results[0]);

        RecyclerItemDecoration itemDecoration = null;
        for(int i = 0; i < _recylerView.getItemDecorationCount(); ++i){
            RecyclerView.ItemDecoration itemDecoration_i = _recylerView.getItemDecorationAt(i);
            if(itemDecoration_i instanceof RecyclerItemDecoration){
                itemDecoration = (RecyclerItemDecoration)itemDecoration_i;
            }
        }
        if(null == itemDecoration) {
            itemDecoration = new RecyclerItemDecoration(results[1], results[0], false);
            _recylerView.addItemDecoration(itemDecoration);
        } else {
            itemDecoration.setColumn(results[0]);
            itemDecoration.setSpace(results[1]);
        }

        DocumentAdapter adapter = new DocumentAdapter();

        _recylerView.setAdapter(adapter);
    }

    /**
     * Creates the 150 × 170 dp bitmap shown behind every row; 150 dp matches the cell width used
     * in calculateColumnAndItemSpace.
     */
    private void createDocumentItemBackground() {
        int width = DensityUtil.dip2px(this, 150);
        int height = DensityUtil.dip2px(this, 170);

        int strokeWidth = DensityUtil.dip2px(this, 1);

        _documentItemBackground = null;
        _documentItemBackground = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(_documentItemBackground);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.GRAY);
    }

    /**
     * Unselected mark, 24 dp: a grey ring inset by half the stroke, then a grey disc inset by two
     * strokes inside it.
     */
    private void createDocumentItemUnselectedBk() {
        int width = DensityUtil.dip2px(this, 24);
        int height = DensityUtil.dip2px(this, 24);

        int strokeWidth = DensityUtil.dip2px(this, 1);

        _documentItemUnselectedBk = null;
        _documentItemUnselectedBk = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(_documentItemUnselectedBk);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.GRAY);

        canvas.drawOval(strokeWidth/2, strokeWidth/2, width - strokeWidth/2, height - strokeWidth/2, paint);

        paint.setStyle(Paint.Style.FILL);

        canvas.drawOval(strokeWidth*2, strokeWidth*2, width - strokeWidth*2, height - strokeWidth*2, paint);
    }

    /**
     * Selected mark, 24 dp: a disc in the primary colour with the check drawable centred on it.
     */
    private void createDocumentItemSelectedBk() {
        int width = DensityUtil.dip2px(this, 24);
        int height = DensityUtil.dip2px(this, 24);

        int strokeWidth = DensityUtil.dip2px(this, 1);

        _documentItemSelectedBk = null;
        _documentItemSelectedBk = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(_documentItemSelectedBk);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(strokeWidth);
        ColorDrawable colorDrawable = (ColorDrawable)_constraintLayout.getBackground();
        paint.setColor(getColor(R.color.colorPrimary));

        canvas.drawOval(0, 0, width, height, paint);
        Bitmap checkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.check);
        canvas.drawBitmap(checkBitmap,(width-checkBitmap.getWidth())/2, (height - checkBitmap.getHeight())/2, null);
    }

    /**
     * Leaves edit mode: resets the edit icon, optionally re-sorts (which already reloads) and
     * updates the empty hint. It then rebuilds the grid and hides the document actions, which
     * clears every using flag. Callers pass false when no re-sort is wanted, for example after a
     * delete.
     */
    private void cancelEditing(boolean reload){
        _isEditing = false;

        _editMenuItem.setIcon(R.drawable.edit);

        if(_documents.size() > 0) {

            if(reload) {
                sortDocuments();
            }

            _tipTextView.setVisibility(View.INVISIBLE);
        } else {
            _tipTextView.setVisibility(View.VISIBLE);
        }

        reloadDocument();

        showDocActionMenuItem(false);
    }

    /**
     * show true shows the document actions only if some document has using set. Otherwise it acts
     * like show false but keeps the flags. show false hides the actions, shows purchases and
     * support, and clears using on every document.
     */
    private void showDocActionMenuItem(boolean show){
        if(show) {
            boolean selected = false;
            for(XPSDocument document : _documents){
                if(document.using) {
                    selected = true;
                    break;
                }
            }

            if(!selected) {
                _deleteMenuItem.setVisible(!show);
                _duplicateMenuItem.setVisible(!show);
                _renameMenuItem.setVisible(!show);
                _emailtoMenuItem.setVisible(!show);
                _shareMenuItem.setVisible(!show);
                _purchasesMenuItem.setVisible(show);
                _emailSupportMenuItem.setVisible(show);
                return;
            }
        }

        _deleteMenuItem.setVisible(show);
        _duplicateMenuItem.setVisible(show);
        _renameMenuItem.setVisible(show);
        _emailtoMenuItem.setVisible(show);
        _shareMenuItem.setVisible(show);
        _purchasesMenuItem.setVisible(!show);
        _emailSupportMenuItem.setVisible(!show);

        if(!show){
            for(XPSDocument document : _documents) {
                document.using = false;
            }
        }
    }

    /**
     * Copies p_from to p_to through HelpUtil.copyFile.
     */
    private void shareFile(String p_from, String p_to) {
        HelpUtil.copyFile(p_from, p_to, false, null);
    }

    /**
     * Copies filename with FileChannel.transferTo and returns the new path. It returns null if
     * opening or copying throws, or if the result is missing. option true places the copy beside
     * the source as "<name> copy.<ext>"; false copies its last path segment into the documents
     * folder. Either way finalDocumentName picks a free name.
     */
    private String copyFile(String filename, boolean option, boolean sendBroadcast) {
        try (FileChannel fromChannel = new FileInputStream(filename).getChannel()) {

            String targetFileName;
            if(option) {
                targetFileName = HelpUtil.fullPathName(filename) + " copy." + HelpUtil.pathExternsion(filename);
            } else {
                targetFileName = HelpUtil.lastPath(filename);
                targetFileName = pathOfMyDocuments() + targetFileName;
            }
            targetFileName = finalDocumentName(targetFileName);

            try (FileChannel toChannel = new FileOutputStream(targetFileName).getChannel()) {
                fromChannel.transferTo(0, fromChannel.size(), toChannel);
            }

            File targetFile = new File(targetFileName);
            if(targetFile.exists()){
                if(sendBroadcast) {
                    // Sends the media scanner broadcast for the new file when requested.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(targetFile)));
                }
                return targetFileName;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Copies each selected document beside itself and appends the copies, then ends editing with a
     * re-sort so they land in order.
     */
    private void duplicateDocument(){
        for(int i = 0; i < _documents.size(); ++i){
            XPSDocument document = _documents.get(i);
            if(document.using) {
                String name = copyFile(document.getName(), true, false);
                if(null != name) {
                    XPSDocument duplicatedDocument = new XPSDocument();
                    duplicatedDocument.initWithName(name);
                    _documents.add(duplicatedDocument);
                }
            }
        }

        cancelEditing(true);
    }

    /**
     * Asks before deleting. The message shows the selected count and uses the singular suffix for
     * 0 or 1.
     */
    private void deleteDocument(){
        int selected = 0;
        for(XPSDocument document : _documents){
            if(document.using) {
                selected += 1;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setCancelable(false);
        builder.setTitle(R.string.delete_document);
        builder.setIcon(R.mipmap.ic_launcher);
        String description = getString(R.string.delete_document_tip_prefix);
        description += String.format(Locale.ENGLISH," %d ", selected);
        if (selected <= 1) {
            description += getString(R.string.delete_document_tip_suffix);
        } else {
            description += getString(R.string.delete_document_tip_suffix2);
        }
        builder.setMessage(description);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for(int i = 0; i < _documents.size(); ++i){
                    XPSDocument document = _documents.get(i);
                    if(document.using) {
                        // Stepping i back keeps the element that slid into slot i from being
                        // skipped.
                        _documents.remove(i);
                        i -= 1;
                        File file = new File(document.getName());
                        file.delete();
                    }
                }

                // No re-sort is needed, because removal keeps the remaining order.
                cancelEditing(false);
            }
        });

        builder.create();
        final AlertDialog alertDialog = builder.show();
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Back closes the dialog like Cancel; returning false lets normal key handling
                // continue.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    alertDialog.dismiss();
                }

                return false;
            }
        });
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
    }

    /**
     * True unless another document's pathName equals name. A document whose pathName equals
     * ignoreName is skipped, so keeping the current name is allowed. The comparison is
     * case-sensitive.
     */
    private boolean isValidName(String name, String ignoreName) {
        for(XPSDocument document: _documents){
            if(0 == HelpUtil.pathName(document.getName()).compareTo(name)){
                if(null != ignoreName){
                    if(0 == HelpUtil.pathName(document.getName()).compareTo(ignoreName)){
                        continue;
                    }
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Renames the first selected document; the field starts with its current name and the keyboard
     * is shown. On OK, an empty name or one taken by another document shows a toast. A different
     * name renames the file in place with the same extension, and only a successful rename updates
     * the document and leaves edit mode.
     */
    private void renameDocument(){
        XPSDocument theDocument = null;
        for(XPSDocument document : _documents){
            if(document.using) {
                theDocument = document;
                break;
            }
        }

        final View layout = View.inflate(this, R.layout.rename, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setCancelable(false);
        final AlertDialog alertDialog = builder
                .setIcon(R.mipmap.ic_launcher)
                .setView(layout)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText editText = layout.findViewById(R.id.editText);
                        editText.setFocusable(false);
                        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0); //强制隐藏键盘
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        EditText editText = layout.findViewById(R.id.editText);
                        editText.setFocusable(false);
                        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0); //强制隐藏键盘

                        for(XPSDocument document : _documents){
                            if(document.using) {
                                String windowName = editText.getEditableText().toString();
                                if(null != windowName && windowName.length() > 0) {
                                    if(!isValidName(windowName, HelpUtil.pathName(document.getName()))){
                                        showToast(R.string.invalid_file_name);
                                        return;
                                    }
                                    if(0 != (HelpUtil.pathName(document.getName())).compareTo(windowName)) {
                                        // New path: HelpUtil.fullPath of the old name, the typed
                                        // name, a dot and the old extension.
                                        String newName = HelpUtil.fullPath(document.getName()) + windowName + "." + HelpUtil.pathExternsion(document.getName());
                                        File file = new File(document.getName());
                                        File newFile = new File(newName);
                                        if(file.renameTo(newFile)){
                                            document.setName(newName);

                                            document.reset();

                                            cancelEditing(false);
                                        }
                                    }
                                } else {
                                    showToast(R.string.invalid_file_name);
                                }

                                break;//only rename one document
                            }
                        }
                    }
                })
                .show();

        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    alertDialog.dismiss();
                }

                return false;
            }
        });
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);

        EditText editText = layout.findViewById(R.id.editText);
        editText.setText(HelpUtil.pathName(theDocument.getName()));
        editText.setTextIsSelectable(true);
        editText.setSelection(editText.length());
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void sendDocument(){

        File documentsDir = new File(_documentCachedFolder);
        if(!documentsDir.exists()){
            documentsDir.mkdirs();
        }

        ArrayList<Uri> uris = new ArrayList<Uri>();
        for(XPSDocument document : _documents){
            if(document.using) {
                String targetName = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + HelpUtil.lastPath(document.getName());
                shareFile(document.getName(), targetName);
                File targetFile = new File(targetName);
                if (targetFile.exists()) {
                    Uri uri = Uri.fromFile(targetFile);
                    uris.add(uri);
                }
            }
        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("message/rfc822");
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        if(1 < uris.size()) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "My XPS Documents");
        } else {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "My XPS Document");
        }
        try {
            if(1 < uris.size()) {
                startActivityForResult(Intent.createChooser(emailIntent, "Send documents via:"), EMAILDOCUMENT_REQUEST_CODE);
            } else {
                startActivityForResult(Intent.createChooser(emailIntent, "Send document via:"), EMAILDOCUMENT_REQUEST_CODE);
            }
        } catch (android.content.ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks the system to create an XPS file titled with the first selected document's file name.
     * The chosen URI returns under WRITEDOCUMENT_REQUEST_CODE. The selection must still be set at
     * that point, because handleIntentData writes the first document with using set.
     */
    private void shareDocument(){
        for(XPSDocument document: _documents){
            if(document.using) {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/vnd.ms-xpsdocument");
                intent.putExtra(Intent.EXTRA_TITLE, HelpUtil.lastPath(document.getName()));
                startActivityForResult(intent, WRITEDOCUMENT_REQUEST_CODE);

                break;
            }
        }
    }

    /**
     * Spinner adapter that labels each entry from its PaperBase. A category gets its child count,
     * except "Customized Size"; a subcategory gets its size count; a paper size gets "name(
     * description )". Each call builds a new row 30 dp high with a centred 13 sp label of the
     * drop-down width.
     */
    private class SimpleTextArrayAdapter extends ArrayAdapter<String> {

        private String[] _texts;
        private Vector<MSPaper.PaperBase> _paperBases;
        private int _dropDownWidth;

        /**
         * Row height for both the closed spinner and its drop-down. This initializer runs after
         * the super constructor, so getContext() is already available.
         */
        private final int DROPDOWNITEMHEIGHT = DensityUtil.dip2px(getContext(), 30);

        public SimpleTextArrayAdapter(
                Context context,
                String[] text,
                Vector<MSPaper.PaperBase> paperBases,
                int dropDownWidth) {
            super(context, android.R.layout.simple_spinner_item, text);

            _paperBases = paperBases;

            _texts = text;

            // Converts the width from dp to pixels; callers pass 300.
            _dropDownWidth = DensityUtil.dip2px(getContext(), dropDownWidth);
        }

        @Override
        public View getDropDownView(int position, View convertView, final ViewGroup parent) {
            return getTextViewForPosition(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getTextViewForPosition(position);
        }

        public MSPaper.PaperBase getPaper(int postition){
            return _paperBases.get(postition);
        }

        private View getTextViewForPosition(int position) {
            ConstraintLayout rowLayout = new ConstraintLayout(getContext());
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, DROPDOWNITEMHEIGHT);
            rowLayout.setLayoutParams(lp);

            TextView textView = new TextView(getContext());
            // With no PaperBase list, the plain texts are shown instead.
            if(_paperBases != null) {
                String text = null;
                MSPaper.PaperBase base = _paperBases.get(position);
                if(base instanceof MSPaper.PaperCategory) {
                    text = base.name;
                    if(text.compareTo("Customized Size") != 0) {
                        text += String.format(Locale.ENGLISH, "( %d )", ((MSPaper.PaperCategory) base).paperBaseChilds.size());
                    }
                } else if (base instanceof MSPaper.PaperSubCategory) {
                    text = base.name + String.format(Locale.ENGLISH, "( %d )", ((MSPaper.PaperSubCategory) base).paperSizes.size());
                } else if (base instanceof MSPaper.PaperSize) {
                    text = base.name + "( ";
                    text += ((MSPaper.PaperSize)base).masterPanel.sizeDescription;
                    text += " )";
                }

                textView.setText(text);
            } else {
                textView.setText(_texts[position]);
            }
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textView.setTextSize(13);
            rowLayout.addView(textView);

            ConstraintLayout.LayoutParams lp2 = new ConstraintLayout.LayoutParams(_dropDownWidth, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            // Anchored to the row's left and top edges; ConstraintLayout uses 0 as the parent id.
            lp2.leftToLeft = 0;
            lp2.topToTop = 0;
            lp2.leftMargin = 0;
            lp2.topMargin = 0;
            lp2.width = _dropDownWidth;
            textView.setLayoutParams(lp2);

            return rowLayout;
        }
    }
}
