package com.telrelix.csobject;

/**
 * Mutable size in px.
 */
public class CGSize {
    public float width;
    public float height;

    public CGSize() {
    }

    public CGSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /**
     * A new size each call, so callers may change it.
     */
    public static CGSize CGSizeZero() {
        return new CGSize();
    }

    public static CGSize CGSizeMake(float w, float h) {
        return new CGSize(w, h);
    }

    public static boolean CGSizeEqualToSize(CGSize a, CGSize b) {
        return a.width == b.width && a.height == b.height;
    }
}
