package com.telrelix.csobject;

import android.graphics.Color;

/**
 * Line style of an object. borderType and lineType hold ordinals of CSObject.BORDERTYPE and
 * CSObject.LINETYPE; lineWidth is in px.
 */
public class CSBorder {
    public int borderType = CSObject.BORDERTYPE.NOBORDER.ordinal();
    public int lineType = CSObject.LINETYPE.MSPUB_DS_SOLID.ordinal();
    public float lineWidth = CSObject.DEFAULT_LINE_WIDHT;
    public int lineColor = Color.argb(CSObject.DEFAULT_COLOR_A, CSObject.DEFAULT_COLOR_R,
            CSObject.DEFAULT_COLOR_G, CSObject.DEFAULT_COLOR_B);
    public boolean drawBorderInsideFrame;

    public void duplicate(CSBorder src) {
        borderType = src.borderType;
        lineType = src.lineType;
        lineWidth = src.lineWidth;
        lineColor = src.lineColor;
        drawBorderInsideFrame = src.drawBorderInsideFrame;
    }
}
