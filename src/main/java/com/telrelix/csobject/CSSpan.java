/*
 * Carries the style of one run of text: the character range it covers, font name and size, the
 * bold, italic and underline flags, colour, and font-file and layout details. duplicate copies
 * another span's fields into this one. isSame compares only the font and appearance fields.
 */
package com.telrelix.csobject;

public class CSSpan
{
	public static class Range
	{
		public int	location;
		public int	length;

		public Range()
		{
			location = 0;
			length = 0;
		}

		public Range(int loc, int len)
		{
			location = loc;
			length = len;
		}
	};

	public Range		range;
	public String		fontName;
	public float		fontSize;
	public boolean		isBold;		// 是否粗体；
	public boolean		isItalic;		// 是否斜体；
	public boolean		isUnderline;	// 是否有下画线；
	public int			color;		// 颜色；
	
	public CGRect		inRect;			
	public long			userInfo;
	public String		realFontName;	

	public String		ttfName;			// 常规字体TrueType字体；
	public String		bttfName;			// 粗体TrueType字体；
	public String		ittfName;			// 斜体TrueType字体；
	public String		bittfName;		// 粗斜体TrueType字体；
	public CGSize		desiredSize;		// 在原字体下的大小；
	public String		lang;				// 在哪种语言下；

	public float		lineSpacing;
	
	public int			line;

	public String		documentFontName;
	public String		displayFontName;
	
	public CSSpan()
	{
		range = new Range();
		fontName = null;
		fontSize = 0f;
		isBold = false;
		isItalic = false;
		isUnderline = false;
		color = 0xff000000;
	}
	
	public void duplicate(CSSpan span)
	{
		// range gets a new object, but inRect and desiredSize are assigned as shared references.
		// userInfo is not copied, so it keeps this span's own value.
		range = new Range(span.range.location, span.range.length);
		fontName = span.fontName;
		fontSize = span.fontSize;
		isBold = span.isBold;
		isItalic = span.isItalic;
		isUnderline = span.isUnderline;
		color = span.color;
		
		inRect = span.inRect;
		realFontName = span.realFontName;
		ttfName = span.ttfName;
		bttfName = span.bttfName;
		ittfName = span.ittfName;
		bittfName = span.bittfName;
		desiredSize = span.desiredSize;
		lang = span.lang;
		lineSpacing = span.lineSpacing;
		line = span.line;
		documentFontName = span.documentFontName;
		displayFontName = span.displayFontName;
	}

	public boolean isSame(CSSpan span)
	{
		// Font names match when both are null or they are equal; size, the three flags and colour
		// must then match too. Range, line and the font-file names are ignored, so spans at
		// different positions can count as the same.
		boolean sameFont = (this.fontName == null) ? span.fontName == null : this.fontName.equals(span.fontName);
		if(!sameFont || this.fontSize != span.fontSize)
			return false;
		if(this.isBold !=  span.isBold || this.isItalic != span.isItalic)
			return false;
		if(this.isUnderline != span.isUnderline)
			return false;
		if(this.color != span.color)
			return false;
		return true;
	}
}
