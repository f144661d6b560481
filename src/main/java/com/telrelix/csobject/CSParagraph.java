package com.telrelix.csobject;

import java.util.ArrayList;

/**
 * One paragraph of a CSTextFormat: its text range, alignment and style runs.
 */
public class CSParagraph {
    public enum TextAlignment {
        TextAlignmentLeft, TextAlignmentCenter, TextAlignmentRight
    }

    public CSSpan.Range range = new CSSpan.Range();
    public TextAlignment alignment = TextAlignment.TextAlignmentLeft;
    public ArrayList<CSSpan> spans = new ArrayList<CSSpan>();

    public void pushSpan(CSSpan span) {
        spans.add(span);
    }

    /**
     * A deep copy: the range and every span are new objects.
     */
    public void duplicate(CSParagraph src) {
        range = new CSSpan.Range(src.range.location, src.range.length);
        alignment = src.alignment;
        spans = new ArrayList<CSSpan>();
        for (CSSpan span : src.spans) {
            CSSpan copy = new CSSpan();
            copy.duplicate(span);
            spans.add(copy);
        }
    }
}
