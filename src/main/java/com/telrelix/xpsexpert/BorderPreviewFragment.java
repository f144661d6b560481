/*
 * Shows a grid of ten preset views that turn the border segments of the object being edited on and
 * off, and a preview view that draws the segments that are on. onCreateView takes the object from
 * the BorderFragment singleton, wires each preset to this listener, and runs load(). load() sets
 * each preset's clickability, selection and border from the object's kind (image, text, rectangle
 * or table) and then fills the preview. When the host reports a change to border type, line type,
 * width or color, the change is copied from the object's border into either the last clicked
 * preset or every selected segment. Clicks on presets 7–9 rewrite all segments at once, and
 * doTablePresets writes the six segment borders back into a table.
 */
package com.telrelix.xpsexpert;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telrelix.csobject.CSBorder;
import com.telrelix.csobject.CSImage;
import com.telrelix.csobject.CSObject;
import com.telrelix.csobject.CSRectangle;
import com.telrelix.csobject.CSTable;
import com.telrelix.csobject.CSTableView;
import com.telrelix.csobject.CSText;

import java.util.ArrayList;

/**
 * Receives preset clicks through onPresetImageViewStateChanged, and the last click decides where
 * later property changes are applied.
 */
public class BorderPreviewFragment extends Fragment implements CSPresetImageView.OnPresetImageViewStateListener
{
    /**
     * Callback shape for reporting a preset's border settings; each boolean says whether the value
     * passed beside it applies.
     */
    public interface OnPresetChangedListener
    {
        void onPresetChanged(boolean borderTypeAvailable, int borderType,
                             boolean lineTypeAvailable, int lineType,
                             boolean lineWidthAvailable, float lineWidth);
        void onBorderTypeChanged(int borderType);
    }

    private View _view;
    /**
     * Object whose border is edited, set in onCreateView; every on...Changed handler reads
     * _object.border, so none may run before the view is created.
     */
    private CSObject _object = null;

    /**
     * Presets 0–2 and 4–6 each carry one border segment (tags HT, HM, HB, VL, VM, VR); 3 is tagged
     * NOTHING and is skipped by every selection and click path; 7, 8 and 9 (NONE, OUTLINE,
     * GRIDOUTLINE) are actions that rewrite the six segments.
     */
    private CSPresetImageView _imgViewPreset0;
    private CSPresetImageView _imgViewPreset1;
    private CSPresetImageView _imgViewPreset2;
    private CSPresetImageView _imgViewPreset3;
    private CSPresetImageView _imgViewPreset4;
    private CSPresetImageView _imgViewPreset5;
    private CSPresetImageView _imgViewPreset6;
    private CSPresetImageView _imgViewPreset7;
    private CSPresetImageView _imgViewPreset8;
    private CSPresetImageView _imgViewPreset9;

    /**
     * Canvas that draws every preset pushed to it by drawPreview; cleared by clearPreview.
     */
    private CSPresetView _presetView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _imgViewPreset0 = null;
        _imgViewPreset1 = null;
        _imgViewPreset2 = null;
        _imgViewPreset3 = null;
        _imgViewPreset4 = null;
        _imgViewPreset5 = null;
        _imgViewPreset6 = null;
        _imgViewPreset7 = null;
        _imgViewPreset8 = null;
        _imgViewPreset9 = null;

        _presetView = null;
        _clickedPresetImageView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        _view = inflater.inflate(R.layout.fragment_border_preview, container, false);

        // The object must already be chosen in BorderFragment; loadBorder branches on its runtime
        // type.
        _object = BorderFragment.getInstance().getUsingObject();

        // Tag order must match the index-to-segment mapping that loadBorder, drawPreview and
        // doTablePresets assume, e.g. preset 0 is HT and maps to TABLEPRESET_HT.
        _imgViewPreset0 = _view.findViewById(R.id.preset_0_imageView);
        _imgViewPreset0.setOnPresetImageViewStateListener(this);
        _imgViewPreset0.setTag(CSPresetImageView.PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_HT);
        _imgViewPreset1 = _view.findViewById(R.id.preset_1_imageView);
        _imgViewPreset1.setOnPresetImageViewStateListener(this);
        _imgViewPreset1.setTag(CSPresetImageView.PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_HM);
        _imgViewPreset2 = _view.findViewById(R.id.preset_2_imageView);
        _imgViewPreset2.setOnPresetImageViewStateListener(this);
        _imgViewPreset2.setTag(CSPresetImageView.PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_HB);
        _imgViewPreset3 = _view.findViewById(R.id.preset_3_imageView);
        _imgViewPreset3.setOnPresetImageViewStateListener(this);
        _imgViewPreset3.setTag(CSPresetImageView.PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_NOTHING);
        _imgViewPreset4 = _view.findViewById(R.id.preset_4_imageView);
        _imgViewPreset4.setOnPresetImageViewStateListener(this);
        _imgViewPreset4.setTag(CSPresetImageView.PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_VL);
        _imgViewPreset5 = _view.findViewById(R.id.preset_5_imageView);
        _imgViewPreset5.setOnPresetImageViewStateListener(this);
        _imgViewPreset5.setTag(CSPresetImageView.PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_VM);
        _imgViewPreset6 = _view.findViewById(R.id.preset_6_imageView);
        _imgViewPreset6.setOnPresetImageViewStateListener(this);
        _imgViewPreset6.setTag(CSPresetImageView.PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_VR);
        _imgViewPreset7 = _view.findViewById(R.id.preset_7_imageView);
        _imgViewPreset7.setOnPresetImageViewStateListener(this);
        _imgViewPreset7.setTag(CSPresetImageView.PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_NONE);
        _imgViewPreset8 = _view.findViewById(R.id.preset_8_imageView);
        _imgViewPreset8.setOnPresetImageViewStateListener(this);
        _imgViewPreset8.setTag(CSPresetImageView.PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_OUTLINE);
        _imgViewPreset9 = _view.findViewById(R.id.preset_9_imageView);
        _imgViewPreset9.setOnPresetImageViewStateListener(this);
        _imgViewPreset9.setTag(CSPresetImageView.PRESETIMAGEVIEWID.PRESETIMAGEVIEWTAG_GRIDOUTLINE);

        _presetView = _view.findViewById(R.id.preview_presetView);
        // The preview is told its maximum count of preset views before drawPreview pushes any.
        _presetView.willUsePresetImageView(CSPresetView.MAX_USEDDRAW_PRESETIMAGEVIEW_COUNT);

        // Runs only after every preset and the preview are found, since load touches all of them.
        load();
        return _view;
    }

    /**
     * These lifecycle overrides only defer to the superclass.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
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

    ////////////////////////////////////////////////  presets  //////////////////////////////////////////////
    CSPresetImageView _clickedPresetImageView;

    /**
     * Only the six segment presets are prepared to hold a border; 3 and the action presets 7–9 are
     * not, so border() is only used on 0–2 and 4–6.
     */
    private void load() {
        _imgViewPreset0.willUseBorder();
        _imgViewPreset1.willUseBorder();
        _imgViewPreset2.willUseBorder();

        _imgViewPreset4.willUseBorder();
        _imgViewPreset5.willUseBorder();
        _imgViewPreset6.willUseBorder();

        loadBorder();

        drawPreview();
    }

    // set items
    private void loadBorder() {
        // Default state: outer segments 0, 2, 4, 6 selected, middle 1 and 5 unselected, 3
        // unclickable, 7–9 clickable and unselected.
        _imgViewPreset0.canBeClicked = true;
        _imgViewPreset0.select();

        _imgViewPreset1.canBeClicked = true;
        _imgViewPreset1.unselect();

        _imgViewPreset2.canBeClicked = true;
        _imgViewPreset2.select();

        _imgViewPreset3.canBeClicked = false;
        _imgViewPreset3.unselect();

        _imgViewPreset4.canBeClicked = true;
        _imgViewPreset4.select();

        _imgViewPreset5.canBeClicked = true;
        _imgViewPreset5.unselect();

        _imgViewPreset6.canBeClicked = true;
        _imgViewPreset6.select();

        _imgViewPreset7.canBeClicked = true;
        _imgViewPreset7.unselect();

        _imgViewPreset8.canBeClicked = true;
        _imgViewPreset8.unselect();

        _imgViewPreset9.canBeClicked = true;
        _imgViewPreset9.unselect();

        // Every segment starts as NOBORDER, so the outer four are selected yet draw nothing until
        // an object or table preset border replaces them.
        _imgViewPreset0.border().borderType = CSObject.BORDERTYPE.NOBORDER.ordinal();
        _imgViewPreset1.border().borderType = CSObject.BORDERTYPE.NOBORDER.ordinal();
        _imgViewPreset2.border().borderType = CSObject.BORDERTYPE.NOBORDER.ordinal();
        _imgViewPreset4.border().borderType = CSObject.BORDERTYPE.NOBORDER.ordinal();
        _imgViewPreset5.border().borderType = CSObject.BORDERTYPE.NOBORDER.ordinal();
        _imgViewPreset6.border().borderType = CSObject.BORDERTYPE.NOBORDER.ordinal();

        // Visibility is reset because the non-table branch below hides 1, 5 and 9, and a later
        // load for a table must show them again.
        _imgViewPreset1.setVisibility(View.VISIBLE);
        _imgViewPreset5.setVisibility(View.VISIBLE);
        _imgViewPreset9.setVisibility(View.VISIBLE);

        // A single shape has only outer edges: all four are locked, selected, and copy the
        // object's own border, while the inner segments and the grid preset are hidden.
        if ((_object instanceof CSImage) || (_object instanceof CSText) || (_object instanceof CSRectangle)) {
            _imgViewPreset1.canBeClicked = false;
            _imgViewPreset1.unselect();

            _imgViewPreset5.canBeClicked = false;
            _imgViewPreset5.unselect();

            _imgViewPreset9.canBeClicked = false;
            _imgViewPreset9.unselect();

            _imgViewPreset0.canBeClicked = false;
            _imgViewPreset2.canBeClicked = false;
            _imgViewPreset4.canBeClicked = false;
            _imgViewPreset6.canBeClicked = false;

            _imgViewPreset0.duplicateBorderWithObject(_object);
            _imgViewPreset2.duplicateBorderWithObject(_object);
            _imgViewPreset4.duplicateBorderWithObject(_object);
            _imgViewPreset6.duplicateBorderWithObject(_object);

            _imgViewPreset1.setVisibility(View.INVISIBLE);
            _imgViewPreset5.setVisibility(View.INVISIBLE);
            _imgViewPreset9.setVisibility(View.INVISIBLE);
        }
        else if (_object instanceof CSTable) {
            // Table presets are not loaded while a selected cell fill exists
            if (((CSTable) _object).findSelectedCellFill() != null) {
                // The defaults set above stay: outer four selected with NOBORDER, inner two
                // unselected.
                return;
            }

            // Each table preset that exists is copied into its segment, which is selected only
            // when its type is not NOBORDER; e.g. HM as LINEBORDER selects preset 1, HM as
            // NOBORDER unselects it. A missing preset leaves the segment at its defaults.
            CSBorder ht = ((CSTable)_object).tableView.borderOfPreset(CSTableView.TABLEPRESETS.TABLEPRESET_HT);
            if (ht != null) {
                _imgViewPreset0.duplicateBorderWithBorder(ht);
                if (ht.borderType != CSObject.BORDERTYPE.NOBORDER.ordinal()) {
                    _imgViewPreset0.select();
                }
                else {
                    _imgViewPreset0.unselect();
                }
            }
            CSBorder hm = ((CSTable)_object).tableView.borderOfPreset(CSTableView.TABLEPRESETS.TABLEPRESET_HM);
            if (hm != null) {
                _imgViewPreset1.duplicateBorderWithBorder(hm);
                if (hm.borderType != CSObject.BORDERTYPE.NOBORDER.ordinal()) {
                    _imgViewPreset1.select();
                }
                else {
                    _imgViewPreset1.unselect();
                }
            }
            CSBorder hb = ((CSTable)_object).tableView.borderOfPreset(CSTableView.TABLEPRESETS.TABLEPRESET_HB);
            if (hb != null) {
                _imgViewPreset2.duplicateBorderWithBorder(hb);
                if (hb.borderType != CSObject.BORDERTYPE.NOBORDER.ordinal()) {
                    _imgViewPreset2.select();
                }
                else {
                    _imgViewPreset2.unselect();
                }
            }
            CSBorder vl = ((CSTable)_object).tableView.borderOfPreset(CSTableView.TABLEPRESETS.TABLEPRESET_VL);
            if (vl != null) {
                _imgViewPreset4.duplicateBorderWithBorder(vl);
                if (vl.borderType != CSObject.BORDERTYPE.NOBORDER.ordinal()) {
                    _imgViewPreset4.select();
                }
                else {
                    _imgViewPreset4.unselect();
                }
            }
            CSBorder vm = ((CSTable)_object).tableView.borderOfPreset(CSTableView.TABLEPRESETS.TABLEPRESET_VM);
            if (vm != null) {
                _imgViewPreset5.duplicateBorderWithBorder(vm);
                if (vm.borderType != CSObject.BORDERTYPE.NOBORDER.ordinal()) {
                    _imgViewPreset5.select();
                }
                else {
                    _imgViewPreset5.unselect();
                }
            }
            CSBorder vr = ((CSTable)_object).tableView.borderOfPreset(CSTableView.TABLEPRESETS.TABLEPRESET_VR);
            if (vr != null) {
                _imgViewPreset6.duplicateBorderWithBorder(vr);
                if (vr.borderType != CSObject.BORDERTYPE.NOBORDER.ordinal()) {
                    _imgViewPreset6.select();
                }
                else {
                    _imgViewPreset6.unselect();
                }
            }
            doCheckSelectedPresetImgView();
        }
    }

    private void doCheckSelectedPresetImgView() {
    }

    /**
     * Appends to the caller's list, without clearing it, the selected segments in order 0, 1, 2,
     * 4, 5, 6; presets 3 and 7–9 are never collected.
     */
    private void selectedPresetImgView(ArrayList<CSPresetImageView> selectedimg) {
        if (_imgViewPreset0.selected()) {
            selectedimg.add(_imgViewPreset0);
        }
        if (_imgViewPreset1.selected()) {
            selectedimg.add(_imgViewPreset1);
        }
        if (_imgViewPreset2.selected()) {
            selectedimg.add(_imgViewPreset2);
        }
        if (_imgViewPreset4.selected()) {
            selectedimg.add(_imgViewPreset4);
        }
        if (_imgViewPreset5.selected()) {
            selectedimg.add(_imgViewPreset5);
        }
        if (_imgViewPreset6.selected()) {
            selectedimg.add(_imgViewPreset6);
        }
    }

    /**
     * Pushes each selected segment to the preview and removes each unselected one, then redraws.
     * Presets 1 and 5 are only handled for tables; for other objects they are neither pushed nor
     * removed.
     */
    private void drawPreview() {
        if (_imgViewPreset0.selected()) {
            _presetView.pushPresetImageView(_imgViewPreset0);
        }
        else {
            _presetView.removePresetImageView(_imgViewPreset0);
        }
        if (_object instanceof CSTable) {
            if (_imgViewPreset1.selected()) {
                _presetView.pushPresetImageView(_imgViewPreset1);
            }
            else {
                _presetView.removePresetImageView(_imgViewPreset1);
            }
        }
        if (_imgViewPreset2.selected()) {
            _presetView.pushPresetImageView(_imgViewPreset2);
        }
        else {
            _presetView.removePresetImageView(_imgViewPreset2);
        }
        if (_imgViewPreset4.selected()) {
            _presetView.pushPresetImageView(_imgViewPreset4);
        }
        else {
            _presetView.removePresetImageView(_imgViewPreset4);
        }
        if (_object instanceof CSTable) {
            if (_imgViewPreset5.selected()) {
                _presetView.pushPresetImageView(_imgViewPreset5);
            }
            else {
                _presetView.removePresetImageView(_imgViewPreset5);
            }
        }
        if (_imgViewPreset6.selected()) {
            _presetView.pushPresetImageView(_imgViewPreset6);
        }
        else {
            _presetView.removePresetImageView(_imgViewPreset6);
        }
        _presetView.invalidate();
    }

    /**
     * Empties the preview at once rather than removing presets one by one; used by the NONE
     * preset.
     */
    public void clearPreview() {
        _presetView.resetPresetImageView();
        _presetView.invalidate();
    }

    /**
     * Copies the object's border type into every selected segment only, so unselected segments
     * keep their own type, then rebuilds the preview.
     */
    private void doChangeSelectedBorderType() {
        ArrayList<CSPresetImageView> selectedimg = new ArrayList<CSPresetImageView>();
        selectedPresetImgView(selectedimg);
        for (CSPresetImageView selectimg : selectedimg) {
            selectimg.border().borderType = _object.border.borderType;
        }

        drawPreview();
        selectedimg.clear();
    }

    /**
     * After a click on 7, 8 or 9 the change spreads to all selected segments; after a click on a
     * single segment only that segment changes, whether or not it is selected. Example: click HT,
     * then pick a new type, and only preset 0 changes. With no click yet, tables keep their loaded
     * segments and other objects update all selected ones.
     */
    public void onBorderTypeChanged() {
        if (_clickedPresetImageView != null) {
            if ((_clickedPresetImageView == _imgViewPreset7) ||
                    (_clickedPresetImageView == _imgViewPreset8) ||
                    (_clickedPresetImageView == _imgViewPreset9)) {
                doChangeSelectedBorderType();
            }
            else {
                _clickedPresetImageView.border().borderType = _object.border.borderType;
                drawPreview();
            }
        }
        else {
            if ((_object instanceof CSTable) == true) {
                return;
            }
            doChangeSelectedBorderType();
        }
    }

    /**
     * lineType is copied as is from the object's border into each selected segment, with no check
     * against the segment's border type.
     */
    private void doChangeSelectedLineType() {
        ArrayList<CSPresetImageView> selectedimg = new ArrayList<CSPresetImageView>();
        selectedPresetImgView(selectedimg);
        for (CSPresetImageView selectimg : selectedimg) {
            selectimg.border().lineType = _object.border.lineType;
        }

        drawPreview();
        selectedimg.clear();
    }

    /**
     * Routes a line type change by the same click rules as border type.
     */
    public void onLineTypeChanged() {
        if (_clickedPresetImageView != null) {
            if ((_clickedPresetImageView == _imgViewPreset7) ||
                    (_clickedPresetImageView == _imgViewPreset8) ||
                    (_clickedPresetImageView == _imgViewPreset9)) {
                doChangeSelectedLineType();
            }
            else {
                _clickedPresetImageView.border().lineType = _object.border.lineType;
                drawPreview();
            }
        }
        else {
            if ((_object instanceof CSTable) == true) {
                return;
            }
            doChangeSelectedLineType();
        }
    }

    /**
     * The float width is copied unchanged, with no range check here.
     */
    private void doChangeSelectedLineWidth() {
        ArrayList<CSPresetImageView> selectedimg = new ArrayList<CSPresetImageView>();
        selectedPresetImgView(selectedimg);
        for (CSPresetImageView selectimg : selectedimg) {
            selectimg.border().lineWidth = _object.border.lineWidth;
        }

        drawPreview();
        selectedimg.clear();
    }

    /**
     * Routes a width change by the same click rules as border type.
     */
    public void onLineWidthChanged() {
        if (_clickedPresetImageView != null) {
            if ((_clickedPresetImageView == _imgViewPreset7) ||
                    (_clickedPresetImageView == _imgViewPreset8) ||
                    (_clickedPresetImageView == _imgViewPreset9)) {
                doChangeSelectedLineWidth();
            }
            else {
                _clickedPresetImageView.border().lineWidth = _object.border.lineWidth;;
                drawPreview();
            }
        }
        else {
            if ((_object instanceof CSTable) == true) {
                return;
            }
            doChangeSelectedLineWidth();
        }
    }

    /**
     * The color value is copied unchanged into each selected segment.
     */
    private void doChangeSelectedLineColor() {
        ArrayList<CSPresetImageView> selectedimg = new ArrayList<CSPresetImageView>();
        selectedPresetImgView(selectedimg);
        for (CSPresetImageView selectimg : selectedimg) {
            selectimg.border().lineColor = _object.border.lineColor;
        }

        drawPreview();
        selectedimg.clear();
    }

    /**
     * Routes a color change by the same click rules as border type.
     */
    public void onLineColorChanged() {
        if (_clickedPresetImageView != null) {
            if ((_clickedPresetImageView == _imgViewPreset7) ||
                    (_clickedPresetImageView == _imgViewPreset8) ||
                    (_clickedPresetImageView == _imgViewPreset9)) {
                doChangeSelectedLineColor();
            }
            else {
                _clickedPresetImageView.border().lineColor = _object.border.lineColor;
                drawPreview();
            }
        }
        else {
            if ((_object instanceof CSTable) == true) {
                return;
            }
            doChangeSelectedLineColor();
        }
    }

    @Override
    public void onPresetImageViewStateChanged(CSPresetImageView presetImageView) {
        // Recorded before the filter below, so later property changes go to this preset.
        _clickedPresetImageView = presetImageView;

        if ((presetImageView == _imgViewPreset0) ||
                (presetImageView == _imgViewPreset1) ||
                (presetImageView == _imgViewPreset2) ||
                (presetImageView == _imgViewPreset4) ||
                (presetImageView == _imgViewPreset5) ||
                (presetImageView == _imgViewPreset6) ||
                (presetImageView == _imgViewPreset7) ||
                (presetImageView == _imgViewPreset8) ||
                (presetImageView == _imgViewPreset9)) {
            // NONE clears all six segments to NOBORDER, tells BorderFragment NOBORDER, empties the
            // preview, and returns early so the LINEBORDER notice below is not sent.
            if (presetImageView == _imgViewPreset7) {
                _imgViewPreset0.border().borderType = CSObject.BORDERTYPE.NOBORDER.ordinal();
                _imgViewPreset0.unselect();
                _imgViewPreset1.border().borderType = CSObject.BORDERTYPE.NOBORDER.ordinal();
                _imgViewPreset1.unselect();
                _imgViewPreset2.border().borderType = CSObject.BORDERTYPE.NOBORDER.ordinal();
                _imgViewPreset2.unselect();
                _imgViewPreset4.border().borderType = CSObject.BORDERTYPE.NOBORDER.ordinal();
                _imgViewPreset4.unselect();
                _imgViewPreset5.border().borderType = CSObject.BORDERTYPE.NOBORDER.ordinal();
                _imgViewPreset5.unselect();
                _imgViewPreset6.border().borderType = CSObject.BORDERTYPE.NOBORDER.ordinal();
                _imgViewPreset6.unselect();
                BorderFragment.getInstance().onBorderTypeChanged(CSObject.BORDERTYPE.NOBORDER.ordinal());

                clearPreview();
                return;
            }
            // OUTLINE (8) sets the outer four to LINEBORDER and selects them, and clears the inner
            // two; GRIDOUTLINE (9) sets and selects all six. Existing line type, width and color
            // of each segment are left as they are.
            if ((presetImageView == _imgViewPreset8) ||
                    (presetImageView == _imgViewPreset9)) {
                _imgViewPreset0.border().borderType = CSObject.BORDERTYPE.LINEBORDER.ordinal();
                _imgViewPreset0.select();
                _imgViewPreset2.border().borderType = CSObject.BORDERTYPE.LINEBORDER.ordinal();
                _imgViewPreset2.select();
                _imgViewPreset4.border().borderType = CSObject.BORDERTYPE.LINEBORDER.ordinal();
                _imgViewPreset4.select();
                _imgViewPreset6.border().borderType = CSObject.BORDERTYPE.LINEBORDER.ordinal();
                _imgViewPreset6.select();
                if (presetImageView == _imgViewPreset9) {
                    _imgViewPreset1.border().borderType = CSObject.BORDERTYPE.LINEBORDER.ordinal();
                    _imgViewPreset1.select();
                    _imgViewPreset5.border().borderType = CSObject.BORDERTYPE.LINEBORDER.ordinal();
                    _imgViewPreset5.select();
                }
                else {
                    _imgViewPreset1.border().borderType = CSObject.BORDERTYPE.NOBORDER.ordinal();
                    _imgViewPreset1.unselect();
                    _imgViewPreset5.border().borderType = CSObject.BORDERTYPE.NOBORDER.ordinal();
                    _imgViewPreset5.unselect();
                }
            }
            doCheckSelectedPresetImgView();
            // A click on a single segment changes no border here; BorderFragment is told
            // LINEBORDER, and the preview is rebuilt from each preset's current selected() state.
            BorderFragment.getInstance().onBorderTypeChanged(CSObject.BORDERTYPE.LINEBORDER.ordinal());

            drawPreview();
        }
    }

    /**
     * Only for tables: the table's own border type becomes NOBORDER and each of the six segment
     * borders is handed to its matching table preset, e.g. preset 5 to TABLEPRESET_VM. Other
     * objects are left untouched.
     */
    public void doTablePresets() {
        if ((_object instanceof CSTable) == true) {
            ((CSTable)_object).border.borderType = CSObject.BORDERTYPE.NOBORDER.ordinal();
            ((CSTable)_object).tableView.setBorder(CSTableView.TABLEPRESETS.TABLEPRESET_HT, _imgViewPreset0.border());
            ((CSTable)_object).tableView.setBorder(CSTableView.TABLEPRESETS.TABLEPRESET_HM, _imgViewPreset1.border());
            ((CSTable)_object).tableView.setBorder(CSTableView.TABLEPRESETS.TABLEPRESET_HB, _imgViewPreset2.border());
            ((CSTable)_object).tableView.setBorder(CSTableView.TABLEPRESETS.TABLEPRESET_VL, _imgViewPreset4.border());
            ((CSTable)_object).tableView.setBorder(CSTableView.TABLEPRESETS.TABLEPRESET_VM, _imgViewPreset5.border());
            ((CSTable)_object).tableView.setBorder(CSTableView.TABLEPRESETS.TABLEPRESET_VR, _imgViewPreset6.border());
        }
    }
}
