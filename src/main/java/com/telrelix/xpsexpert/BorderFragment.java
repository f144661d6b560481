/*
 * Shows a border settings dialog for a CSObject and relays changes between its two sub-fragments.
 * The caller sets the object with setUsingObject before the dialog is created, because
 * onCreateDialog picks the layout from the object's type. When the user edits a line setting,
 * BorderLineFragment calls the four no-argument callbacks, and they forward the change to
 * BorderPreviewFragment. When a preset changes, BorderPreviewFragment calls back and the change
 * goes to BorderLineFragment. OK or Cancel reports the object to the hosting activity, which must
 * implement OnBorderCompleteListener.
 */
package com.telrelix.xpsexpert;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrelix.csobject.CSLine;
import com.telrelix.csobject.CSObject;
import com.telrelix.csobject.CSTable;

public class BorderFragment extends DialogFragment  implements BorderLineFragment.OnBorderLineChangeListener, BorderPreviewFragment.OnPresetChangedListener{
    /**
     * Holds the most recently constructed instance; each new BorderFragment overwrites it, and
     * getInstance returns it.
     */
    private static  BorderFragment _self = null;

    /* 要进行设置的对象 */
    private CSObject _object = null;

    public BorderFragment(){
        _self = this;
    }

    public static BorderFragment getInstance(){
        return _self;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears view and sub-fragment references so nothing from an earlier creation of this
        // instance is reused before onCreateDialog looks them up again.
        _alertDialog = null;
        _borderTextView = null;
        _borderLineFragment = null;
        _borderPreviewFragment = null;
    }

    private AlertDialog _alertDialog;
    private TextView _borderTextView;
    private BorderLineFragment _borderLineFragment;
    private BorderPreviewFragment _borderPreviewFragment;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = null;
        // A CSLine gets the line-only layout, which has no preview fragment, so
        // _borderPreviewFragment stays null for lines.
        if (_object instanceof CSLine ) {
            view = View.inflate(getContext(), R.layout.fragment_border_for_line, null);
            _borderLineFragment = (BorderLineFragment) getFragmentManager().findFragmentById(R.id.border_line_for_line_fragment);
        } else {
            view = View.inflate(getContext(), R.layout.fragment_border, null);
            _borderLineFragment = (BorderLineFragment) getFragmentManager().findFragmentById(R.id.border_line_fragment);
            _borderPreviewFragment = (BorderPreviewFragment) getFragmentManager().findFragmentById(R.id.border_preview_fragment);
            // The preview is kept only for tables; for other non-line objects it is hidden, which
            // the change callbacks check through isHidden.
            if (!(_object instanceof CSTable)) {
                getFragmentManager().beginTransaction().hide(_borderPreviewFragment).commit();
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       // For tables, the presets are applied before the listener is notified, so
                       // the listener receives the object after the presets are set.
                       if (_object instanceof CSTable ) {
                           /* 设置边框预设样式 */
                           _borderPreviewFragment.doTablePresets();
                       }
                       /* 通知画框 */
                       _completeListener.onBorderComplete(BorderFragment.this._object);
                   }
               })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        _completeListener.onBorderCancel(BorderFragment.this._object);
                    }
                });
        // show() both builds and displays the dialog; the same dialog is returned below, and the
        // buttons exist only after show, so getButton is called afterwards.
        _alertDialog = builder.setView(view).show();
        _alertDialog.setCanceledOnTouchOutside(false);
        // 标题
        _borderTextView = view.findViewById(R.id.border_textView);
        _borderTextView.setText(getActivity().getString(R.string.border));

        // 修改按钮文本的颜色
        _alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);

        return _alertDialog;
    }

    private OnBorderCompleteListener _completeListener = null;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        /* 检测调用该fragment的对是否实现了指定的接口 */
        try {
            // The hosting context must implement OnBorderCompleteListener; otherwise the cast
            // fails and is rethrown with a message naming the context.
            _completeListener = (OnBorderCompleteListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnCompleteListener");
        }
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The sub-fragments were found in the host's fragment manager, so they are removed when
        // the dialog's view goes away; commitAllowingStateLoss lets this commit run even after the
        // host's state has been saved.
        if (_borderLineFragment != null) {
            getFragmentManager().beginTransaction().remove(_borderLineFragment).commitAllowingStateLoss();
        }
        if (_borderPreviewFragment != null ) {
            getFragmentManager().beginTransaction().remove(_borderPreviewFragment).commitAllowingStateLoss();
        }
    }

    public interface OnBorderCompleteListener {
        void onBorderCancel(CSObject borderObject);

        void onBorderComplete(CSObject borderObject);
    }



    /**
     * Must be called before the dialog is created, because onCreateDialog and both button handlers
     * branch on this object's type.
     */
    public void setUsingObject(CSObject obj){ _object = obj; }

    public CSObject getUsingObject( ){ return _object; }


    //===========BorderLineFragment call this class method=======
    @Override
    public void onBorderTypeChanged() {
        // The CSLine test comes first, so the preview fragment, which is null for lines, is never
        // asked isHidden; the call is forwarded only when a visible preview exists.
        if ( _object instanceof CSLine || _borderPreviewFragment.isHidden() ) {

        } else {
            _borderPreviewFragment.onBorderTypeChanged();
        }
    }

    @Override
    public void onLineTypeChanged() {
        if ( _object instanceof CSLine || _borderPreviewFragment.isHidden() ){

        } else {
            _borderPreviewFragment.onLineTypeChanged();
        }
    }

    @Override
    public void onLineColorChanged() {
        if ( _object instanceof CSLine || _borderPreviewFragment.isHidden() ){

        } else {
            _borderPreviewFragment.onLineColorChanged();
        }
    }

    @Override
    public void onLineWidthChanged() {
        if ( _object instanceof CSLine || _borderPreviewFragment.isHidden() ) {

        } else {
            _borderPreviewFragment.onLineWidthChanged();
        }
    }

    //==========BorderPreviewFragment intefaces=====================
    @Override
    public void onBorderTypeChanged(int borderType) {
        // Preview-side changes go the other way, to the line settings fragment.
        _borderLineFragment.onBorderTypeChanged(borderType);
    }

    @Override
    public void onPresetChanged(boolean borderTypeAvailable, int borderType, boolean lineTypeAvailable, int lineType, boolean lineWidthAvailable, float lineWidth) {
        _borderLineFragment.onPresetChanged(borderTypeAvailable,borderType,lineTypeAvailable,lineType,lineWidthAvailable,lineWidth);
    }

    /**
     * Spinner adapter whose rows each show one image resource centred in a fixed-height row, for
     * both the closed spinner and its drop-down.
     */
    public static class SimpleImageArrayAdapter extends ArrayAdapter<Integer> {

        /**
         * A field initializer runs after the super constructor, so getContext already returns the
         * adapter's context here.
         */
        private final int DROPDOWNITEMHEIGHT = DensityUtil.dip2px(getContext(), 30);
        private int _imageWidt;
        private int _imageHeight;
        private Integer[] images;
        private int _dropDownWidth;

        public SimpleImageArrayAdapter(Context context, Integer[] images, int dropDownWidth) {
            super(context, android.R.layout.simple_spinner_item, images);
            this.images = images;
            // Only the first image is measured, and its width and height are used to centre every
            // row, so images[0] must exist.
            Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), images[0]);
            _imageWidt = bitmap.getWidth();
            _imageHeight = bitmap.getHeight();
            _dropDownWidth = DensityUtil.dip2px(getContext(),dropDownWidth);
        }


        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getImageForPosition(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
           // The closed spinner and the drop-down rows use the same view builder.
           return getImageForPosition(position);
        }

        private View getImageForPosition(int position){
            // convertView is not reused; each call builds a new layout and ImageView.
            ConstraintLayout constraintLayout = new ConstraintLayout(getContext());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DROPDOWNITEMHEIGHT);
            constraintLayout.setLayoutParams(params);

            ImageView imageView = new ImageView(getContext());
            imageView.setBackgroundResource(images[position]);
            constraintLayout.addView(imageView);

            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            // The margins centre the image, e.g. a 200 px drop-down width and a 120 px image give
            // (200 - 120) / 2 = 40 px on the left; the top margin is worked out the same way from
            // the row height.
            layoutParams.leftMargin = (_dropDownWidth - _imageWidt )/2;
            layoutParams.topMargin = (DROPDOWNITEMHEIGHT - _imageHeight )/2;
            imageView.setLayoutParams(layoutParams);
            return constraintLayout;
        }
    }


}
