/*
 * Holds an ordered list of CSParagraph objects that describe text styling. clear empties each
 * paragraph's spans and then the list. duplicate appends a fresh copy of each source paragraph.
 */
package com.telrelix.csobject;

import java.util.ArrayList;

public class CSTextFormat {
    
    public ArrayList<CSParagraph> paragraphs;
    
    public CSTextFormat() {
        paragraphs = new ArrayList<CSParagraph>();

    }

    public void pushParagraph(CSParagraph p) {
        paragraphs.add(p);
    }

    public void clear() {
        
        for (int i = 0; i < paragraphs.size(); i++) {
            paragraphs.get(i).spans.clear();
        }
        
        paragraphs.clear();
    }

    public void duplicate(CSTextFormat object) {
        
        // Existing paragraphs are kept, so the source's copies follow whatever this format already
        // holds.
        for(int i = 0;i < object.paragraphs.size(); i++){
            CSParagraph op = object.paragraphs.get(i);
            
            CSParagraph np = new CSParagraph();
            np.duplicate(op);
            
            this.paragraphs.add(np);
        }
        
    }
    
    
}
