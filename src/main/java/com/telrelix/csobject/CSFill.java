/*
 * Holds a shape's fill settings, namely fill kind, gradient style, two colours and an optional
 * picture reference, and duplicate() copies all of them from another instance.
 */
package com.telrelix.csobject;

import android.graphics.Color;

public class CSFill {
    public static enum PICTURETYPE {
        PICTURE_UNSUPPORTED(-1),
        PICTURE_PNG(0),
        PICTURE_JPG(1),
        PICTURE_TIFF(2);

        /**
         * Numeric code stored in CSFill.pictureType as a plain int.
         */
        public final int value ;
        private PICTURETYPE(int value) { this.value = value ;}
    } ;

    /**
     * Stores enum ordinals, so reordering CSObject.FILLTYPE or GRADIENTSTYLE changes what saved
     * values mean.
     */
    public  int fillType = CSObject.FILLTYPE.NONEFILL.ordinal();
    public  int gradientStyle = CSObject.GRADIENTSTYLE.GRADIENT_H1.ordinal();
    public  int fillColor = Color.TRANSPARENT;
    public  int fillColor2 = Color.TRANSPARENT;
    public  int pictureType = PICTURETYPE.PICTURE_UNSUPPORTED.value;
    public String pictureName = null;

    public void duplicate(CSFill src) {
        fillType        = src.fillType;
        gradientStyle   = src.gradientStyle;
        fillColor       = src.fillColor;
        fillColor2      = src.fillColor2;
        pictureType     = src.pictureType;

        // Cleared first, so a null source name leaves null here; otherwise a new String is built
        // from the source's characters.
        pictureName = null;
        if( src.pictureName != null ) {
            pictureName = String.copyValueOf(src.pictureName.toCharArray());
        }
    }
}
