/*
 * Shows one page of the editor. It sizes and centres a PageView inside the page's scroll views and
 * fills that view from a Page's object list. It keeps one current object, _curObject, which an
 * object handler frame and an info view follow; a shared table header also follows it when it is a
 * table. Object and page events arrive as Messages through FragmentHandler, which calls the
 * matching private handler, while EditActivity calls the public methods to add objects, zoom, fill
 * and style text. Text styling edits Android spans in the CSEditText views of the current text
 * block or table cells, and on deselection those spans are converted into CSParagraph and CSSpan
 * runs in each changed view's textFormat. onGotoPage must supply the page and the first layout
 * must create _pageView before objects can be added or selected.
 */
package com.telrelix.xpsexpert;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.util.SizeF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.telrelix.csobject.CGPoint;
import com.telrelix.csobject.CGRect;
import com.telrelix.csobject.CGSize;
import com.telrelix.csobject.CSBackground;
import com.telrelix.csobject.CSDiamond;
import com.telrelix.csobject.CSEditText;
import com.telrelix.csobject.CSFill;
import com.telrelix.csobject.CSFrame;
import com.telrelix.csobject.CSHandler;
import com.telrelix.csobject.CSImage;
import com.telrelix.csobject.CSIsoscelesTriangle;
import com.telrelix.csobject.CSLeftRightArrow;
import com.telrelix.csobject.CSLine;
import com.telrelix.csobject.CSMergedTableCell;
import com.telrelix.csobject.CSObject;
import com.telrelix.csobject.CSObjectHandler;
import com.telrelix.csobject.CSObjectInfo;
import com.telrelix.csobject.CSOval;
import com.telrelix.csobject.CSParagraph;
import com.telrelix.csobject.CSParallelogram;
import com.telrelix.csobject.CSRectangle;
import com.telrelix.csobject.CSRegularPentagon;
import com.telrelix.csobject.CSRightArrow;
import com.telrelix.csobject.CSRightTriangle;
import com.telrelix.csobject.CSRoundRectangle;
import com.telrelix.csobject.CSShape;
import com.telrelix.csobject.CSSpan;
import com.telrelix.csobject.CSStar;
import com.telrelix.csobject.CSTable;
import com.telrelix.csobject.CSTableCell;
import com.telrelix.csobject.CSTableHeader;
import com.telrelix.csobject.CSTableView;
import com.telrelix.csobject.CSText;
import com.telrelix.csobject.CSTrapezoid;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class PageFragment extends Fragment implements VScrollView.OnScrollViewZooming {
    /**
     * Key under which the fragment arguments carry the page size as a SizeF; onCreate reads it and
     * turns it into _pageSize.
     */
    public static final String BUNDLEKEY_PAGESIZE   = "PAGESIZE";
    /**
     * Request code sent with the create-document intent that doExport starts when saving an image.
     */
    public static final int EXPORT_PHOTO_REQUEST_CODE   = 20;

    /**
     * The white page surface that holds the CSObject views. It is created on the first layout()
     * call and stays null until then, which is what canShowObjects reports.
     */
    PageView            _pageView;
    /**
     * Message handler created in onCreateView and also stored in the static CSObject.msgHandler;
     * it forwards each message to this fragment through a weak reference.
     */
    FragmentHandler     _fragmentHandler;
    /**
     * Info view created together with the object handler in willHoldObject and attached to it
     * through setObjectInfo.
     */
    private CSObjectInfo _objectInfo;
    private ConstraintLayout            _constraintLayout;
    private VScrollView _scrollView;
    private HScrollView _hScrollView;
    private LinearLayout                _linearLayout;
    /**
     * Page size taken from the arguments. It is the PageView's layout size and the bound for the
     * sizes of new objects and tables.
     */
    private CGSize                      _pageSize;

    /**
     * Row and column header shared by every table of this page. holdTable rebinds it to whichever
     * table is current, and it is shown only while a table is selected.
     */
    private CSTableHeader       _tableHeader;

    /**
     * Frame that follows the current object. willHoldObject creates it once; after that each new
     * object is passed to holdObject, and null releases it.
     */
    private CSObjectHandler     _objectHandler;
    /**
     * The selected object, or null. Action methods such as doCut, doEdit and the text style
     * methods act on it directly, so they are meant for use while an object is selected.
     */
    private CSObject            _curObject;

    // Attributes built-in for framework, scaled by density in initBuiltInParams()
    private       int      CELL_WIDTH = 100;                               // table cell width
    private       int      CELL_HEIGHT = 40;                               // table cell height

    private final int      DEFAULTROW_NUM = 3;                             // default table row number
    private final int      DEFAULTCOLUMN_NUM = 4;                          // default table coloumn number
    private       float    DEFAULTBORDERWIDHT = 1.f;                       // defalt outer border size and inner border size

    private       int      TEXTBLOCK_WIDTH = 200;                          // text block width
    private       int      TEXTBLOCK_HEIGHT = 90;                          // text block height

    /**
     * Largest default box for an inserted image; onAddImage shrinks it to the bitmap and keeps the
     * bitmap's aspect ratio.
     */
    private       int      IMAGE_WIDTH     = 256;
    private       int      IMAGE_HEIGHT    = 256;

    // Attributes for multi-level zoom
    private final int ZOOM_NUMBER              = 16;                           // defines zoom number that can be zoomed in or zoomed out
    private final int ZOOM_NORMAL_INDEX        = 3;                            // defines normal zoom index, that is zoom factor is 1.0
    private       int _indexOfZoom = ZOOM_NORMAL_INDEX;                        // current index of zoom
    private final float ZOOM_FACTOR_SMALL25    = 0.25f;
    private final float ZOOM_FACTOR_SMALL50    = 0.50f;
    private final float ZOOM_FACTOR_SMALL75    = 0.75f;
    private final float ZOOM_FACTOR_NORMAL     = 1.0f;
    private final float ZOOM_FACTOR_BIG125     = 1.25f;
    private final float ZOOM_FACTOR_BIG150     = 1.5f;
    private final float ZOOM_FACTOR_BIG175     = 1.75f;
    private final float ZOOM_FACTOR_BIG200     = 2.0f;
    private final float ZOOM_FACTOR_BIG225     = 2.25f;
    private final float ZOOM_FACTOR_BIG250     = 2.5f;
    private final float ZOOM_FACTOR_BIG275     = 2.75f;
    private final float ZOOM_FACTOR_BIG300     = 3.0f;
    private final float ZOOM_FACTOR_BIG325     = 3.25f;
    private final float ZOOM_FACTOR_BIG350     = 3.5f;
    private final float ZOOM_FACTOR_BIG375     = 3.75f;
    private final float ZOOM_FACTOR_BIG400     = 4.0f;
    /**
     * Zoom steps indexed by _indexOfZoom. There are 16 entries to match ZOOM_NUMBER, with 1.0 at
     * index 3 to match ZOOM_NORMAL_INDEX; the first and last entries also bound pinch zoom in the
     * scroll view.
     */
    private final float g_fZoomFactor[] = new float[] {ZOOM_FACTOR_SMALL25, ZOOM_FACTOR_SMALL50, ZOOM_FACTOR_SMALL75, ZOOM_FACTOR_NORMAL, ZOOM_FACTOR_BIG125, ZOOM_FACTOR_BIG150, ZOOM_FACTOR_BIG175, ZOOM_FACTOR_BIG200, ZOOM_FACTOR_BIG225, ZOOM_FACTOR_BIG250, ZOOM_FACTOR_BIG275, ZOOM_FACTOR_BIG300, ZOOM_FACTOR_BIG325, ZOOM_FACTOR_BIG350, ZOOM_FACTOR_BIG375, ZOOM_FACTOR_BIG400};

    /**
     * Page whose objects are shown, set by onGotoPage. Every add, paste and remove updates its
     * objects list along with the children of _pageView.
     */
    private Page   _curPage;

    /**
     * Multiplies the built-in sizes by the display density. At density 2.0 cells become 200 by 80,
     * text blocks 400 by 180, images 512 by 512 and the border 2.0. It scales the current values,
     * so a second call on the same instance would scale them again.
     */
    public void initBuiltInParams(Context context) {
        CELL_WIDTH = (int) (CELL_WIDTH * DensityUtil.getDensity(context));
        CELL_HEIGHT = (int) (CELL_HEIGHT * DensityUtil.getDensity(context));
        DEFAULTBORDERWIDHT *= DensityUtil.getDensity(context);
        TEXTBLOCK_WIDTH = (int) (TEXTBLOCK_WIDTH * DensityUtil.getDensity(context));
        TEXTBLOCK_HEIGHT = (int) (TEXTBLOCK_HEIGHT * DensityUtil.getDensity(context));
        IMAGE_WIDTH     = (int) (IMAGE_WIDTH * DensityUtil.getDensity(context));
        IMAGE_HEIGHT    = (int) (IMAGE_HEIGHT * DensityUtil.getDensity(context));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset to null for new create or re-create
        _constraintLayout     = null;
        _scrollView              = null;
        _hScrollView             = null;
        _pageView                = null;
        _curPage                 = null;
        _tableHeader             = null;
        _objectHandler           = null;
        _objectInfo              = null;
        _curObject               = null;
        _indexOfZoom             = ZOOM_NORMAL_INDEX;                        // current index of zoom

        // The arguments are required: the SizeF stored under BUNDLEKEY_PAGESIZE gives the page
        // size, which is copied into a CGSize for the layout code.
        Bundle arguments = getArguments();
        SizeF pagesize = arguments.getSizeF(BUNDLEKEY_PAGESIZE);
        _pageSize = new CGSize(pagesize.getWidth(), pagesize.getHeight());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_page, container, false);

        // Views from fragment_page. The page view is later added to _linearLayout, and both scroll
        // views are switched off and on together around object moves.
        _constraintLayout  = view.findViewById(R.id.scrollView_ConstraintLayout);
        _scrollView        = view.findViewById(R.id.page_ScrollView);
        _hScrollView       = view.findViewById(R.id.page_HScrollView);
        _linearLayout      = view.findViewById(R.id.page_LinearLayout);

        // Installs this fragment's handler as the static CSObject.msgHandler; a fragment that
        // creates its view later replaces it.
        CSObject.msgHandler = _fragmentHandler = new FragmentHandler(this);

        // Create the table header shared by the tables of this page
        _tableHeader = new CSTableHeader(getContext());

        // run after the scroll view has been laid out, so that its size is known
        _scrollView.post(new Runnable() {
            @Override
            public void run() {
                layoutPageView(null);
                // Pinch zoom reports to onScrollViewZooming and is limited to the first and last
                // zoom factors, 0.25 and 4.0.
                _scrollView.setOnScrollViewZooming(PageFragment.this, g_fZoomFactor[0], g_fZoomFactor[g_fZoomFactor.length - 1]);
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns the selected object, or null when nothing is selected.
     */
    public CSObject getCurObject() {
        return _curObject;
    }

    /**
     * Creates the PageView on the first call and centres it in the scroll view. For example, a
     * scroll view 1080 wide and a page 800 wide give a left margin of 140. A page wider than the
     * view gives a negative margin, which is clamped to 0, so the page starts at the left edge and
     * scrolls.
     */
    private void layout() {
        if (_pageView == null) {
            // The PageView is built with the csobject_menu resource and added only once; later
            // calls only refresh its layout params.
            _pageView = new PageView(_constraintLayout.getContext(), R.xml.csobject_menu);
            _pageView.setBackgroundColor(Color.WHITE);
            _linearLayout.addView(_pageView);
        }

        // The page view takes exactly the page size in pixels, truncated to int.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)_pageSize.width, (int)_pageSize.height);
        layoutParams.leftMargin = (_scrollView.getWidth() - (int)_pageSize.width) / 2;
        if (layoutParams.leftMargin < 0) layoutParams.leftMargin = 0;
        layoutParams.topMargin  = (_scrollView.getHeight() - (int)_pageSize.height) / 2;
        if (layoutParams.topMargin < 0) layoutParams.topMargin = 0;
        _pageView.setLayoutParams(layoutParams);
    }

    /**
     * Lays out the page at once when called without a configuration. After a configuration change
     * it lays out 400 ms later, first returning the zoom to actual size if another step is in use.
     */
    public void layoutPageView(Configuration newConfig) {

        if (newConfig != null) {
            if (newConfig.orientation  == Configuration.ORIENTATION_LANDSCAPE) {
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            }

            // The delayed run reads the scroll view's size in layout() 400 ms after the change
            // rather than immediately.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (_indexOfZoom != ZOOM_NORMAL_INDEX) {
                        onActualSize();
                    }
                    layout();
                }
            }, 400);
        } else {
            layout();
        }
    }

    // Replace the objects shown in _pageView with the objects of _curPage
    private void loadSubview() {
        // Deselects the current object first, which also writes back changed text formats, before
        // the object views are removed.
        onPageViewClicked(null);

        // Removes every CSObject child. Removing shifts later children down, so the index steps
        // back to examine the child that moved into slot i. Other children, such as the object
        // handler and the info view, stay.
        for (int i = 0; i < _pageView.getChildCount(); ++i) {
            View view = _pageView.getChildAt(i);
            if (view instanceof CSObject) {
                view.setVisibility(View.INVISIBLE);
                _pageView.removeView(view);
                ((CSObject)view).onRemove(false);
                --i;
            }
        }

        // Add the objects of current page
        for (int i = 0; i < _curPage.objects.size(); ++i) {
            CSObject object = _curPage.objects.get(i);
            // addView throws IllegalStateException for an object that still has another parent;
            // such an object is skipped and not shown.
            try {
                _pageView.addView(object);
            } catch (IllegalStateException e) {
                continue;
            }
            // A pending initFrame is applied once and then cleared, so later loads of the same
            // page keep the object's current frame.
            if (object.initFrame != null) {
                object.resetFrame(object.initFrame);
                object.initFrame = null;
            }

            object.setVisibility(View.VISIBLE);
            object.redrawStyle();
        }
    }

    /**
     * Returns a rectangle of the given size centred in the scroll view, converted into page view
     * coordinates. The size argument is changed in place: each side is capped at the page side
     * minus 48, so a request 700 wide on a page 600 wide becomes 552. In a 1080 by 1920 scroll
     * view, a 400 by 180 size gets the origin (340, 870) before conversion.
     */
    private CGRect screenCenter(CGSize size) {
        // return a rectangle of the given size on center of the scroll view

        CGRect rectScrollView = new CGRect(0, 0, _scrollView.getWidth(), _scrollView.getHeight());

        // limit the size of size
        if (size.width > _pageSize.width - 48.0f)
            size.width = (int) _pageSize.width - 48;
        if (size.height > _pageSize.height - 48.0f)
            size.height = (int) _pageSize.height - 48;

        // we need to put the object on center of the scrollview.
        rectScrollView.origin.x = (rectScrollView.size.width - (float)size.width) / 2;
        rectScrollView.origin.y = (rectScrollView.size.height - (float)size.height) / 2;
        rectScrollView.size.width = size.width;
        rectScrollView.size.height = size.height;

        // then convert the rectangle into the coordinates of _pageView
        return _pageView != null ? CSFrame.convertRect(rectScrollView, _scrollView, _pageView) : rectScrollView;
    }

    /**
     * Asks the activity to refresh the page thumbnail 200 ms later, through doUpdateThumbnail with
     * -1, -1.
     */
    private void updateThumbnail() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doUpdateThumbnail();
            }
        }, 200);
    }

    /**
     * Inserts a text block of TEXTBLOCK_WIDTH by TEXTBLOCK_HEIGHT centred in the scroll view,
     * selects it and makes it current. _pageView and _curPage must already exist.
     */
    public void onAddText() {
        CSText text = new CSText(getContext());
        CGRect frame = screenCenter(new CGSize(TEXTBLOCK_WIDTH, TEXTBLOCK_HEIGHT));
        text.initWithFrame(frame);
        // A generated id gives each inserted view a unique id in the hierarchy.
        text.setId(View.generateViewId());
        _pageView.addView(text);
        CSFrame.setFrame(text, frame);

        text.select(true);
        // Adding the object to the page's list keeps the model in step with the view tree.
        _curPage.objects.add(text);
        _curObject = text;

        // Move _object into _pageVie and active it
        willHoldObject();
        // willHoldObject builds the handler on first use from _curObject's frame, so _curObject is
        // assigned before it is called.
        _objectHandler.holdObject(_curObject);

        // Show _objectHandler
        if (_objectHandler.isShown() == false)
            _objectHandler.setVisibility(View.VISIBLE);

        ((EditActivity)getActivity()).enableSomeTextActionButtons(_curObject);
    }

    /**
     * Inserts an image from path. When path is null, origin is first copied into the folder from
     * xpsResourcesImagesFolderName, named with the hex of the new image's hash code plus origin's
     * extension, and that copy is used. Nothing is added if _pageView does not exist yet or the
     * bitmap cannot be decoded.
     */
    public void onAddImage(String path, String origin) {
        if (_pageView == null) return;

        CSImage image = new CSImage(getContext());
        image.originName = origin;

        if (path == null) {
            path = ((EditActivity)getActivity()).xpsResourcesImagesFolderName() + Integer.toHexString(image.hashCode()) + "." + HelpUtil.pathExternsion(origin);
            HelpUtil.copyFile(origin, path, false, null);
        }
        Bitmap bitmap = CSObject.decodeFile(path);
        if (bitmap == null) return;

        // Fits the default box to the bitmap. At density 1, a 1000 by 500 bitmap starts at 256 by
        // 256 and, being landscape, gets height 256 / 2 = 128. A 100 by 400 bitmap has its width
        // capped to 100; being portrait, its width then becomes 256 * 0.25 = 64, giving 64 by 256.
        // A square bitmap takes the portrait branch.
        float scale = (float)bitmap.getWidth() / bitmap.getHeight();
        CGSize size = CGSize.CGSizeMake(IMAGE_WIDTH, IMAGE_HEIGHT);
        if (size.width > bitmap.getWidth()) size.width = bitmap.getWidth();
        if (size.height > bitmap.getHeight()) size.height = bitmap.getHeight();
        if (bitmap.getWidth() > bitmap.getHeight()) {
            size.height = size.width / scale;
        } else {
            size.width = size.height * scale;
        }
        CGRect frame = screenCenter(size);
        image.initWithFrame(frame);
        image.setId(View.generateViewId());
        _pageView.addView(image);
        CSFrame.setFrame(image, frame);

        // name keeps the file path; doExport later takes the suggested file name from it.
        image.name = path;
        image.useImage(bitmap);

        image.select(true);
        _curPage.objects.add(image);
        _curObject = image;

        // Reads the EXIF orientation and sets the angle to match. A file whose EXIF data cannot be
        // read keeps ORIENTATION_NORMAL. Only the 90, 180 and 270 rotations change the angle;
        // other values leave it as it is.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            _curObject.angle = 90;
            _curObject.rotate(90);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            _curObject.angle = 270;
            _curObject.rotate(270);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            _curObject.angle = 180;
            _curObject.rotate(180);
        }

        // Move _object into _pageVie and active it
        willHoldObject();
        _objectHandler.holdObject(_curObject);

        // Show _objectHandler
        if (_objectHandler.isShown() == false)
            _objectHandler.setVisibility(View.VISIBLE);
    }

    /**
     * Creates the shape for the given class and inserts it centred; a class not in the list leaves
     * shape null and adds nothing. Sizes start at SHAPE_WIDTH by SHAPE_HEIGHT. Parallelograms and
     * trapezoids are 1.5 times wider, and pentagons, stars and lines use the third size set.
     * Arrows are twice as wide and 2.5 times flatter, with the double arrow taken from the second
     * size set.
     */
    public void onAddShape(Class _class) {
        CSShape shape = null;
        float width = CSObject.SHAPE_WIDTH;
        float height = CSObject.SHAPE_HEIGHT;

        if (_class == CSRectangle.class) {
            shape = new CSRectangle(getContext());
        } else if (_class == CSRoundRectangle.class) {
            shape = new CSRoundRectangle(getContext());
        } else if (_class == CSOval.class) {
            shape = new CSOval(getContext());
        } else if (_class == CSIsoscelesTriangle.class) {
            shape = new CSIsoscelesTriangle(getContext());
        }else if (_class == CSDiamond.class) {
            shape = new CSDiamond(getContext());
        } else if (_class == CSRightTriangle.class) {
            shape = new CSRightTriangle(getContext());
        } else if (_class == CSParallelogram.class) {
            shape = new CSParallelogram(getContext());
            width *= 1.5f;
        } else if (_class == CSTrapezoid.class) {
            shape = new CSTrapezoid(getContext());
            width *= 1.5f;
        } else if (_class == CSRegularPentagon.class) {
            shape = new CSRegularPentagon(getContext());
            width = CSObject.SHAPE_WIDTH3;
            height = CSObject.SHAPE_HEIGHT3;
        } else if (_class == CSRightArrow.class) {
            shape = new CSRightArrow(getContext());
            width = CSObject.SHAPE_WIDTH * 2;
            height = CSObject.SHAPE_HEIGHT / 2.5f;
        } else if (_class == CSLeftRightArrow.class) {
            shape = new CSLeftRightArrow(getContext());
            width = CSObject.SHAPE_WIDTH2 * 2;
            height = CSObject.SHAPE_HEIGHT2 / 2.5f;
        } else if (_class == CSStar.class) {
            shape = new CSStar(getContext());
            width = CSObject.SHAPE_WIDTH3;
            height = CSObject.SHAPE_HEIGHT3;
        } else if (_class == CSLine.class) {
            shape = new CSLine(getContext());
            width = CSObject.SHAPE_WIDTH3;
            height = CSObject.SHAPE_HEIGHT3;
        }

        if (shape != null) {
            CGSize size = new CGSize(width, height);
            CGRect frame = screenCenter(size);
            shape.initWithFrame(frame);
            shape.setId(View.generateViewId());
            _pageView.addView(shape);
            CSFrame.setFrame(shape, frame);

            if (shape instanceof CSLine) {
                // a line without arrows by default
                ((CSLine)shape).useLine(CSLine.ARROWSTYLE.MSPUB_NO_ARROW, CSLine.ARROWSIZE.MSPUB_H1_V1
                        , CSLine.ARROWSTYLE.MSPUB_NO_ARROW, CSLine.ARROWSIZE.MSPUB_H1_V1);
            }

            shape.select(true);
            _curPage.objects.add(shape);
            _curObject = shape;

            // Move _object into _pageVie and active it
            willHoldObject();
            _objectHandler.holdObject(_curObject);

            // Show _objectHandler
            if (_objectHandler.isShown() == false)
                _objectHandler.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inserts a table sized to the page, with up to 4 columns and 3 rows of CELL_WIDTH by
     * CELL_HEIGHT cells; each cell needs three border widths more. With cells 100 wide and a
     * border of 1, 4 columns need 4*100+4*3 = 412. If the width limit is 400, the loop tries 3
     * columns, which need 309 and fit.
     */
    public void onAddTable() {
        CGSize size = CGSize.CGSizeZero();
        int rowNum;
        int colNum;
        float cellWidth = CELL_WIDTH;
        float cellHeight = CELL_HEIGHT;
        // adjust row number and column number according to page size,
        // the cell size is halved once if not even one cell fits,
        // and the default number is kept if nothing fits at all.
        // adjust column number
        for (int i = 0; ; ++i) {
            // The outer loop makes at most two real tries, first at full cell width and then at
            // half. colNum is reset on each pass, and on the third pass the break keeps the
            // default of 4.
            colNum = DEFAULTCOLUMN_NUM;
            if (i >= 2) break;
            for (; colNum >= 1; --colNum) {
                size.width = colNum * cellWidth + colNum * DEFAULTBORDERWIDHT * 3;
                // The width limit leaves 48 on each side plus twice CSTableHeader.HANDLER_WIDTH +
                // HORN_SPACE.
                if (size.width > _pageSize.width - 96.0f - (CSTableHeader.HANDLER_WIDTH + CSTableHeader.HORN_SPACE) * 2)
                    continue;
                else
                    break;
            }

            // colNum reaches 0 only when even one column is too wide; the cell width is then
            // halved for one more try.
            if (colNum > 0) break;
            cellWidth /= 2;
        }

        // adjust row number
        for (int i = 0; ; ++i) {
            // Same search for rows, against the page height less 96 and twice HANDLER_HEIGHT +
            // VERT_SPACE, halving the cell height when not one row fits.
            rowNum = DEFAULTROW_NUM;
            if (i >= 2) break;
            for (; rowNum >= 1; --rowNum) {
                size.height = rowNum * cellHeight + rowNum * DEFAULTBORDERWIDHT * 3;
                if (size.height > _pageSize.height - 96.0f - (CSTableHeader.HANDLER_HEIGHT + CSTableHeader.VERT_SPACE) * 2)
                    continue;
                else
                    break;
            }

            if (rowNum > 0) break;
            cellHeight /= 2;
        }

        // Construct table and add it into _pageView
        CSTable table = new CSTable(getContext());
        CGRect frame = screenCenter(size);
        // The table is built from the centred origin. Its real size comes from tableSize()
        // afterwards and replaces the estimate in frame.
        table.initWithNeededParam(frame.origin, rowNum, colNum, (int) cellHeight, (int) cellWidth);
        table.setId(View.generateViewId());
        _pageView.addView(table);
        frame.size = table.tableSize();
        CSFrame.setFrame(table, frame);

        table.select(true);
        _curPage.objects.add(table);
        _curObject = table;

        // Move _object into _pageVie and active it
        willHoldObject();
        _objectHandler.holdObject(_curObject);

        // Show _objectHandler
        if (_objectHandler.isShown() == false)
            _objectHandler.setVisibility(View.VISIBLE);

        // Move _tableHeader into _pageVie and active it
        _tableHeader.holdTable((CSTable)_curObject);
        // The shared header is bound to the new table before it is shown.
        _tableHeader.show(true);

        ((EditActivity)getActivity()).enableSomeTextActionButtons(_curObject);
    }

    /**
     * Any touch on the page turns scrolling back on, undoing onObjectStartMove.
     */
    private void onPageViewTouched(Message msg) {
        // Enable scrolling of both scroll views again
        _scrollView.setScrollingEnabled(true);
        _hScrollView.setScrollingEnabled(true);
    }

    /**
     * Pairs a character range with the span that covers it. A gap filled by
     * makeRangesConnectInRange is paired with null, which fillSpan reads as the default style.
     */
    private final class SpanHelper {
        private CSSpan.Range _range;
        private Object _object;

        public SpanHelper(CSSpan.Range range, Object object) {
            _range = range;
            _object = object;
        }

        public CSSpan.Range getRange() {
            return _range;
        }

        public Object getObject() {
            return _object;
        }
    }

    // sort ranges and fill the gaps in range with default ranges
    private void makeRangesConnectInRange(CSSpan.Range range, ArrayList<SpanHelper> ranges) {
        // Sorts the ranges by start and turns every gap inside the paragraph range into a null
        // entry, so the list runs from the paragraph start to its end. For example, paragraph (0,
        // 10) with one bold range (2, 3) becomes (0, 2, null), (2, 3, bold), (5, 5, null). An
        // empty list becomes one null entry over the whole range.
        if (ranges.size() == 0) {
            ranges.add(new SpanHelper(new CSSpan.Range(range.location, range.length), null));
        } else {
            ranges.sort(new Comparator<SpanHelper>() {
                @Override
                public int compare(SpanHelper span0, SpanHelper span1) {
                    if (span0.getRange().location < span1.getRange().location)
                        return -1;
                    else
                        return 1;
                }
            });

            int location = range.location;
            // location tracks the end of the last covered range. A gap before range0 is inserted
            // at index, and index is advanced past it so range0 is not visited twice.
            for (int index = 0; index < ranges.size(); ++index) {
                CSSpan.Range range0 = ranges.get(index).getRange();
                if (location < range0.location) {
                    // add default range into ranges
                    ranges.add(index, new SpanHelper(new CSSpan.Range(location, range0.location - location), null));
                    ++index;
                }

                location = range0.location + range0.length;
            }

            // Covers the tail after the last range.
            if (location < range.location + range.length) {
                // add default range into ranges
                ranges.add(new SpanHelper(new CSSpan.Range(location, range.location + range.length - location), null));
            }
        }
    }

    // return the first range which overlaps [location, end), or the first range if there is none
    private SpanHelper firstRangeInRange(int location, int end, ArrayList<SpanHelper> ranges) {
        // Checks, in list order, whether a range starts inside [location, end), ends inside it, or
        // spans over location. With (0, 2), (2, 3), (5, 5) and location 2, the range (0, 2)
        // matches none of the three tests because its end 2 is not above 2, so (2, 3) is returned.
        for (int index = 0; index < ranges.size(); ++index) {
            CSSpan.Range range = ranges.get(index).getRange();
            if (range.location >= location && range.location < end)
                return ranges.get(index);
            else if (range.location + range.length > location && range.location + range.length <= end)
                return ranges.get(index);
            else if (range.location <= location && range.location + range.length > location)
                return ranges.get(index);
        }

        // Falls back to the first entry; fillSpan then reads only its end and its span.
        return ranges.get(0);
    }

    /**
     * Clamps a span start to the paragraph start: a bold span from 3 in a paragraph starting at 5
     * counts from 5.
     */
    private int checkSpanStartInRange(int start, CSSpan.Range paragraphRange) {
        return start < paragraphRange.location ? paragraphRange.location : start;
    }

    /**
     * Clamps a span end to the paragraph end.
     */
    private int checkSpanEndInRange(int end, CSSpan.Range paragraphRange) {
        return end > paragraphRange.location + paragraphRange.length ? paragraphRange.location + paragraphRange.length : end;
    }

    /**
     * Converts the spans over one paragraph into CSSpan runs pushed onto the paragraph. Bold,
     * italic, colour, size and font ranges are each clamped to the paragraph and gap-filled. Each
     * font range is then walked, and each run ends at the nearest end of the bold, italic, colour
     * and size entries found at its start, so every style is constant within a run.
     */
    private void fillSpan(CSEditText text, CSParagraph paragraph) {
        int spanStart = paragraph.range.location;
        int spanEnd = paragraph.range.location + paragraph.range.length;

        Editable editable = text.getEditableText();
        // get StyleSpan
        StyleSpan styleSpans[] = editable.getSpans(spanStart, spanEnd, StyleSpan.class);
        ArrayList<SpanHelper> boldRanges = new ArrayList<SpanHelper>();
        ArrayList<SpanHelper> italicRanges = new ArrayList<SpanHelper>();
        if (styleSpans != null && styleSpans.length > 0) {
            for (StyleSpan styleSpan : styleSpans) {
                int start = checkSpanStartInRange(editable.getSpanStart(styleSpan), paragraph.range);
                int end = checkSpanEndInRange(editable.getSpanEnd(styleSpan), paragraph.range);

                // Only BOLD and ITALIC styles are kept; a StyleSpan with the BOLD_ITALIC style
                // matches neither and is ignored.
                if (styleSpan.getStyle() == Typeface.BOLD) {
                    boldRanges.add(new SpanHelper(new CSSpan.Range(start, end - start), styleSpan));
                } else if (styleSpan.getStyle() == Typeface.ITALIC) {
                    italicRanges.add(new SpanHelper(new CSSpan.Range(start, end - start), styleSpan));
                }
            }
        }
        makeRangesConnectInRange(paragraph.range, boldRanges);
        makeRangesConnectInRange(paragraph.range, italicRanges);

        // get ForegroundColorSpan
        ForegroundColorSpan foregroundColorSpans[] = editable.getSpans(spanStart, spanEnd, ForegroundColorSpan.class);
        ArrayList<SpanHelper> colorRanges = new ArrayList<SpanHelper>();
        if (foregroundColorSpans != null && foregroundColorSpans.length > 0) {
            for (ForegroundColorSpan foregroundColorSpan : foregroundColorSpans) {
                int start = checkSpanStartInRange(editable.getSpanStart(foregroundColorSpan), paragraph.range);
                int end = checkSpanEndInRange(editable.getSpanEnd(foregroundColorSpan), paragraph.range);

                colorRanges.add(new SpanHelper(new CSSpan.Range(start, end - start), foregroundColorSpan));
            }
        }
        makeRangesConnectInRange(paragraph.range, colorRanges);

        // get AbsoluteSizeSpan
        AbsoluteSizeSpan absoluteSizeSpans[] = text.getEditableText().getSpans(spanStart, spanEnd, AbsoluteSizeSpan.class);
        ArrayList<SpanHelper> fontSizeRanges = new ArrayList<SpanHelper>();
        if (absoluteSizeSpans != null && absoluteSizeSpans.length > 0) {
            for (AbsoluteSizeSpan absoluteSizeSpan : absoluteSizeSpans) {
                int start = checkSpanStartInRange(editable.getSpanStart(absoluteSizeSpan), paragraph.range);
                int end = checkSpanEndInRange(editable.getSpanEnd(absoluteSizeSpan), paragraph.range);

                fontSizeRanges.add(new SpanHelper(new CSSpan.Range(start, end - start), absoluteSizeSpan));
            }
        }
        makeRangesConnectInRange(paragraph.range, fontSizeRanges);

        // get TypefaceSpan
        TypefaceSpan typefaceSpans[] = text.getEditableText().getSpans(spanStart, spanEnd, TypefaceSpan.class);
        ArrayList<SpanHelper> fontRanges = new ArrayList<SpanHelper>();
        if (typefaceSpans != null && typefaceSpans.length > 0) {
            for (TypefaceSpan typefaceSpan : typefaceSpans) {
                int start = checkSpanStartInRange(editable.getSpanStart(typefaceSpan), paragraph.range);
                int end = checkSpanEndInRange(editable.getSpanEnd(typefaceSpan), paragraph.range);

                fontRanges.add(new SpanHelper(new CSSpan.Range(start, end - start), typefaceSpan));
            }
        }
        makeRangesConnectInRange(paragraph.range, fontRanges);

        // With paragraph (0, 10), no font span and bold (2, 3), fontRanges is one null entry (0,
        // 10). The runs are 0 to 2 plain, 2 to 5 bold and 5 to 10 plain, each cut at the end of
        // the bold entry found at its start.
        for (int index = 0; index < fontRanges.size(); ++index) {
            CSSpan.Range range = fontRanges.get(index).getRange();
            Object object = fontRanges.get(index).getObject();

            int start = range.location;
            while (start < range.location + range.length) {
                // cut the font range at the nearest end of the other ranges
                SpanHelper boldSpanHelper = firstRangeInRange(start, range.location + range.length, boldRanges);
                int end = range.location + range.length;
                if (boldSpanHelper.getRange().location + boldSpanHelper.getRange().length < end)
                    end = boldSpanHelper.getRange().location + boldSpanHelper.getRange().length;
                SpanHelper italicSpanHelper = firstRangeInRange(start, range.location + range.length, italicRanges);
                if (italicSpanHelper.getRange().location + italicSpanHelper.getRange().length < end)
                    end = italicSpanHelper.getRange().location + italicSpanHelper.getRange().length;
                SpanHelper colorSpanHelper = firstRangeInRange(start, range.location + range.length, colorRanges);
                if (colorSpanHelper.getRange().location + colorSpanHelper.getRange().length < end)
                    end = colorSpanHelper.getRange().location + colorSpanHelper.getRange().length;
                SpanHelper fontSizeSpanHelper = firstRangeInRange(start, range.location + range.length, fontSizeRanges);
                if (fontSizeSpanHelper.getRange().location + fontSizeSpanHelper.getRange().length < end)
                    end = fontSizeSpanHelper.getRange().location + fontSizeSpanHelper.getRange().length;

                CSSpan span = new CSSpan();
                span.range.location = start;
                span.range.length   = end - start;
                String folderName;
                FontManager.TTFFont font;
                // A null font entry means no TypefaceSpan covers the run, so the default text font
                // from the built-in cache folder is used.
                if (object == null) {
                    span.fontName = CSObject.USED_TEXT_FONTNAME;
                    font = FontManager.ttfFontExist(span.fontName);
                    folderName = ((EditActivity)getActivity()).buitlInFontCacheFolder();
                } else {
                    String fontName = ((CustomTypefaceSpan)object).getName();
                    // Names with the xps: prefix are looked up among the XPS document's fonts by
                    // ttf name, with files in the resources folder; other names are built-in fonts
                    // in the cache folder.
                    if (fontName.contains("xps:")) {
                        // substring(4) drops the four-character prefix, so xps:abc.ttf gives
                        // abc.ttf.
                        String ttfname = fontName.substring(4);
                        font = ((EditActivity)getActivity()).getXpsDocument().ttfFontExistByTtfName(ttfname);
                        folderName = ((EditActivity)getActivity()).xpsResourcesFolderName();
                    } else {
                        font = FontManager.ttfFontExist(fontName);
                        folderName = ((EditActivity)getActivity()).buitlInFontCacheFolder();
                    }
                }

                // A font that cannot be found ends the conversion of this paragraph; runs already
                // pushed stay.
                if (font == null) return;

                span.fontName = font.getName();
                // Font files are joined to the chosen folder; the bold, italic and bold-italic
                // files are set only when the font has them.
                span.ttfName  = folderName + font.getTtf();
                if (font.getBttf() != null)
                    span.bttfName = folderName + font.getBttf();
                if (font.getIttf() != null)
                    span.ittfName = folderName + font.getIttf();
                if (font.getBittf() != null)
                    span.bittfName = folderName + font.getBittf();

                // Null entries give the default size, black, and a plain style.
                if (fontSizeSpanHelper.getObject() == null) span.fontSize = CSObject.USED_TEXT_FONTSIZE;
                else span.fontSize = ((AbsoluteSizeSpan)fontSizeSpanHelper.getObject()).getSize();
                if (colorSpanHelper.getObject() == null) span.color = Color.BLACK;
                else span.color = ((ForegroundColorSpan)colorSpanHelper.getObject()).getForegroundColor();

                if (boldSpanHelper.getObject() == null) span.isBold = false;
                else span.isBold = true;
                if (italicSpanHelper.getObject() == null) span.isItalic = false;
                else span.isItalic = true;

                paragraph.pushSpan(span);

                start = end;
            }
        }

    }

    /**
     * Records one paragraph range with its alignment. The alignment is left by default, otherwise
     * it comes from the first AlignmentSpan over the range: NORMAL as left, CENTER as centre and
     * OPPOSITE as right.
     */
    private void doPushParagraph(CSEditText text, int start, int length) {
        CSParagraph paragraph = new CSParagraph();
        paragraph.range.location = start;
        paragraph.range.length   = length;
        paragraph.alignment      = CSParagraph.TextAlignment.TextAlignmentLeft;

        // get AlignmentSpan
        AlignmentSpan alignmentSpans[] = text.getEditableText().getSpans(start, start + length, AlignmentSpan.class);
        if (alignmentSpans != null && alignmentSpans.length > 0) {
            Layout.Alignment alignment = alignmentSpans[0].getAlignment();
            if (alignment == Layout.Alignment.ALIGN_NORMAL) paragraph.alignment = CSParagraph.TextAlignment.TextAlignmentLeft;
            else if (alignment == Layout.Alignment.ALIGN_CENTER) paragraph.alignment = CSParagraph.TextAlignment.TextAlignmentCenter;
            else if (alignment == Layout.Alignment.ALIGN_OPPOSITE) paragraph.alignment = CSParagraph.TextAlignment.TextAlignmentRight;
        }

        text.textFormat.pushParagraph(paragraph);
    }

    /**
     * Rebuilds textFormat from scratch. The text is split after each newline, which stays in the
     * paragraph before it, and then each paragraph's runs are filled. For example, ab\ncd gives
     * (0, 3) and (3, 2); ab\n gives only (0, 3); empty text gives no paragraphs.
     */
    private void doFillTextFormat(CSEditText text) {
        text.textFormat.clear();

        Editable editable = text.getEditableText();
        int paragraphStart = 0;
        for (int index = 0, end = editable.length();index < end;) {
            if (editable.charAt(index++) == '\n') {
                doPushParagraph(text, paragraphStart, index - paragraphStart);
                paragraphStart = index;
            }
        }

        // Text after the last newline forms the final paragraph.
        if (paragraphStart < editable.length())
            doPushParagraph(text, paragraphStart, editable.length() - paragraphStart);

        //fill the TextInfo into paragraph of text.paragraphs
        for (CSParagraph paragraph : text.textFormat.paragraphs) {
            fillSpan(text, paragraph);
        }
    }

    /**
     * Writes back the text format of the current object, only for edit texts flagged
     * textWasChanged. For a text block that is its view; for a table it is each merged cell and
     * each table cell not owned by a merged cell.
     */
    public void fillObjectTextFormat() {
        if (_curObject == null) return;

        if (_curObject instanceof CSText) {
            if (((CSText)_curObject).textView.textWasChanged) {
                doFillTextFormat(((CSText)_curObject).textView);
            }
        } else if (_curObject instanceof CSTable) {
            CSTableView tableView = ((CSTable)_curObject).tableView;
            for (CSMergedTableCell cell : tableView.mergedCells()) {
                if (cell.textView.textWasChanged)
                    doFillTextFormat(cell.textView);
            }
            for (CSTableCell cell : tableView.cells()) {
                // it is in MergedCell
                if (cell.owner instanceof CSMergedTableCell) continue;
                if (cell.textView.textWasChanged)
                    doFillTextFormat(cell.textView);
            }
        }
    }

    /**
     * Deselects the current object. It hides the menus, the keyboard and the table header, stops
     * text editing, writes back the text format and releases the handler. msg may be null, as when
     * called from loadSubview. A click inside the header of a selected table returns after the
     * menu is hidden, which keeps the selection.
     */
    public void onPageViewClicked(Message msg) {
        // Hide _pageView's menu
        _pageView.hideMenu();

        if (_curObject != null) {
            // dimiss _curObject's menu
            _curObject.showMenu(false);

            ((EditActivity)getActivity()).enableSomeTextActionButtons(null);
        }

        // Keep the table selected when the click lands on its header
        if (_curObject != null && _curObject instanceof CSTable && msg != null && msg.obj != null && _tableHeader.ptInHeader((MotionEvent)msg.obj))
            return;

        if (_curObject != null) {

            // dismiss the KeyBoard if need
            View view = ((AppCompatActivity)(getContext())).getCurrentFocus();
            // The keyboard is hidden only when a CSEditText has the focus.
            if (view != null & view instanceof CSEditText) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);  //强制隐藏键盘
                }
            }

            // Turning off selection and focus ends editing in the text block or in the table's
            // editing cell.
            if (_curObject instanceof CSText) {
                ((CSText)_curObject).textView.setTextIsSelectable(false);
                ((CSText)_curObject).textView.setFocusable(false);
            } else if (_curObject instanceof CSTable && ((CSTable)_curObject).tableView.editingCell != null) {
                ((CSTable)_curObject).tableView.editingCell.textView.setTextIsSelectable(false);
                ((CSTable)_curObject).tableView.editingCell.textView.setFocusable(false);
            }

            _curObject.select(false);

            // The text format is filled after select(false) and before _curObject is cleared,
            // because fillObjectTextFormat reads _curObject.
            fillObjectTextFormat();

            if (_curObject instanceof CSTable) {
                // Hide _tableHeader, he owns the table
                _tableHeader.show(false);
            }

            // Release the object from _objectHandler
            _objectHandler.holdObject(null);
            _objectHandler.setVisibility(View.INVISIBLE);
            _curObject = null;
        }
    }

    private void onScrollViewDoubleClicked(Message msg) {
        // deselect the current object when the double click lands outside _pageView

        MotionEvent ev = (MotionEvent)msg.obj;
        // The page's position on screen is compared with the raw screen coordinates of the event.
        int[] location = new int[2];
        _pageView.getLocationOnScreen(location);
        CGRect rect = new CGRect(location[0], location[1], location[0] + _pageView.getWidth(), location[1] + _pageView.getHeight());

        CGPoint point = new CGPoint(ev.getRawX(), ev.getRawY());
        if (CGRect.CGRectContainsPoint(rect, point) == false) {
            // Clearing msg.obj keeps onPageViewClicked from treating the event as a table-header
            // click, so the object is deselected.
            msg.obj = null;
            onPageViewClicked(msg);
        }
    }

    /**
     * Creates the object handler and the info view the first time an object is held, from
     * _curObject's frame, so _curObject must be set. Both are added to _pageView once and reused
     * for later objects; the handler starts invisible until the caller shows it.
     */
    private void willHoldObject() {
        if (_objectHandler == null) {
            _objectHandler = new CSObjectHandler(getContext());
            CGRect frame = _curObject.frame();
            _objectHandler.initWithFrame(frame);
            _objectHandler.setVisibility(View.INVISIBLE);
            _pageView.addView(_objectHandler);
            CSFrame.setFrame(_objectHandler, frame);
            _objectInfo = new CSObjectInfo(getContext());
            _pageView.addView(_objectInfo);
            CSFrame.setFrame(_objectInfo, new CGRect(0, 0, CSObjectInfo.INFO_WIDTH, CSObjectInfo.INFO_HEIGHT));
            _objectHandler.setObjectInfo(_objectInfo);
        }
    }

    /**
     * Makes msg.obj the current object. The text action buttons are updated even when the same
     * object is selected again, in which case the method then returns early. A previous object is
     * deselected and its text format written back before the new one takes the handler, and the
     * table header follows the new object only when it is a table.
     */
    private void onObjectSelected(Message msg) {
        ((EditActivity) getActivity()).enableSomeTextActionButtons((CSObject) msg.obj);

        if (_curObject == msg.obj) return;

        if ( _curObject != null) {
            if (_curObject instanceof CSText || _curObject instanceof CSTable) {
                // dismiss the KeyBoard if need
                View view = ((AppCompatActivity) (getContext())).getCurrentFocus();
                if (view != null & view instanceof CSEditText) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);  //强制隐藏键盘
                    }
                }
            }

            // first unselect the last selected _curObject
            _curObject.select(false);
            fillObjectTextFormat();
        }

        // _curObject still refers to the previously selected object here, so this hides the header
        // of a table being left.
        if (_curObject instanceof CSTable) {
            // first hide _tableHeader, he is belong to _curObject
            _tableHeader.show(false);
        }
        _curObject = null;
        _curObject = (CSObject)msg.obj;

        // Move _object into _pageVie and active it
        willHoldObject();
        _objectHandler.holdObject(_curObject);

        // Show _objectHandler
        if (_objectHandler.isShown() == false)
            _objectHandler.setVisibility(View.VISIBLE);

        // select(true) is called only when the object is not already selected.
        if (_curObject.isSelected() == false)
            _curObject.select(true);

        if (_curObject.isSelected() && _curObject instanceof CSTable) {
            // re-initialize _tableHeader
            if (_tableHeader.getTable() != _curObject)
                _tableHeader.holdTable((CSTable)_curObject);
            _tableHeader.show(true);
        }

        // Make the text view of a CSText or of the first table cell focusable
        if (_curObject instanceof CSText) {
            ((CSText)_curObject).textView.setFocusable(true);
        } else if (_curObject instanceof CSTable) {
            ((CSTable)_curObject).tableView.cellOfTable(0, 0).textView.setFocusable(true);
        }
    }

    /**
     * Runs the menu action given in msg.arg1 on the current object. The insert, merge, unmerge and
     * move actions cast _curObject to CSTable.
     */
    private void onObjectAction(Message msg) {
        switch (msg.arg1) {
            case CSObject.OBJECT_SELECT:
                _tableHeader.onMoveHandler();
                break;
            case CSObject.OBJECT_CUT:
                doCut();
                break;
            case CSObject.OBJECT_COPY:
                doCopy();
                break;
            case CSObject.OBJECT_PASTE:
                doPaste();
                break;
            case CSObject.OBJECT_DELETE:
                doRemoveObject(false);
                break;
            case CSObject.OBJECT_EDIT:
                doEdit();
                break;
            case CSObject.OBJECT_BORDER:
                ((EditActivity)getActivity()).onBorder(_curObject);
                break;
            case CSObject.OBJECT_FILL:
                ((EditActivity)getActivity()).onFill(_curObject);
                break;
            case CSObject.OBJECT_ROTATE:
                // rotate by 90 degrees
                if (_curObject.angle == 0) _curObject.angle = 90;
                else if (_curObject.angle == 90) _curObject.angle = 180;
                else if (_curObject.angle == 180) _curObject.angle = 270;
                else if (_curObject.angle == 270) _curObject.angle = 0;
                // Angles step 0, 90, 180, 270 and back to 0; any other angle is left unchanged and
                // applied again.
                _curObject.rotate(_curObject.angle);
                // The handler frame is recomputed only when the handler holds this object.
                if (_objectHandler != null && _objectHandler.object == _curObject)
                    _objectHandler.resetFrame();
                break;
            case CSObject.OBJECT_EXPORT:
                doExport();
                break;
            case CSObject.OBJECT_INSERT:
                // Insert adds above the selected row or before the selected column; other
                // selections do nothing.
                CSTableView.TABLESELECTION sel = ((CSTable)_curObject).tableView.tableSelection();
                if (sel == CSTableView.TABLESELECTION.TABLESELECTION_INROW) {
                    // add cells above current selected row
                    _tableHeader.rowHeader().onMenuAction(CSTableHeader.TABLEACTION.TABLEACTION_ADDABOVE);
                } else if (sel == CSTableView.TABLESELECTION.TABLESELECTION_INCOLUMN) {
                    // add cells in front of current selected column
                    _tableHeader.columnHeader().onMenuAction(CSTableHeader.TABLEACTION.TABLEACTION_ADDBEFORE);
                }
                break;
            case CSObject.OBJECT_MERGE:
                ((CSTable)_curObject).onMenuAction(CSTableHeader.TABLEACTION.TABLEACTION_MERGECELLS);
                break;
            case CSObject.OBJECT_UNMERGE:
                ((CSTable)_curObject).onMenuAction(CSTableHeader.TABLEACTION.TABLEACTION_UNMERGECELLS);
                break;
            case CSObject.OBJECT_MOVE:
                // move to and scroll to the best top position of _pageView
                ((CSTable)_curObject).moveToBestTopPosition();
                break;
            case CSObject.OBJECT_BRINGTOFRONT:
                doBringToFront();
                break;
            case CSObject.OBJECT_SENDTOBACK:
                doSendToBack();
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the object as the paste source, then removes it with onCut true so PASTEDOBJECT is not
     * cleared.
     */
    private void doCut() {
        PageView.PASTEDOBJECT = _curObject;
        doRemoveObject(true);
    }

    /**
     * Copy only records the object in the static PASTEDOBJECT. The duplicate is made at paste
     * time, so changes made to the source after copying appear in the paste.
     */
    private void doCopy() {
        PageView.PASTEDOBJECT = _curObject;
    }

    /**
     * Pastes a duplicate of PASTEDOBJECT at _pageView's clicked point, keeping the source's size.
     * The previous object is deselected with its text format written back, and the duplicate
     * becomes current. PASTEDOBJECT must be set.
     */
    private void doPaste() {
        // Duplicate the copied object at the clicked point
        CGRect rect = CSFrame.frame((CSObject)PageView.PASTEDOBJECT);
        rect.origin = _pageView.clickedPoint();

        CSObject object = ((CSObject)PageView.PASTEDOBJECT).duplicate(rect.origin);
        // owner records the index of the page currently shown in the activity.
        object.owner = ((EditActivity)getActivity()).onGetCurrentPageIndex();

        _pageView.addView(object);
        CSFrame.setFrame(object, rect);

        if (_curObject != null) {
            _curObject.select(false);
            fillObjectTextFormat();
            _curObject = null;
        }
        _curObject = object;
        // The duplicate is left unselected at first and selected only after the handler holds it.
        _curObject.select(false);
        _curPage.objects.add(_curObject);

        if (_curObject instanceof CSShape)
            _curObject.redrawStyle();
        else if (_curObject instanceof CSTable) {
            // re-initialize _tableHeader
            _tableHeader.holdTable((CSTable)_curObject);
            _tableHeader.show(true);
        }

        // Move _object into _pageVie and active it
        willHoldObject();
        _objectHandler.holdObject(_curObject);

        // Show _objectHandler
        if (_objectHandler.isShown() == false)
            _objectHandler.setVisibility(View.VISIBLE);

        _curObject.select(true);
    }

    /**
     * The -1, -1 arguments are passed as they are to onUpdateThumbnail.
     */
    private void doUpdateThumbnail() {
        ((EditActivity)getActivity()).onUpdateThumbnail(-1, -1);
    }

    /**
     * Deletes or clears according to the current object and its state. For a table, a focused
     * editing cell only has its text cleared; otherwise the table selection decides. A text block
     * being edited has its text cleared; otherwise it, like any other object, is removed from the
     * page list and the view. onCut keeps PASTEDOBJECT pointing at the removed object.
     */
    private void doRemoveObject(boolean onCut) {
        if (_curObject instanceof CSTable) {
            // clear the text of the editing cell if it has the focus
            boolean readyToClear = false;
            // When the editing cell has focus, delete only empties that cell and the table stays.
            if (((CSTable)_curObject).tableView.editingCell != null && ((CSTable)_curObject).tableView.editingCell.textView.isFocused()) {
                ((CSTable)_curObject).tableView.editingCell.textView.setText("");
                readyToClear = true;
            }

            // otherwise, act on the current table selection
            if (readyToClear == false) {
                CSTableView.TABLESELECTION sel = ((CSTable) _curObject).tableView.tableSelection();
                if (sel == CSTableView.TABLESELECTION.TABLESELECTION_INWHOLETABLE) {
                    // The table leaves the page list first; then its handler, the header and its
                    // view are hidden and removed.
                    _curPage.objects.remove(_curObject);
                    _curObject.handler.setVisibility(View.INVISIBLE);
                    if (onCut == false && PageView.PASTEDOBJECT == _curObject)
                        PageView.PASTEDOBJECT = null;

                    ((CSTable)_curObject).remove();
                    _tableHeader.show(false);

                    _curObject.setVisibility(View.INVISIBLE);
                    ((ViewGroup) _curObject.getParent()).removeView(_curObject);
                    ((EditActivity)getActivity()).enableSomeTextActionButtons(null);
                    _curObject = null;
                } else if (sel == CSTableView.TABLESELECTION.TABLESELECTION_INROW) {
                    // Row and column deletes go through the header's onMenuAction; cell selections
                    // only clear text.
                    _tableHeader.rowHeader().onMenuAction(CSTableHeader.TABLEACTION.TABLEACTION_DELETEROW);
                } else if (sel == CSTableView.TABLESELECTION.TABLESELECTION_INCOLUMN) {
                    _tableHeader.columnHeader().onMenuAction(CSTableHeader.TABLEACTION.TABLEACTION_DELETECOLUMN);
                } else if (sel == CSTableView.TABLESELECTION.TABLESELECTION_INMULTICELLS) {
                    ((CSTable)_curObject).onMenuAction(CSTableHeader.TABLEACTION.TABLEACTION_CLEARTEXT);
                } else if (sel == CSTableView.TABLESELECTION.TABLESELECTION_INONECELL) {
                    ((CSTable)_curObject).onMenuAction(CSTableHeader.TABLEACTION.TABLEACTION_CLEARTEXT);
                } else if (sel == CSTableView.TABLESELECTION.TABLESELECTION_INONEMERGEDCELL) {
                    ((CSTable)_curObject).onMenuAction(CSTableHeader.TABLEACTION.TABLEACTION_CLEARTEXT);
                }
            }
        } else if (_curObject instanceof CSText) {
            // While a text block is editing, delete empties its text instead of removing the
            // block.
            if (((CSText)_curObject).isEditing())
                ((CSText)_curObject).textView.setText("");
            else {
                _curPage.objects.remove(_curObject);
                _curObject.select(false);
                _curObject.handler.setVisibility(View.INVISIBLE);
                if (onCut == false && PageView.PASTEDOBJECT == _curObject)
                    PageView.PASTEDOBJECT = null;

                _curObject.setVisibility(View.INVISIBLE);
                ((ViewGroup) _curObject.getParent()).removeView(_curObject);
                ((EditActivity)getActivity()).enableSomeTextActionButtons(null);
                _curObject = null;
            }
        } else if (_curObject instanceof CSObject) {
            // Any other CSObject is removed from the page list and from its parent view.
            _curPage.objects.remove(_curObject);
            _curObject.select(false);
            _curObject.handler.setVisibility(View.INVISIBLE);

            // Shapes get onRemove(true) before their view is removed.
            if (_curObject instanceof CSShape)
                ((CSShape)_curObject).onRemove(true);

            if (onCut == false && PageView.PASTEDOBJECT == _curObject)
                PageView.PASTEDOBJECT = null;

            _curObject.setVisibility(View.INVISIBLE);
            ((ViewGroup) _curObject.getParent()).removeView(_curObject);

            ((EditActivity)getActivity()).enableSomeTextActionButtons(null);
            _curObject = null;
        }
    }

    /**
     * Opens the system document picker to save the current image and suggests the last part of its
     * stored path as the file name; _curObject must be a CSImage.
     */
    private void doExport() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_TITLE, HelpUtil.lastPath(((CSImage)_curObject).name));
        startActivityForResult(intent, EXPORT_PHOTO_REQUEST_CODE);
    }

    /**
     * Lets the object start editing, then updates the text action buttons for it.
     */
    private void doEdit() {
        _curObject.onEdit();

        ((EditActivity)getActivity()).enableSomeTextActionButtons(_curObject);
    }

    /**
     * The view is moved only when the page reports that the order in its list changed.
     */
    private void doBringToFront() {
        if (_curPage.bringToFront(_curObject))
            _curObject.bringToFront();
    }

    /**
     * Re-adding the view at index 0 makes it the first child of its parent, so it draws beneath
     * the others, matching the new list order.
     */
    private void doSendToBack() {
        if (_curPage.sendToBack(_curObject)) {
            ViewGroup viewGroup = (ViewGroup) _curObject.getParent();
            viewGroup.removeView(_curObject);
            viewGroup.addView(_curObject, 0);
        }
    }

    /**
     * Handles table resize and row or column changes. When tableSize differs from the frame the
     * table is resized, and the object handler is moved to the table's handler rectangle.
     */
    private void onTableRowColumneChanged(Message msg) {
        CSTable table = (CSTable)msg.obj;
        CGRect frame = table.frame();
        CGSize size = table.tableSize();
        // resize the table frame to the size of its rows and columns
        if (!CGSize.CGSizeEqualToSize(frame.size, size)) {
            frame.size = size;
            table.resetFrame(frame);
        }

        if (_objectHandler != null) {
            // make the frame of objectHandler follow the table
            CGRect rectHandler = table.rectOfHandler();
            _objectHandler.resetFrame(rectHandler);
        }
    }

    private void onObjectFrameChanged(Message msg) {
    }

    /**
     * Dragging the selected object turns off both scroll views so they do not scroll during the
     * move; onPageViewTouched turns them on again.
     */
    private void onObjectStartMove(Message msg) {
        if (_curObject != null && _curObject.isSelected()) {
            _scrollView.setScrollingEnabled(false);
            _hScrollView.setScrollingEnabled(false);
        }
    }

    /**
     * Marks the object editable. For a selected text block or table without the text_editor
     * purchase it resets editable to false and opens the purchase screen 200 ms later with ACTION
     * 1.
     */
    private void onObjectAllowEdit(Message msg) {
        // text and table can only be edited when the text editor item has been purchased
        _curObject.editable = true;
        if (_curObject != null && _curObject.isSelected() && (_curObject instanceof CSText || _curObject instanceof CSTable)) {
            if (((EditActivity)getActivity()).isPurchased("text_editor") == false) {
                _curObject.editable = false;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // to purchase the inapp text editor item
                        Bundle arg = new Bundle();
                        arg.putInt("ACTION", 1);
                        PurchasesActivity.onPurchases(getActivity(), "INAPP", arg);
                    }
                }, 200);
            }
        }
    }

    /**
     * Applies a finished fill. A background fill redraws the page background from
     * _curPage.background. For the current object, a table fills its selected cells when
     * findSelectedCellFill finds one, else every cell, and any other object copies theFill into
     * its own fill.
     */
    public void onFillComplete(CSFill theFill, Object who) {
        if (who instanceof CSBackground) {
            _pageView.useBackground(_curPage.background, null);
        } else if (who == _curObject) {
            if (_curObject instanceof CSTable) {
                // With a selected cell fill the table redraws and returns before the shared redraw
                // below.
                if (((CSTable) _curObject).findSelectedCellFill() != null) {
                    // fill the selected cells with theFill
                    ((CSTable)_curObject).fillSelectedCell(theFill);
                    ((CSTable)_curObject).redrawStyle();
                    return;
                }

                // otherwise fill all cells of the table with theFill
                ((CSTable)_curObject).fillAllCells(theFill);
            } else
                _curObject.fill.duplicate(theFill);

            _curObject.redrawStyle();
        }
    }

    /**
     * A cancelled background fill redraws the stored page background, dropping any preview.
     */
    public void onFillCancel(Object who) {
        if (who instanceof CSBackground) {
            _pageView.useBackground(_curPage.background, null);
        }
    }

    /**
     * Previews theFill on the page background without storing it in the page.
     */
    public void onFillPreview(CSFill theFill, Object who) {
        if (who instanceof CSBackground) {
            _pageView.useBackground(_curPage.background, theFill);
        }
    }

    /**
     * Routes notifications to the fragment by msg.what. It holds the fragment weakly so the static
     * handler reference does not keep the fragment alive.
     */
    private final static class FragmentHandler extends CSHandler {
        WeakReference<PageFragment> _fragmentWeakReference;

        public FragmentHandler(PageFragment fragment) {
            super();
            _fragmentWeakReference = new WeakReference<PageFragment>(fragment);
        }

        @Override
        public void handleBlockedMessage(Message msg) {
            PageFragment fragment = _fragmentWeakReference.get();

            if (msg.what == CSObject.N_OBJECTSELECTED) {
                // object selected
                fragment.onObjectSelected(msg);
            } else if (msg.what == CSObject.N_KEYOBJECTACTION) {
                // object action
                fragment.onObjectAction(msg);
            } else if (msg.what == CSObject.N_OBJECTFRAMECHANGED) {
                // object frame changed
                fragment.onObjectFrameChanged(msg);
            } else if (msg.what == CSObject.N_TABLEISRESIZED || msg.what == CSObject.N_TABLECOLUMNISCHANGED || msg.what == CSObject.N_TABLEROWISCHANGED) {
                // table rows or columns changed
                fragment.onTableRowColumneChanged(msg);
            } else if (msg.what == PageView.N_PAGEVIEWTOUCHDOWN) {
                // page view touched
                fragment.onPageViewTouched(msg);
            } else if (msg.what == PageView.N_PAGEVIEWCLICKED) {
                // page view clicked
                fragment.onPageViewClicked(msg);
            } else if (msg.what == VScrollView.N_SCROLLVIEWDOUBLECLICKED) {
                // scroll view double clicked
                fragment.onScrollViewDoubleClicked(msg);
            } else if (msg.what == CSObject.N_OBJECTWANTOMOVE) {
                // object starts moving
                fragment.onObjectStartMove(msg);
            } else if (msg.what == CSObject.N_OBJECTWANTTOEDIT) {
                // object asks to be edited
                fragment.onObjectAllowEdit(msg);
            }
        }

        /**
         * Plain messages go to CSHandler's own handling.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    public boolean canShowObjects() {
        return _pageView != null;                           // _pageView is created on first layout
    }

    /**
     * Shows the given page. The page is stored even when the view is not ready, but its background
     * and objects are loaded only once _pageView exists. A null page is ignored.
     */
    public void onGotoPage(Page page) {
        if (page == null) return;

        _curPage = page;
        if (_pageView == null) return;

        _pageView.useBackground(page.background, null);

        loadSubview();
    }

    /**
     * Scales by g_fZoomFactor[_indexOfZoom], so callers set _indexOfZoom before calling.
     */
    private void doScale(float factor) {
        _pageView.setScaleX(g_fZoomFactor[_indexOfZoom]);
        _pageView.setScaleY(g_fZoomFactor[_indexOfZoom]);
    }

    public void onActualSize() {
        _indexOfZoom = ZOOM_NORMAL_INDEX;
        doScale(g_fZoomFactor[_indexOfZoom]);
    }

    /**
     * Steps to the next larger factor, stopping at 4.0 at index 15.
     */
    public void onZoomIn() {
        if (++_indexOfZoom >= ZOOM_NUMBER) _indexOfZoom = ZOOM_NUMBER - 1;
        doScale(g_fZoomFactor[_indexOfZoom]);
    }

    /**
     * Steps to the next smaller factor, stopping at 0.25 at index 0.
     */
    public void onZoomOut() {
        if (--_indexOfZoom < 0) _indexOfZoom = 0;
        doScale(g_fZoomFactor[_indexOfZoom]);
    }

    /**
     * Maps a pinch factor to the step whose range, from its factor up to the next, contains it.
     * 1.3 gives index 4 (1.25) and 4.0 or more gives 15. A factor below 0.25 falls through to the
     * normal index 3.
     */
    private int findExpectedZoomIndex(float factor) {
        // find the zoom level whose factor range contains factor
        for (int index = 0; index < g_fZoomFactor.length - 1; ++index) {
            if (factor >= g_fZoomFactor[index] && factor < g_fZoomFactor[index + 1])
                return index;
        }
        // the largest factor, where a pinch stops, has no range above it
        if (factor >= g_fZoomFactor[g_fZoomFactor.length - 1]) return g_fZoomFactor.length - 1;

        return ZOOM_NORMAL_INDEX;
    }

    /**
     * The pinch factor is applied directly, so the page can sit between steps. The index is set to
     * the step at or below it, so zoom in or out continues from there.
     */
    @Override
    public void onScrollViewZooming(float factor) {
        _pageView.setScaleX(factor);
        _pageView.setScaleY(factor);

        // find expected zoom index and update _indexOfZoom with expected index
        _indexOfZoom = findExpectedZoomIndex(factor);
    }

    /**
     * Toggles bold in each edit text in use. If a bold StyleSpan overlaps the range, the parts of
     * it outside the range are re-added and the span is removed, which unbolds the range;
     * otherwise a new bold span covers the range. Bold 0 to 10 with the range 3 to 6 leaves bold 0
     * to 3 and 6 to 10.
     */
    public void onBold() {
        // toggle bold on the selected ranges of object
        for (CSEditText editText : getUsingEditText()) {
            int[] objectSelectedRange = getUsingEditTextTextRange(editText);

            Editable editable = editText.getEditableText();
            // Only the first BOLD StyleSpan in getSpans order is taken; italic spans in the same
            // range are left alone.
            StyleSpan sels[] = editable.getSpans(objectSelectedRange[0], objectSelectedRange[1], StyleSpan.class);
            StyleSpan boldSel = null;
            for (StyleSpan span : sels) {
                if (span.getStyle() == Typeface.BOLD) {
                    boldSel = span;
                    break;
                }
            }

            if (boldSel != null) {
                // keep bold outside the selected range only
                int spanRanges[] = intersectSpanRangeInRange(editText.getEditableText(), boldSel, objectSelectedRange);
                if (spanRanges != null)
                    for (int index = 0; index < spanRanges.length/2; ++index)
                        editText.getEditableText().setSpan(new StyleSpan(Typeface.BOLD), spanRanges[2 * index], spanRanges[2 * index + 1],
                                Editable.SPAN_INCLUSIVE_EXCLUSIVE);

                editText.getEditableText().removeSpan(boldSel);
                // text was changed, so we should declare it to CSEditText
                editText.textWasChanged = true;
                // notify EditText that text has changed
                editText.measureText();
            } else {
                // set bold StyleSpan
                editText.getEditableText().setSpan(new StyleSpan(Typeface.BOLD),
                        objectSelectedRange[0], objectSelectedRange[1],
                        Editable.SPAN_INCLUSIVE_EXCLUSIVE);
                // text was changed, so we should declare it to CSEditText
                editText.textWasChanged = true;
                // notify EditText that text has changed
                editText.measureText();
            }
        }
    }

    /**
     * The same toggle as onBold, for the ITALIC style.
     */
    public void onItalic() {
        // toggle italic on the selected ranges of object
        for (CSEditText editText : getUsingEditText()) {
            int[] objectSelectedRange = getUsingEditTextTextRange(editText);

            Editable editable = editText.getEditableText();
            StyleSpan sels[] = editable.getSpans(objectSelectedRange[0], objectSelectedRange[1], StyleSpan.class);
            StyleSpan italicSel = null;
            for (StyleSpan span : sels) {
                if (span.getStyle() == Typeface.ITALIC) {
                    italicSel = span;
                    break;
                }
            }

            if (italicSel != null) {
                // keep italic outside the selected range only
                int spanRanges[] = intersectSpanRangeInRange(editText.getEditableText(), italicSel, objectSelectedRange);
                if (spanRanges != null)
                    for (int index = 0; index < spanRanges.length/2; ++index)
                        editText.getEditableText().setSpan(new StyleSpan(Typeface.ITALIC), spanRanges[2 * index], spanRanges[2 * index + 1],
                                Editable.SPAN_INCLUSIVE_EXCLUSIVE);

                editText.getEditableText().removeSpan(italicSel);
                // text was changed, so we should declare it to CSEditText
                editText.textWasChanged = true;
                // notify EditText that text has changed
                editText.measureText();
            } else {
                // set italic StyleSpan
                editText.getEditableText().setSpan(new StyleSpan(Typeface.ITALIC),
                        objectSelectedRange[0], objectSelectedRange[1],
                        Editable.SPAN_INCLUSIVE_EXCLUSIVE);
                // text was changed, so we should declare it to CSEditText
                editText.textWasChanged = true;
                // notify EditText that text has changed
                editText.measureText();
            }
        }
    }

    /**
     * Toggles underline. If any underline spans overlap the range, each is trimmed to the parts
     * outside it; otherwise the range gets a new underline.
     */
    public void onUnderline() {
        for (CSEditText editText : getUsingEditText()) {
            int[] objectSelectedRange = getUsingEditTextTextRange(editText);

            UnderlineSpan sels[] = editText.getEditableText().getSpans(objectSelectedRange[0], objectSelectedRange[1], UnderlineSpan.class);

            if (sels != null && sels.length > 0) {
                for (UnderlineSpan span : sels) {
                    int spanRanges[] = intersectSpanRangeInRange(editText.getEditableText(), span, objectSelectedRange);
                    if (spanRanges != null)
                        for (int index = 0; index < spanRanges.length / 2; ++index) {
                            editText.getEditableText().setSpan(new UnderlineSpan(), spanRanges[2 * index], spanRanges[2 * index + 1],
                                    Editable.SPAN_INCLUSIVE_EXCLUSIVE);
                            // text was changed, so we should declare it to CSEditText
                            editText.textWasChanged = true;
                        }

                    editText.getEditableText().removeSpan(span);
                }
            } else {
                // if the range has no Span, create new one
                editText.getEditableText().setSpan(new UnderlineSpan(), objectSelectedRange[0], objectSelectedRange[1],
                        Editable.SPAN_INCLUSIVE_EXCLUSIVE);
                // Text was changed, so we should declare it to CSEditText
                editText.textWasChanged = true;
            }
        }
    }

    /**
     * Each colour span overlapping the range keeps its colour outside it, then the new colour
     * covers the range; the activity is told the colour now in use.
     */
    public void onColor(int color) {
        // set Foreground color to the selected ranges of object
        for (CSEditText editText : getUsingEditText()) {
            int[] objectSelectedRange = getUsingEditTextTextRange(editText);

            ForegroundColorSpan colorSpans[] = editText.getEditableText().getSpans(objectSelectedRange[0], objectSelectedRange[1], ForegroundColorSpan.class);
            if (colorSpans != null && colorSpans.length > 0) {
                for (ForegroundColorSpan span : colorSpans) {
                    int spanRanges[] = intersectSpanRangeInRange(editText.getEditableText(), span, objectSelectedRange);
                    if (spanRanges != null)
                        for (int index = 0; index < spanRanges.length / 2; ++index) {
                            editText.getEditableText().setSpan(new ForegroundColorSpan(span.getForegroundColor()), spanRanges[2 * index], spanRanges[2 * index + 1],
                                    Editable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }

                    editText.getEditableText().removeSpan(span);
                }
            }

            // apply the new color to the selected range
            editText.getEditableText().setSpan(new ForegroundColorSpan(color), objectSelectedRange[0], objectSelectedRange[1],
                    Editable.SPAN_INCLUSIVE_EXCLUSIVE);
            // text format was changed, we should declare it to CSEditText
            editText.textWasChanged = true;
        }

        ((EditActivity)getActivity()).onUsingTextColor(color);
    }

    /**
     * Sets the font on the range. Existing TypefaceSpans overlapping it keep their font outside
     * the range: document fonts are looked up by ttf name, and built-in ones by name and copied
     * into the cache folder. Every TypefaceSpan found is cast to CustomTypefaceSpan.
     */
    public void onFont(FontManager.TTFFont ttfFont) {
        ArrayList<CSEditText> usingEditTexts = getUsingEditText();
        for (CSEditText editText : usingEditTexts) {
            int[] objectSelectedRange = getUsingEditTextTextRange(editText);

            // change text font of CSEditText
            Editable editable = editText.getEditableText();
            TypefaceSpan sels[] = editable.getSpans(objectSelectedRange[0], objectSelectedRange[1], TypefaceSpan.class);
            if (sels != null && sels.length > 0) {
                for (TypefaceSpan span : sels) {
                    int spanRanges[] = intersectSpanRangeInRange(editText.getEditableText(), span, objectSelectedRange);
                    if (spanRanges != null) {
                        String fontName = ((CustomTypefaceSpan)span).getName();
                        Typeface typeface;

                        if (fontName.contains("xps:")) {
                            String ttfname = fontName.substring(4);
                            typeface = ((EditActivity)getActivity()).getDocumentFontByTtfName(ttfname).typeface;
                        } else {
                            FontManager.TTFFont builtInFont = FontManager.ttfFontExist(fontName);
                            typeface = FontManager.typefaceOfTtfFont(builtInFont);
                            fontName = builtInFont.getName();
                            ((EditActivity) getActivity()).copybuiltInFontIntoCacheFolder(builtInFont);
                        }

                        for (int index = 0; index < spanRanges.length / 2; ++index) {
                            editText.getEditableText().setSpan(new CustomTypefaceSpan(fontName, typeface), spanRanges[2 * index], spanRanges[2 * index + 1], Editable.SPAN_INCLUSIVE_EXCLUSIVE);
                            // text was changed, so we should declare it to CSEditText
                            editText.textWasChanged = true;
                            // notify EditText that text font has changed
                            editText.measureText();
                        }
                    }

                    // The old span is removed whether or not parts of it were re-added, so inside
                    // the range only the new font set below remains.
                    editText.getEditableText().removeSpan(span);
                    // text was changed, so we should declare it to CSEditText
                    editText.textWasChanged = true;
                    // notify EditText that text font has changed
                    editText.measureText();
                }
            }

            // set TypefaceSpan, document fonts are named with the "xps:" prefix
            String fontName = ttfFont.getName();
            Typeface typeface = null;
            // For location 2 the font is named xps: plus its ttf name, the form that fillSpan and
            // getUsingFontNameAndPoint parse. For location 0 the typeface is loaded from the
            // built-in font, which is copied into the cache folder. Any other location keeps the
            // plain name and a null typeface.
            if (ttfFont.location == 2) {
                typeface = ttfFont.typeface;
                fontName  = "xps:" + ttfFont.getTtf();
            } else if (ttfFont.location == 0){
                typeface = FontManager.typefaceOfTtfFont(ttfFont);
                ((EditActivity)getActivity()).copybuiltInFontIntoCacheFolder(ttfFont);      // copy builtin FontFile into cache folder
            }

            // SPAN_INCLUSIVE_EXCLUSIVE lets text typed at the start of the range take the new
            // font, but not text typed at its end.
            editText.getEditableText().setSpan(new CustomTypefaceSpan(fontName, typeface), objectSelectedRange[0], objectSelectedRange[1],
                    Editable.SPAN_INCLUSIVE_EXCLUSIVE);

            // text was changed, so we should declare it to CSEditText
            editText.textWasChanged = true;
            // notify EditText that text font has changed
            editText.measureText();
        }

        ((EditActivity)getActivity()).onUsingFontName(ttfFont.getDisplayName());
    }

    // return the parts of the span outside selectedRange, or null if there is none
    private int[] intersectSpanRangeInRange(Spanned spanned, Object span, int[] selectedRange) {
        // Splits the span against the selected range. With range 3 to 8: span 0 to 10 gives 0, 3,
        // 8, 10; span 0 to 5 gives 0, 3; span 4 to 10 gives 8, 10; span 4 to 6 gives null. Span 3
        // to 10 first gives 3, 3, 8, 10, and the empty first pair is dropped to leave 8, 10.
        int spanStart = spanned.getSpanStart(span), spanEnd = spanned.getSpanEnd(span);
        if (spanStart >= selectedRange[0] && spanEnd <= selectedRange[1]) {
            // the span is inside the selected range
            return null;
        } else if (spanEnd < selectedRange[0]) {
            return null;                            // the range is not in current span
        } else if (spanStart > selectedRange[1]) {
            return null;                            // the range is not in current span
        } else {
            int result[] = new int[2];
            if (spanStart <= selectedRange[0]) {
                result[0] = spanStart;
                result[1] = selectedRange[0];

                if (spanEnd > selectedRange[1]) {
                    result = new int[4];
                    result[0] = spanStart;
                    result[1] = selectedRange[0];
                    result[2] = selectedRange[1];
                    result[3] = spanEnd;
                }
            } else {
                result[0] = selectedRange[1];
                result[1] = spanEnd;
            }

            if (result[0] == result[1]) {
                if (result.length != 2) {
                    int result1[] = new int[2];
                    result1[0] = result[2];
                    result1[1] = result[3];

                    result = result1;
                } else
                    result = null;
            }

            return result;
        }
    }

    /**
     * Sets the font size in dip over the range and re-adds old size spans only outside it. A size
     * of 14.6 is truncated to 14, and the activity is told the size now in use.
     */
    public void onFont(float size) {
        ArrayList<CSEditText> usingEditTexts = getUsingEditText();
        for (CSEditText editText : usingEditTexts) {
            int[] objectSelectedRange = getUsingEditTextTextRange(editText);

            // change text font size of CSEditText
            Editable editable = editText.getEditableText();
            AbsoluteSizeSpan sels[] = editable.getSpans(objectSelectedRange[0], objectSelectedRange[1], AbsoluteSizeSpan.class);
            if (sels != null && sels.length > 0) {
                for (AbsoluteSizeSpan span : sels) {
                    int spanRanges[] = intersectSpanRangeInRange(editText.getEditableText(), span, objectSelectedRange);
                    if (spanRanges != null)
                        for (int index = 0; index < spanRanges.length/2; ++index)
                            editText.getEditableText().setSpan(new AbsoluteSizeSpan(span.getSize(), true), spanRanges[2 * index], spanRanges[2 * index + 1],
                                    Editable.SPAN_INCLUSIVE_EXCLUSIVE);

                    editText.getEditableText().removeSpan(span);
                }
            }

            // absolute font size in dip
            editText.getEditableText().setSpan(new AbsoluteSizeSpan((int)size, true), objectSelectedRange[0], objectSelectedRange[1],
                    Editable.SPAN_INCLUSIVE_EXCLUSIVE);
            // text was changed, so we should declare it to CSEditText
            editText.textWasChanged = true;
            // notify EditText that text font has changed
            editText.measureText();
        }

        ((EditActivity)getActivity()).onUsingFontSize(size);
    }

    /**
     * Lists the edit texts a style change applies to. For a text block that is its view. For a
     * table it is the editing cell while editing, otherwise the selected cells, or, with none
     * selected, every plain cell and every merged cell. Other object types give an empty list.
     */
    private ArrayList<CSEditText> getUsingEditText() {
        ArrayList<CSEditText> editTexts = new ArrayList<>();
        if (_curObject instanceof CSText) {
            editTexts.add(((CSText)_curObject).textView);
        } else if (_curObject instanceof CSTable) {
            // isEditing on a table is taken to mean editingCell is set, and editingCell is read
            // directly.
            if (_curObject.isEditing())
                editTexts.add(((CSTable)_curObject).tableView.editingCell.textView);
            else {
                int selCnt = ((CSTable)_curObject).tableView.selectedCells().size();
                if (selCnt > 0) {
                    for (int index = 0; index < selCnt; ++index)
                        editTexts.add(((CSTable)_curObject).tableView.selectedCells().get(index).textView);
                } else {
                    int cellCnt = ((CSTable)_curObject).tableView.cells().size();
                    for (int index = 0; index < cellCnt; ++index)
                        editTexts.add(((CSTable)_curObject).tableView.cells().get(index).textView);

                    int mergedCellCnt = ((CSTable)_curObject).tableView.mergedCells().size();
                    for (int index = 0; index < mergedCellCnt; ++index)
                        editTexts.add(((CSTable)_curObject).tableView.mergedCells().get(index).textView);
                }
            }
        }

        return editTexts;
    }

    /**
     * Returns [start, end) of the text to style: the whole text, or the selection while the object
     * is editing. A selection ending just before a newline is extended over it, to cover the
     * newline that doPushParagraph counts in its paragraph. In ab\ncd a selection of 0 to 2
     * becomes 0 to 3.
     */
    private int[] getUsingEditTextTextRange(CSEditText editText) {
        int objectSelectedRange[] = new int[2];
        objectSelectedRange[0] = 0;
        objectSelectedRange[1] = editText.length();

        if (_curObject.isEditing()) {
            objectSelectedRange[0] = editText.getSelectionStart();
            objectSelectedRange[1] = editText.getSelectionEnd();

            // check whether edited string is ended with \n
            String text = editText.getText().toString();
            if (objectSelectedRange[1] < text.length() && text.charAt(objectSelectedRange[1]) == '\n')
                ++objectSelectedRange[1];
        }

        return objectSelectedRange;
    }

    /**
     * Reports the font and size at the range of the first edit text in use. A document font's xps:
     * name becomes its display name. Without spans, the default font name and the view's text size
     * converted from px to dip are used. It reads element 0, so the list must not be empty.
     */
    public Object[] getUsingFontNameAndPoint() {
        // a Object array as return-value, 0-th element is fontName and 1-th element is point size
        ArrayList<CSEditText> usingEditTexts = getUsingEditText();
        int[] objectSelectedRange = getUsingEditTextTextRange(usingEditTexts.get(0));

        Object result[] = new Object[2];
        Arrays.fill(result, null);

        TypefaceSpan fontSpans[] = usingEditTexts.get(0).getEditableText().getSpans(objectSelectedRange[0], objectSelectedRange[1], TypefaceSpan.class);
        if (fontSpans != null && fontSpans.length > 0) {
            if (fontSpans[0] instanceof CustomTypefaceSpan) {
                String fontName = ((CustomTypefaceSpan)fontSpans[0]).getName();
                if (fontName.contains("xps:")) {
                    String ttfname = fontName.substring(4);
                    fontName = ((EditActivity) getActivity()).getDocumentFontByTtfName(ttfname).getDisplayName();
                }

                result[0] = fontName;
            }
        }

        AbsoluteSizeSpan sizeSpans[] = usingEditTexts.get(0).getEditableText().getSpans(objectSelectedRange[0], objectSelectedRange[1], AbsoluteSizeSpan.class);
        if (sizeSpans != null && sizeSpans.length > 0) {
            result[1] = new Float(sizeSpans[0].getSize());
        }

        if (result[0] == null) result[0] = CSObject.USED_TEXT_FONTNAME;
        if (result[1] == null) result[1] = new Float(DensityUtil.px2dip(getContext(), usingEditTexts.get(0).getTextSize()));

        return result;
    }

    /**
     * Splits spans as onColor does, for AlignmentSpan: old alignments stay outside the range and
     * the new one covers it. doPushParagraph later reads the first alignment span of each
     * paragraph.
     */
    private void onAlign(Layout.Alignment alignment) {
        // set alignment to the selected ranges of object
        for (CSEditText editText : getUsingEditText()) {
            int[] objectSelectedRange = getUsingEditTextTextRange(editText);

            AlignmentSpan sels[] = editText.getEditableText().getSpans(objectSelectedRange[0], objectSelectedRange[1], AlignmentSpan.class);
            if (sels != null && sels.length > 0) {
                for (AlignmentSpan span : sels) {
                    int spanRanges[] = intersectSpanRangeInRange(editText.getEditableText(), span, objectSelectedRange);
                    if (spanRanges != null)
                        for (int index = 0; index < spanRanges.length / 2; ++index) {
                            editText.getEditableText().setSpan(new AlignmentSpan.Standard(span.getAlignment()), spanRanges[2 * index], spanRanges[2 * index + 1],
                                    Editable.SPAN_INCLUSIVE_EXCLUSIVE);
                            // text was changed, so we should declare it to CSEditText
                            editText.textWasChanged = true;
                        }

                    editText.getEditableText().removeSpan(span);
                }
            }

            // apply the new alignment to the selected range
            editText.getEditableText().setSpan(new AlignmentSpan.Standard(alignment), objectSelectedRange[0], objectSelectedRange[1],
                    Editable.SPAN_INCLUSIVE_EXCLUSIVE);
            // text format was changed, we should declare it to CSEditText
            editText.textWasChanged = true;
        }
    }

    public void onAlignLeft() {
        onAlign(Layout.Alignment.ALIGN_NORMAL);
    }

    public void onAlignCenter() {
        onAlign(Layout.Alignment.ALIGN_CENTER);
    }

    public void onAlignRight() {
        onAlign(Layout.Alignment.ALIGN_OPPOSITE);
    }

    /**
     * Justify applies ALIGN_NORMAL, the same as onAlignLeft.
     */
    public void onAlignJustify() {
        onAlign(Layout.Alignment.ALIGN_NORMAL);
    }

    /**
     * Undoes in the text block, or in the table's last edited cell, then refreshes the undo and
     * redo buttons.
     */
    public void onUndo() {
        if (_curObject instanceof CSText) {
            ((CSText)_curObject).textView.undo();
        } else if (_curObject instanceof CSTable) {
            ((CSTable)_curObject).tableView.lastEditingCell.textView.undo();
        }

        ((EditActivity)getActivity()).enableUndoRedoActionButtons(_curObject);
    }

    /**
     * Redo counterpart of onUndo, using the same text view and the same button refresh.
     */
    public void onRedo() {
        if (_curObject instanceof CSText) {
            ((CSText)_curObject).textView.redo();
        } else if (_curObject instanceof CSTable) {
            ((CSTable)_curObject).tableView.lastEditingCell.textView.redo();
        }

        ((EditActivity)getActivity()).enableUndoRedoActionButtons(_curObject);
    }

    /**
     * Hands the current object to the handler again; _objectHandler must already exist.
     */
    public void holdObjectAgain() {
        _objectHandler.holdObject(_curObject);
    }
}
