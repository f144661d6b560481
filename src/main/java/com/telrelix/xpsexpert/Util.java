/*
 * Turns csobject drawing objects into plain values that a caller can read: frames, angles, arrow
 * settings of lines, scribble points, table sizes, borders and cells, and text attributes read
 * from the Android spans of an object's edit text. Most accessors cast their argument to the
 * csobject type they expect, so isKindOfClass is the way to check an object's kind first. Each
 * text query resolves a CSText or CSTableCell to its CSEditText, gathers spans of one type that
 * fall in a location and length, and reports the chosen span's full extent through the caller's
 * CSSpan.Range.
 */
package com.telrelix.xpsexpert;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

import com.telrelix.csobject.CGPoint;
import com.telrelix.csobject.CGRect;
import com.telrelix.csobject.CSBorder;
import com.telrelix.csobject.CSEditText;
import com.telrelix.csobject.CSFill;
import com.telrelix.csobject.CSImage;
import com.telrelix.csobject.CSLine;
import com.telrelix.csobject.CSMergedTableCell;
import com.telrelix.csobject.CSObject;
import com.telrelix.csobject.CSScribble;
import com.telrelix.csobject.CSShape;
import com.telrelix.csobject.CSSpan;
import com.telrelix.csobject.CSTable;
import com.telrelix.csobject.CSTableCell;
import com.telrelix.csobject.CSTableView;
import com.telrelix.csobject.CSText;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class Util {
	
	private Context _context=null;
	
	public Util(Context context){
		_context=context;
	}
	
	public boolean fileExistsAtPath(String path){
		File file=new File(path);
		return file.exists();
	}
	
	/**
	 * Success is judged only by whether a file exists at jpegPath after the conversion call, not
	 * by any result from HelpUtil.
	 */
	public boolean createNewJpg(String pngPath, String jpegPath){
		HelpUtil.convertToJpg(pngPath, jpegPath);
		File jpegFile=new File(jpegPath);
		return jpegFile.exists();
	}
	
	/**
	 * ByteBuffer writes big-endian by default, so bytes 0 to 7 hold the most significant 64 bits
	 * of the random UUID and bytes 8 to 15 the least significant.
	 */
	public byte[] createUuid(){
		UUID uuid = UUID.randomUUID();
	    ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
	    bb.putLong(uuid.getMostSignificantBits());
	    bb.putLong(uuid.getLeastSignificantBits());
	    return bb.array();
	}
	
	public CGRect frameOfObject(CSObject pObject){
		return pObject.frame();
	}
	
	public CGRect rectOfContent(CSObject pObject){
		return pObject.rectOfContent();
	}
	
	public float angleOfObject(CSObject pObject){
		return pObject.angle;
	}
	
	public String nameOfImage(CSObject pObject){
		return ((CSImage)pObject).name;
	}
	
	/**
	 * CSObject and CSShape are tested with instanceof, so subclasses match. Any other name must
	 * equal the simple class name exactly, ignoring case, so subclasses do not match. For example,
	 * "csline" matches com.telrelix.csobject.CSLine.
	 */
	public boolean isKindOfClass(Object pSrc,String className){
		if(className.compareToIgnoreCase("CSObject")==0)return (pSrc instanceof CSObject);
		else if(className.compareToIgnoreCase("CSShape")==0)return (pSrc instanceof CSShape);
				
		// getName gives the binary name, so a nested class keeps its outer name, as in
		// "Outer$Inner", and only the text after the last dot is compared.
		String clsName=pSrc.getClass().getName();
		clsName=clsName.substring(clsName.lastIndexOf('.')+1);
		
		if(className.compareToIgnoreCase(clsName)==0)return true;
		return false;
	}
	
	public CGRect realFrameOfLine(CSObject pLine){
		return ((CSLine)pLine).realFrame();
	}
	
	public int beginArrowStyleOfLine(CSObject pLine){
		// These four methods return enum ordinals, so reordering the constants of those enums
		// changes the numbers callers receive.
		return ((CSLine) pLine).beginArrowStyle.ordinal();
	}
	
	public int endArrowStyleOfLine(CSObject pLine){
		return ((CSLine) pLine).endArrowStyle.ordinal();
	}
	
	public int beginArrowSizeOfLine(CSObject pLine){
		return ((CSLine) pLine).beginArrowSize.ordinal();
	}
	
	public int endArrowSizeOfLine(CSObject pLine){
		return ((CSLine) pLine).endArrowSize.ordinal();
	}
	
	public int getScribblePointCount(CSObject pScribble){
		return ((CSScribble)pScribble).points.length;
	}
	
	public CGPoint[] getScribblePoints(CSObject pScribble){
		CSScribble pSc=(CSScribble)pScribble;
		// Arrays.copyOf copies only the array, so callers may reorder the result freely, but each
		// CGPoint in it is the scribble's own object.
		return Arrays.copyOf(pSc.points, pSc.points.length);
	}
	
	public int[] getScribbleActions(CSObject pScribble){
		// Unlike getScribblePoints, this returns the scribble's own array, so changes made by the
		// caller reach the scribble.
		return ((CSScribble)pScribble).actions;
	}
	
	
	/**
	 * Any object other than a CSText or CSTableCell yields null here, so the public text methods
	 * below accept only those two kinds.
	 */
	private CSEditText textViewOfObject(Object pObject){
		if(pObject instanceof CSText)return ((CSText)pObject).textView;
		if(pObject instanceof CSTableCell)return ((CSTableCell)pObject).textView;
		return null;
	}
	
	public int textLength(Object pSrc){
		return textViewOfObject(pSrc).length();
	}
	
	public String textOfObject(Object pSrc){
		return textViewOfObject(pSrc).getEditableText().toString();
	}
	
	public CSSpan.Range paragraphEndTag(Object pSrc,int location,int length){
		CSEditText pEdit;
		String source;
		CSSpan.Range efRange;
		int index;
		
		pEdit=textViewOfObject(pSrc);
		source=pEdit.getEditableText().toString();
		efRange=new CSSpan.Range(-1,0);
		// Finds the first newline at or after location; the check below keeps it only inside
		// [location, location+length), and also rejects the -1 of no match. For "ab\ncd", location
		// 1 and length 2 give the range (2,1), while location 3 gives (-1,0).
		index=source.indexOf('\n', location);
		if(index>=location && index<location+length){
			efRange.location=index;
			efRange.length=1;
		}
		
		return efRange;
	}
	
	/**
	 * Picks the span with the smallest start; the strict comparison keeps the earlier array entry
	 * on a tie. Callers pass only non-empty arrays, since an empty one would fail at objs[0].
	 */
	private Object firstSpan(CSEditText cse,Object[] objs){
		int index=0,startPos=0;
		
		for(int i=0;i<objs.length;i++){
			int st=cse.getEditableText().getSpanStart(objs[i]);
			if(i==0 || st<startPos){
				index=i;
				startPos=st;
			}			
		}
		
		return objs[index];
	}
	
	public int paragraphStyle(Object pSrc,int location,int length,CSSpan.Range efRange){
		CSEditText pEdit;
		AlignmentSpan[] aSpan;
		
		pEdit=textViewOfObject(pSrc);
		aSpan=pEdit.getEditableText().getSpans(location, location+length,AlignmentSpan.class);
		if(aSpan!=null && aSpan.length>0){
			AlignmentSpan as=(AlignmentSpan) firstSpan(pEdit,aSpan);
			// Maps normal, center and opposite alignment to 0, 1 and 2; no span or any other
			// alignment gives 0, and efRange is never written here.
			if(as.getAlignment()==Layout.Alignment.ALIGN_NORMAL)return 0;
			if(as.getAlignment()==Layout.Alignment.ALIGN_CENTER)return 1;
			if(as.getAlignment()==Layout.Alignment.ALIGN_OPPOSITE)return 2;
		}
		
		return 0;
	}
	
	public String fontNameStyle(Object pSrc,int location,int length,CSSpan.Range efRange){
		CSEditText pEdit;
		TypefaceSpan[] aSpan;
		
		pEdit=textViewOfObject(pSrc);
		aSpan=pEdit.getEditableText().getSpans(location, location+length,TypefaceSpan.class);
		if(aSpan!=null && aSpan.length>0){
			// Requires every TypefaceSpan in the text to be a CustomTypefaceSpan, as the cast
			// demands.
			CustomTypefaceSpan cts=(CustomTypefaceSpan) firstSpan(pEdit,aSpan);
			// The reported range is the whole span, which can reach past the query: a span over 0
			// to 10 asked about location 4 and length 2 yields location 0 and length 10.
			efRange.location=pEdit.getEditableText().getSpanStart(cts);
			efRange.length=pEdit.getEditableText().getSpanEnd(cts)-efRange.location;
			return cts.getName();
		}
		
		// With no span the default is returned and efRange keeps whatever the caller put in it.
		return CSObject.USED_TEXT_FONTNAME;
	}
	
	public float fontSizeStyle(Object pSrc,int location,int length,CSSpan.Range efRange){
		CSEditText pEdit;
		AbsoluteSizeSpan[] aSpan;
		
		pEdit=textViewOfObject(pSrc);
		aSpan=pEdit.getEditableText().getSpans(location, location+length,AbsoluteSizeSpan.class);
		if(aSpan!=null && aSpan.length>0){
			AbsoluteSizeSpan as=(AbsoluteSizeSpan) firstSpan(pEdit,aSpan);
			efRange.location=pEdit.getEditableText().getSpanStart(as);
			efRange.length=pEdit.getEditableText().getSpanEnd(as)-efRange.location;
			return as.getSize();
		}
		
		return CSObject.USED_TEXT_FONTSIZE;
	}
	
	public int textColorStyle(Object pSrc,int location,int length,CSSpan.Range efRange){
		CSEditText pEdit;
		ForegroundColorSpan[] aSpan;
		
		pEdit=textViewOfObject(pSrc);
		aSpan=pEdit.getEditableText().getSpans(location, location+length,ForegroundColorSpan.class);
		if(aSpan!=null && aSpan.length>0){
			ForegroundColorSpan as=(ForegroundColorSpan) firstSpan(pEdit,aSpan);
			efRange.location=pEdit.getEditableText().getSpanStart(as);
			efRange.length=pEdit.getEditableText().getSpanEnd(as)-efRange.location;
			return as.getForegroundColor();
		}
		
		// Default color is opaque black in Android's ARGB int form.
		return 0xFF000000;
	}
	
	public boolean boldStyle(Object pSrc,int location,int length,CSSpan.Range efRange){
		CSEditText pEdit;
		StyleSpan[] aSpan;
		
		pEdit=textViewOfObject(pSrc);
		aSpan=pEdit.getEditableText().getSpans(location, location+length,StyleSpan.class);
		if(aSpan!=null && aSpan.length>0){
			// Takes the first bold span in the order getSpans returns, not the earliest by start
			// as firstSpan would; BOLD_ITALIC counts as bold, and italicStyle below mirrors this.
			for(StyleSpan as : aSpan){
				if(as.getStyle()==Typeface.BOLD || as.getStyle()==Typeface.BOLD_ITALIC){
					efRange.location=pEdit.getEditableText().getSpanStart(as);
					efRange.length=pEdit.getEditableText().getSpanEnd(as)-efRange.location;
					return true;
				}
			}
		}
		
		return false;
	}
	
	public boolean italicStyle(Object pSrc,int location,int length,CSSpan.Range efRange){
		CSEditText pEdit;
		StyleSpan[] aSpan;
		
		pEdit=textViewOfObject(pSrc);
		aSpan=pEdit.getEditableText().getSpans(location, location+length,StyleSpan.class);
		if(aSpan!=null && aSpan.length>0){
			for(StyleSpan as : aSpan){
				if(as.getStyle()==Typeface.ITALIC || as.getStyle()==Typeface.BOLD_ITALIC){
					efRange.location=pEdit.getEditableText().getSpanStart(as);
					efRange.length=pEdit.getEditableText().getSpanEnd(as)-efRange.location;
					return true;
				}
			}
		}
		
		return false;
	}
	
	public boolean underlineStyle(Object pSrc,int location,int length,CSSpan.Range efRange){
		CSEditText pEdit;
		UnderlineSpan[] aSpan;
		
		pEdit=textViewOfObject(pSrc);
		aSpan=pEdit.getEditableText().getSpans(location, location+length,UnderlineSpan.class);
		if(aSpan!=null && aSpan.length>0){
			UnderlineSpan as=(UnderlineSpan)firstSpan(pEdit,aSpan);
			efRange.location=pEdit.getEditableText().getSpanStart(as);
			efRange.length=pEdit.getEditableText().getSpanEnd(as)-efRange.location;
			return true;
		}
		
		return false;
	}
	
	public CSBorder borderOfPreset(CSObject pSrc,int preset){
		// Every preset is scanned, so if two share a value the last one wins; a value matching
		// none falls back to TABLEPRESET_NONE.
		CSTableView.TABLEPRESETS tp=CSTableView.TABLEPRESETS.TABLEPRESET_NONE;
		for(CSTableView.TABLEPRESETS t:CSTableView.TABLEPRESETS.values()){
			if(t.value==preset)
				tp=t;
		}
		return ((CSTable) pSrc).tableView.borderOfPreset(tp);
	}
	
	public CSBorder borderAtIndex(CSObject pSrc,int index){
		return ((CSTable) pSrc).tableView.borderAtIndex(index);
	}
	
	public int[] rowColumnOfTable(CSObject pTable){
		int[] rcs=new int[2];
		CSTable tb=(CSTable) pTable;
		rcs[0]=tb.tableView.row;
		rcs[1]=tb.tableView.column;
		return rcs;
	}
	
	public float[] rowColumnValuesOfTable(CSObject pTable){
		int[] size=rowColumnOfTable(pTable);
		// Row heights come first, then column widths: 2 rows and 3 columns give 5 values, heights
		// at 0 and 1 and widths at 2 to 4.
		float[] values=new float[size[0]+size[1]];
		for(int i=0;i<size[0];i++)
			values[i]=((CSTable) pTable).tableView.rowHeights[i];
		for(int i=0;i<size[1];i++)
			values[size[0]+i]=((CSTable) pTable).tableView.columnWidths[i];
		
		return values;
	}
	
	public ArrayList<CSMergedTableCell> mergedCellOfTable(CSObject pTable){
		return ((CSTable) pTable).tableView.mergedCells();
	}
	
	public int[] rowColumnOfMergedCell(CSObject pTable,CSMergedTableCell pCell){
		// Order is row, rowSpan, column, columnSpan.
		int[] rcs=new int[4];
		rcs[0]=pCell.row;
		rcs[1]=pCell.rowSpan;
		rcs[2]=pCell.column;
		rcs[3]=pCell.columnSpan;
		
		return rcs;
	}
	
	public ArrayList<CSTableCell> cellOfTable(CSObject pTable){
		return ((CSTable) pTable).tableView.cells();
	}
	
	public boolean cellIsMerged(CSObject pTable,CSTableCell pCell){
		// A cell counts as merged when its owner is a CSMergedTableCell.
		return pCell.owner instanceof CSMergedTableCell;
	}
	
	public CSFill fillOfCell(CSObject pTable,CSTableCell pCell){
		return pCell.fill;
	}
	
	public void rotateObject(CSObject pSrc,float angle){
		pSrc.rotate(angle);
	}
}
