/*
 * Builds the line-border panel that edits the border of the object returned by
 * BorderFragment.getInstance().getUsingObject(). Each control writes its value straight into
 * _object.border and then calls the matching on...Changed method on the BorderFragment singleton.
 * BorderFragment pushes state the other way through onBorderTypeChanged(int) and onPresetChanged,
 * which work only after onCreateView has found the views. enableSomeItems dims and disables every
 * line control while the border type is NOBORDER.
 */
package com.telrelix.xpsexpert;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.telrelix.csobject.CSObject;
import com.telrelix.csobject.CSObject.BORDERTYPE;
import com.telrelix.csobject.CSTable;

import java.util.Locale;

public class BorderLineFragment extends Fragment {
    //变量
    private View _view;
    private RadioGroup _lineRadioGroup;
    private RadioGroup.OnCheckedChangeListener _borderTypeListener;
    private ColorPicker _colorPicker;
    private ImageView _dashedImgView;
    private Spinner _dashedSpinner;
    private TextView _weightSizeTextView;
    private ImageButton _weightUpImgBtn;
    private ImageButton _weightImgBtn;
    /**
     * The position in this array is the lineType value itself, so spinner position, stored
     * lineType and the preview image all share one index from 0 to 7.
     */
    private final Integer[] _dashed = {R.drawable.line_menu_item_line, R.drawable.line_menu_item_dashedline1,
            R.drawable.line_menu_item_dashedline2, R.drawable.line_menu_item_dashedline3, R.drawable.line_menu_item_dashedline4,
            R.drawable.line_menu_item_dashedline5, R.drawable.line_menu_item_dashedline6, R.drawable.line_menu_item_dashedline7};
    /**
     * Shared with BorderFragment, which reads the edited border values from this same object after
     * each notification.
     */
    private CSObject _object=null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // View references stay null until onCreateView fills them, so the public update methods
        // must not run before the view exists.
        _view = null;
        _lineRadioGroup = null;
        _colorPicker = null;
        _dashedImgView = null;
        _dashedSpinner = null;
        _weightSizeTextView = null;
        _weightUpImgBtn = null;
        _weightImgBtn = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_border_line, container, false);

        // The edited object is looked up again each time the view is built, so a recreated view
        // follows whatever object BorderFragment is using at that moment.
        _object=BorderFragment.getInstance().getUsingObject();

        _lineRadioGroup = _view.findViewById(R.id.line_radioGroup);
        //表格预置了线边框时，使用预置的线条属性
        if(_object instanceof CSTable&&((CSTable) _object).tableView.findLineBorderOfPreset()) {
            // A table's preset line border overrides the stored border before any control is set
            // up, so the radio buttons, spinner and width text all start from the preset values.
            _object.border.borderType=BORDERTYPE.LINEBORDER.ordinal();
            _object.border.lineType = ((CSTable) _object).tableView.getLineTypeOfPreset();
            _object.border.lineWidth = ((CSTable) _object).tableView.getLineWidthOfPreset();
            _object.border.lineColor = ((CSTable) _object).tableView.getLineColorOfPreset();
        }
        ((RadioButton) _lineRadioGroup.getChildAt(_object.border.borderType)).setChecked(true);
        // The listener is kept in a field so onPresetChanged can detach it and then attach the
        // same instance again.
        _lineRadioGroup.setOnCheckedChangeListener(_borderTypeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The child's position is compared with the BORDERTYPE ordinals, so the radio
                // buttons must be laid out in enum order; an index of -1 leaves borderType
                // unchanged but still refreshes the controls and notifies.
                int index = getCheckedRadioButtonIndex(group);

                if (index == BORDERTYPE.NOBORDER.ordinal()) {
                    _object.border.borderType = BORDERTYPE.NOBORDER.ordinal();
                } else if (index == BORDERTYPE.LINEBORDER.ordinal()) {
                    _object.border.borderType = BORDERTYPE.LINEBORDER.ordinal();
                }
                enableSomeItems();
                BorderFragment.getInstance().onBorderTypeChanged();
            }
        });
        //颜色选择
        _colorPicker = _view.findViewById(R.id.line_colorPicker);
        _colorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void colorChanged(int lineColor) {
                _object.border.lineColor=lineColor;
                BorderFragment.getInstance().onLineColorChanged();
            }
        });
        _dashedImgView = _view.findViewById(R.id.dashed_imageView);
        _dashedSpinner = _view.findViewById(R.id.dashed_spinner);
        final BorderFragment.SimpleImageArrayAdapter adapter = new BorderFragment.SimpleImageArrayAdapter(getContext(), _dashed, 140);  //初始化適配器
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);//設定下拉選單樣式
        _dashedSpinner.setAdapter(adapter);
        // lineType is used directly as a spinner position, so it must lie within the eight entries
        // of _dashed.
        _dashedSpinner.setSelection(_object.border.lineType);
        _dashedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                _dashedImgView.setImageResource(_dashed[pos]);
                _object.border.lineType = pos;
                BorderFragment.getInstance().onLineTypeChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        _weightSizeTextView = _view.findViewById(R.id.weight_size_textView);
        _weightSizeTextView.setText(getLineWidthText());

        _weightUpImgBtn = _view.findViewById(R.id.weight_up_imageButton);
        _weightUpImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The width grows in steps of 0.5 and is capped at the object's maximum; for
                // example, 1.5 becomes 2.0 unless maxLineWidth() is lower.
                _object.border.lineWidth = _object.border.lineWidth + (float) 0.5;//每次加0.5
                if (_object.border.lineWidth > _object.maxLineWidth()) _object.border.lineWidth = _object.maxLineWidth();
                _weightSizeTextView.setText(getLineWidthText());
                BorderFragment.getInstance().onLineWidthChanged();
            }
        });

        _weightImgBtn = _view.findViewById(R.id.weight_imageButton);
        _weightImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _object.border.lineWidth = _object.border.lineWidth - (float) 0.5;
                // The lower limit is the default width divided by the screen density, so on a
                // density of 2 the floor is half of DEFAULT_LINE_WIDHT.
                float w = CSObject.DEFAULT_LINE_WIDHT / DensityUtil.getDensity(getContext());
                if (_object.border.lineWidth < w) _object.border.lineWidth = w;//线宽下限
                _weightSizeTextView.setText(getLineWidthText());
                BorderFragment.getInstance().onLineWidthChanged();
            }
        });

        // Runs last because it touches every control found above, matching their enabled state to
        // the border type the object starts with.
        enableSomeItems();

        return _view;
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

    private void enableSomeItems() {
        // Only NOBORDER disables the controls; the picker then shows transparent, but lineColor
        // keeps its value and comes back when a line border is chosen again.
        boolean enable = (_object.border.borderType != BORDERTYPE.NOBORDER.ordinal());

        _colorPicker.setEnabled(enable);
        if (enable) _colorPicker.setColor(_object.border.lineColor);
        else _colorPicker.setColor(Color.TRANSPARENT);
        _colorPicker.setAlpha(enable ? 1.0f : 0.5f);

        _dashedImgView.setEnabled(enable);
        _dashedImgView.setAlpha(enable ? 1.0f : 0.5f);

        _dashedSpinner.setEnabled(enable);
        _dashedSpinner.setAlpha(enable ? 1.0f : 0.5f);

        _weightUpImgBtn.setEnabled(enable);
        _weightUpImgBtn.setAlpha(enable ? 1.0f : 0.5f);

        _weightImgBtn.setEnabled(enable);
        _weightImgBtn.setAlpha(enable ? 1.0f : 0.5f);

        _weightSizeTextView.setEnabled(enable);
        _weightSizeTextView.setAlpha(enable ? 1.0f : 0.5f);

    }

    /**
     * Returns the position of the first checked child, or -1 when no button is checked.
     */
    private int getCheckedRadioButtonIndex(RadioGroup group) {   //获取RadioGroup被选中的RadioButton的index
        int count = group.getChildCount();

        for (int i = 0; i < count; i++) {
            if (((RadioButton) group.getChildAt(i)).isChecked()) return i;
        }

        return -1;
    }

    private String getLineWidthText() {
        String s;

        // A width with a fractional part prints with two decimals and a whole width prints as an
        // integer: 1.5 gives "1.50" and 2.0 gives "2", followed by the unit string.
        if (_object.border.lineWidth > (int) _object.border.lineWidth) {
            s = String.format(Locale.ENGLISH, "%.2f", _object.border.lineWidth);
        } else {
            s = String.format(Locale.ENGLISH, "%d", (int) _object.border.lineWidth);
        }

        return s + " " + getString(R.string.border_weight_size);
    }

    //供BorderFragment调用的界面函数
    public void onBorderTypeChanged(int nBorderType) {
        ((RadioButton) _lineRadioGroup.getChildAt(nBorderType)).setChecked(true);
    }

    /**
     * Only updates what the controls show and never writes _object; each false flag blanks its
     * control instead of showing a value.
     */
    public void onPresetChanged(boolean bBorderTypeAvailable, int nBorderType,
                                boolean bLineTypeAvailable, int nLineType,
                                boolean bLineWidthAvailable, float fLineWidth) {
        //更新边框类型
        // The listener writes _object, so it is held off while the buttons show the preset.
        _lineRadioGroup.setOnCheckedChangeListener(null);
        if (bBorderTypeAvailable) {
            ((RadioButton) _lineRadioGroup.getChildAt(nBorderType)).setChecked(true);
        } else {
            // When the border type is not available, every button is cleared so that no border
            // type appears selected.
            int nCount = _lineRadioGroup.getChildCount();
            for (int i = 0; i < nCount; i++) {
                ((RadioButton) _lineRadioGroup.getChildAt(i)).setChecked(false);
            }
        }
        // Attached again only after the buttons have been set, so the preset shown here never
        // reaches _object.border or BorderFragment.
        _lineRadioGroup.setOnCheckedChangeListener(_borderTypeListener);

        //更新边框线类型
        if (bLineTypeAvailable) {
            // Only the preview image changes here; the spinner selection keeps its old position,
            // and nLineType must be a valid index into _dashed.
            _dashedImgView.setImageResource(_dashed[nLineType]);
        } else {
            _dashedImgView.setImageResource(R.drawable.line_menu_item_line_nothing);
        }

        //更新边框线宽
        if (bLineWidthAvailable) {
            String s, s1;

            // Same formatting rule as getLineWidthText, applied to the passed width instead of the
            // stored one, so 3.0 shows "3" and 0.75 shows "0.75".
            if (fLineWidth > (int) fLineWidth) {
                s = String.format(Locale.ENGLISH, "%.2f", fLineWidth);
            } else {
                s = String.format(Locale.ENGLISH, "%d", (int) fLineWidth);
            }

            s1 = s + " " + getString(R.string.border_weight_size);
            _weightSizeTextView.setText(s1);
        } else {
            // An empty text marks an unavailable width rather than showing a number.
            _weightSizeTextView.setText("");
        }
    }

    //供BorderFragment实现的接口
    public interface OnBorderLineChangeListener {
        /**
         * Each method is called only after the matching field of _object.border has been written,
         * so the implementer can read the new value from the shared object.
         */
        public void onBorderTypeChanged();

        public void onLineColorChanged();

        public void onLineTypeChanged();

        public void onLineWidthChanged();
    }
}
