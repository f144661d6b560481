/*
 * Reads a paper-size catalogue from an XML stream into a tree of publications, categories,
 * optional subcategories and paper sizes. Each size's page and margin dimensions are converted to
 * inches, and a printable size label is built from them. loadFromFile hands an anonymous SAX
 * handler to android.util.Xml. Only startElement does work: it links each new node to the most
 * recently opened ancestor held in the _cur fields, so element order in the document, not end
 * tags, decides nesting. A paperMasterPanel element fills the paper size opened just before it,
 * and after parsing an empty Customized Size category is appended to the last publication read.
 */
package com.telrelix.xpsexpert;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class MSPaper {
	/**
	 * Number of EMUs in one inch; an emu-unit dimension divided by this gives inches.
	 */
	private final float MSPUB_USED_EUNM = 914400.0f;
	private final float MSPUB_USED_DPI_ONWINDOWS = 96.0f;
	private final float MSPUB_USED_DPI_ONMAC = 72.0f;
	/**
	 * Centimetres per inch; cm and mm dimensions are divided by it to get inches.
	 */
	private final double EACHINCHCMVALUE = 2.539999918;
	
	//标记
	private final String XML_name = "name";
	/**
	 * Attribute names read from a paperMasterPanel element; each value must be present and parse
	 * as a float.
	 */
	private final String XML_masterPanel_masterID = "masterID";
	private final String XML_masterPanel_height = "height";
	private final String XML_masterPanel_width = "width";
	private final String XML_masterPanel_leftMargin = "leftMargin";
	private final String XML_masterPanel_rightMargin = "rightMargin";
	private final String XML_masterPanel_topMargin = "topMargin";
	private final String XML_masterPanel_bottomMargin = "bottomMargin";
	/**
	 * Attribute on paperSize naming its unit; it is matched exactly and case-sensitively against
	 * the four values below.
	 */
	private final String XML_unit = "unit";
	private final String XML_unit_cm = "cm";
	private final String XML_unit_mm = "mm";
	private final String XML_unit_in = "in";
	private final String XML_unit_emu = "emu";
	private final String XML_publicationTypes = "publicationTypes";
	private final String XML_publication = "publication";
	private final String XML_paperCategory = "paperCategory";
	private final String XML_paperSize = "paperSize";
	private final String XML_paperSubCategory = "paperSubCategory";
	private final String XML_paperCutout = "paperCutout";
	private final String XML_paperMasterPanel = "paperMasterPanel";
	
	private final String Publication_PublicationTypes = "Publication Types";
	private final String Publication_BlankPageSize = "Blank Page Sizes";
	private final String BlankPageSizes_Standard = "Standard";
	private final String BlankPageSizes_Advertisements = "Advertisements";
	private final String BlankPageSizes_Binder_Divider_Tab = "Binder Divider Tab";
	private final String BlankPageSizes_Booklets = "Booklets";
	private final String BlankPageSizes_Business_Cards = "Business Cards";
	private final String BlankPageSizes_Designed_Paper = "Designed Paper";
	private final String BlankPageSizes_E_mail = "E-mail";
	private final String BlankPageSizes_Envelopes = "Envelopes";
	private final String BlankPageSizes_Greeting_Cards = "Greeting Cards";
	private final String BlankPageSizes_Mailing_Labels = "Mailing Labels";
	private final String BlankPageSizes_Media_Labels = "Media Labels";
	private final String BlankPageSizes_Name_Tags = "Name Tags";
	private final String BlankPageSizes_Other_Labels = "Other Labels";
	private final String BlankPageSizes_Photo_Paper = "Photo Paper";
	private final String BlankPageSizes_Postcards = "Postcards";
	private final String BlankPageSizes_Posters = "Posters";
	private final String BlankPageSizes_Small_Publications = "Small Publications";
	private final String BlankPageSizes_Web_Sites = "Web Sites";
	/**
	 * Name of the size-less category that loadFromFile appends to the last publication after
	 * parsing.
	 */
	public final static String BlankPageSizes_CustomizedSize = "Customized Size";		//自定义尺寸
	
	
	//单位
	public final int MSPAPERUNIT_UNKNOWN = -1;		//单位未知
	/**
	 * PaperSize.unit holds one of these; it stays -1 when the unit text matches none of cm, mm, in
	 * or emu, and then no inch values are computed.
	 */
	public final int MSPAPERUNIT_CM = 0;			//厘米
	public final int MSPAPERUNIT_MM = 1;			//毫米
	public final int MSPAPERUNIT_IN = 2;			//英寸
	public final int MSPAPERUNIT_EMU = 3;
		
	//MSPx 出版物类型
	public class PublicationTypes {
		/**
		 * Filled in document order, one entry per publication element.
		 */
		public Vector<Publication> publications = new Vector<MSPaper.Publication>();		
	}
	
	//MSPx 出版物
	public class Publication {
		public String name = null;		//出版物名称
		/**
		 * Holds PaperCategory objects only, since those are the only things the parser adds here.
		 */
		public Vector<PaperBase> paperCategorys = new Vector<PaperBase>();		
	}
	
	//纸张分类基类
	public class PaperBase {
		public String name = null;		//分类的名称
	}
	
	//纸张分类
	public class PaperCategory extends PaperBase {	
		/**
		 * Mixes PaperSize entries placed directly under the category with PaperSubCategory
		 * entries, in document order.
		 */
		public Vector<PaperBase> paperBaseChilds = new Vector<PaperBase>();			//可能是纸张规格或者子分类
	}
	
	//纸张子分类
	public class PaperSubCategory extends PaperBase {
		/**
		 * Holds only PaperSize entries, added while this subcategory is the most recent size
		 * parent.
		 */
		Vector<PaperBase> paperSizes = new Vector<PaperBase>();
	}
	
	//纸张规格（必须是叶子）
	public class PaperSize extends PaperBase {
		int unit = -1;
		/**
		 * Stays null until a paperMasterPanel element follows this paper size.
		 */
		PaperMasterPanel masterPanel = null;
	}
	
	//纸张设置
	public class PaperMasterPanel {
		MSPAPERMARGIN margin = new MSPAPERMARGIN();		//这个值是用上面的unit度量体系	
		MSPAPERSIZE size = new MSPAPERSIZE();					//这个值是用上面的unit度量体系
		/**
		 * Inch margins are cut to three decimals after conversion; sizeInInch is left unrounded
		 * and only shortened when formatted into sizeDescription.
		 */
		MSPAPERMARGIN marginInInch = new MSPAPERMARGIN();		//经过统一换算成inch
		MSPAPERSIZE sizeInInch = new MSPAPERSIZE();				//经过统一换算成inch
		
		//////////////////////////////////////////////////////////
		//下面的不从XML读取
		String sizeDescription = null;				//比如 8.5 x 11"或者810 x 1050px
	}

	public class MSPAPERSIZE {
		public float width = 0;
		public float height = 0;
	}
	
	public class MSPAPERMARGIN {
		public float left = 0;
		public float top = 0;
		public float right = 0;
		public float bottom = 0;
	}
	
	//成员
	public PublicationTypes publicationTypes = null;		//MSPx纸张集合
	/**
	 * These cursors point at the latest node of each level opened so far; endElement never clears
	 * them, so they outlive their element and even persist across calls to loadFromFile.
	 */
	private Publication _curPublication = null;				//SAX解析用的临时变量
	private PaperCategory _curPaperCategory = null;			//SAX解析用的临时变量
	private PaperBase _curPaperCategoryChild = null;		//SAX解析用的临时变量
	/**
	 * Whichever of the current category or subcategory was opened last; a later paperSize attaches
	 * to it, so a size that follows a closed subcategory still lands in that subcategory until the
	 * next paperCategory resets this.
	 */
	private PaperBase _curPaperSizeParent = null;			//SAX解析用的临时变量
	private PaperSize _curPaperSize = null;					//SAX解析用的临时变量
	
	//设置成员变量的默认值
	public MSPaper() {
		// These assignments repeat the Java defaults; publicationTypes stays null until a
		// publicationTypes element is parsed.
		this.publicationTypes = null;
		_curPublication = null;
		_curPaperCategory = null;
		_curPaperCategoryChild = null;
		_curPaperSizeParent = null;
		_curPaperSize = null;
	}
	
	/**
	 * Truncates, not rounds, to three decimals, then trims trailing zeros and a bare point.
	 * Example: 8.5f prints as 8.500000, is cut to 8.500 and trimmed to 8.5; 11f ends as 11. and
	 * then 11.
	 */
	private String formatFloatValue(float f) {
		// Locale.ENGLISH gives a '.' separator, which the trimming loops below rely on to stop.
		String str = String.format(Locale.ENGLISH, "%f", f);
		if (str.indexOf('.') >=0) {
			String strTemp = str.substring(str.indexOf('.')+1);
			if (strTemp.length() > 3) {
				str = str.substring(0, str.indexOf('.')+3+1);	//只保留三位小数
			}
		}
		
		// Stops at the point at the latest, since '.' is not '0'.
		while (str.charAt(str.length()-1) == '0') {	//去掉末尾的0
			str = str.substring(0, str.length()-1);
		}
		
		// Walks back from the end to the point; a count of 1 means the point is the last
		// character.
		int count = 1;
		while (str.charAt(str.length()-count) != '.') {
			count++;
		}
		if (count == 1) { 		//点(.)在字符串末尾时，将点去掉
			str = str.substring(0, str.length()-count);
		}
		
		return str;
	}
	
	//加载XML文件
	public boolean loadFromFile(InputStream is) {
		Xml.Encoding encode = Xml.Encoding.UTF_8;		
		// Only IOException and SAXException clear this flag; runtime errors, such as from a
		// missing or non-numeric attribute, propagate out of the method instead.
		boolean loaded = true;
		try {
			Xml.parse(is, encode, new ContentHandler() {			
				
				@Override
				public void startDocument() throws SAXException {		
				}
				
				@Override
				public void startElement(String uri, String localName, String qName,
						Attributes atts) throws SAXException {
					// Elements are matched by localName exactly; unknown names are ignored. Each
					// branch dereferences the cursor of its ancestor, so that ancestor element
					// must have appeared earlier.
					if (localName.compareTo(XML_publicationTypes) == 0) {
						// A fresh root replaces any tree from an earlier load.
						publicationTypes = new PublicationTypes();					
					} 
					else if (localName.compareTo(XML_publication) == 0) {
						_curPublication = new Publication();
						_curPublication.name = atts.getValue(XML_name);
						publicationTypes.publications.add(_curPublication);						
					}	
					else if (localName.compareTo(XML_paperCategory) == 0) {
						_curPaperCategory = new PaperCategory();
						_curPaperCategory.name = atts.getValue(XML_name);
						_curPublication.paperCategorys.add(_curPaperCategory);		
						// Sizes met next go straight into this category until a subcategory opens.
						_curPaperSizeParent = _curPaperCategory;
					}
					else if (localName.compareTo(XML_paperSubCategory) == 0) {
						Publication publication = publicationTypes.publications.elementAt(publicationTypes.publications.size()-1);
						_curPaperCategoryChild = new PaperSubCategory();
						_curPaperCategoryChild.name = atts.getValue(XML_name);
						// The subcategory joins the current category's mixed child list and
						// becomes the target for following sizes.
						_curPaperCategory.paperBaseChilds.add( _curPaperCategoryChild );	
						_curPaperSizeParent = _curPaperCategoryChild;
					}
					else if (localName.compareTo(XML_paperSize) == 0) {
						_curPaperSize = new PaperSize();
						_curPaperSize.name = atts.getValue(XML_name);	
						// A missing unit attribute gives null here, and the compareTo below then
						// throws.
						String unit = atts.getValue(XML_unit);
						if (unit.compareTo(XML_unit_cm) == 0) {
							_curPaperSize.unit = MSPAPERUNIT_CM;
						}
						else if (unit.compareTo(XML_unit_mm) == 0) {
							_curPaperSize.unit = MSPAPERUNIT_MM;
						}
						else if (unit.compareTo(XML_unit_in) == 0) {
							_curPaperSize.unit = MSPAPERUNIT_IN;
						}
						else if (unit.compareTo(XML_unit_emu) == 0) {
							_curPaperSize.unit = MSPAPERUNIT_EMU;
						}
						// PaperSubCategory does not extend PaperCategory, so at most one test
						// matches; with no parent yet, the size is built but linked nowhere.
						if (_curPaperSizeParent instanceof PaperCategory) {
							if (_curPaperSizeParent == _curPaperCategory) {
								((PaperCategory)_curPaperSizeParent).paperBaseChilds.add(_curPaperSize);
							}				
						}
						else if (_curPaperSizeParent instanceof PaperSubCategory) {
							((PaperSubCategory)_curPaperSizeParent).paperSizes.add(_curPaperSize);
						}
					}
					else if (localName.compareTo(XML_paperMasterPanel) == 0) {			
						// Fills the paper size opened most recently; a second panel under the same
						// size replaces the first.
						_curPaperSize.masterPanel = new PaperMasterPanel();	
						//margin
						String temp = atts.getValue(XML_masterPanel_leftMargin);
						_curPaperSize.masterPanel.margin.left = Float.valueOf(temp);
						
						temp = atts.getValue(XML_masterPanel_topMargin);
						_curPaperSize.masterPanel.margin.top = Float.valueOf(temp);
						
						temp = atts.getValue(XML_masterPanel_rightMargin);
						_curPaperSize.masterPanel.margin.right = Float.valueOf(temp);
						
						temp = atts.getValue(XML_masterPanel_bottomMargin);
						_curPaperSize.masterPanel.margin.bottom = Float.valueOf(temp);
						
						//size
						temp = atts.getValue(XML_masterPanel_width);
						_curPaperSize.masterPanel.size.width = Float.valueOf(temp);
						
						temp = atts.getValue(XML_masterPanel_height);
						_curPaperSize.masterPanel.size.height = Float.valueOf(temp);
						
						//转换inch
						if (_curPaperSize.unit == MSPAPERUNIT_CM) {
							// Adding 0.0005 before the later three-decimal truncation rounds half
							// up. Example: 21 cm / 2.539999918 = 8.26772, plus 0.0005 gives
							// 8.26822, labelled 8.268; a 1.27 cm margin gives 0.5005, cut to 0.5.
							_curPaperSize.masterPanel.sizeInInch.width = (float) (_curPaperSize.masterPanel.size.width / EACHINCHCMVALUE + 0.0005);		//控制精度
							_curPaperSize.masterPanel.sizeInInch.height = (float) (_curPaperSize.masterPanel.size.height / EACHINCHCMVALUE + 0.0005);
							
							_curPaperSize.masterPanel.marginInInch.left = (float) (_curPaperSize.masterPanel.margin.left / EACHINCHCMVALUE + 0.0005);		//控制精度
							_curPaperSize.masterPanel.marginInInch.right = (float) (_curPaperSize.masterPanel.margin.right / EACHINCHCMVALUE + 0.0005);
							_curPaperSize.masterPanel.marginInInch.top = (float) (_curPaperSize.masterPanel.margin.top / EACHINCHCMVALUE + 0.0005);		//控制精度
							_curPaperSize.masterPanel.marginInInch.bottom = (float) (_curPaperSize.masterPanel.margin.bottom / EACHINCHCMVALUE + 0.0005);
						}
						else if (_curPaperSize.unit == MSPAPERUNIT_MM) {
							// Millimetres go through centimetres first: 210 mm becomes 21 cm and
							// the same 8.268 inches.
							_curPaperSize.masterPanel.sizeInInch.width = (float) (_curPaperSize.masterPanel.size.width / 10.0f/ EACHINCHCMVALUE + 0.0005);		//控制精度
							_curPaperSize.masterPanel.sizeInInch.height = (float) (_curPaperSize.masterPanel.size.height / 10.0f/ EACHINCHCMVALUE + 0.0005);
							
							_curPaperSize.masterPanel.marginInInch.left = (float) (_curPaperSize.masterPanel.margin.left/ 10.0f / EACHINCHCMVALUE + 0.0005);		//控制精度
							_curPaperSize.masterPanel.marginInInch.right = (float) (_curPaperSize.masterPanel.margin.right/ 10.0f / EACHINCHCMVALUE + 0.0005);
							_curPaperSize.masterPanel.marginInInch.top = (float) (_curPaperSize.masterPanel.margin.top/ 10.0f / EACHINCHCMVALUE + 0.0005);		//控制精度
							_curPaperSize.masterPanel.marginInInch.bottom = (float) (_curPaperSize.masterPanel.margin.bottom/ 10.0f / EACHINCHCMVALUE + 0.0005);
						}
						else if (_curPaperSize.unit == MSPAPERUNIT_IN) {
							// Inch values are copied without the 0.0005 offset, so the truncation
							// below cuts rather than rounds them.
							_curPaperSize.masterPanel.sizeInInch.width = _curPaperSize.masterPanel.size.width;
							_curPaperSize.masterPanel.sizeInInch.height = _curPaperSize.masterPanel.size.height;
							
							_curPaperSize.masterPanel.marginInInch.left = _curPaperSize.masterPanel.margin.left;
							_curPaperSize.masterPanel.marginInInch.top = _curPaperSize.masterPanel.margin.top;
							_curPaperSize.masterPanel.marginInInch.right = _curPaperSize.masterPanel.margin.right;
							_curPaperSize.masterPanel.marginInInch.bottom = _curPaperSize.masterPanel.margin.bottom;
						}  
						else if (_curPaperSize.unit == MSPAPERUNIT_EMU) {
							// Divided without the rounding offset, e.g. 7772400 emu / 914400 = 8.5
							// inches.
							_curPaperSize.masterPanel.sizeInInch.width = _curPaperSize.masterPanel.size.width / MSPUB_USED_EUNM;
							_curPaperSize.masterPanel.sizeInInch.height = _curPaperSize.masterPanel.size.height / MSPUB_USED_EUNM;
							
							_curPaperSize.masterPanel.marginInInch.left = _curPaperSize.masterPanel.margin.left / MSPUB_USED_EUNM;
							_curPaperSize.masterPanel.marginInInch.right = _curPaperSize.masterPanel.margin.right / MSPUB_USED_EUNM;
							_curPaperSize.masterPanel.marginInInch.top = _curPaperSize.masterPanel.margin.top / MSPUB_USED_EUNM;
							_curPaperSize.masterPanel.marginInInch.bottom = _curPaperSize.masterPanel.margin.bottom / MSPUB_USED_EUNM;
						}

						//保留精度
						_curPaperSize.masterPanel.marginInInch.left = (float) ((int)(_curPaperSize.masterPanel.marginInInch.left*1000) / 1000.0);				
						_curPaperSize.masterPanel.marginInInch.right = (float) ((int)(_curPaperSize.masterPanel.marginInInch.right*1000) / 1000.0);	
						_curPaperSize.masterPanel.marginInInch.top = (float) ((int)(_curPaperSize.masterPanel.marginInInch.top*1000) / 1000.0);
						_curPaperSize.masterPanel.marginInInch.bottom = (float) ((int)(_curPaperSize.masterPanel.marginInInch.bottom*1000) / 1000.0);	
						
						//描述
						int unit = 2;	//非0 inch, 0 px
						float fWidth = _curPaperSize.masterPanel.sizeInInch.width;
						float fHeight = _curPaperSize.masterPanel.sizeInInch.height;
						String topPaperCategoryName = null;
						// Only the immediate parent's name is checked, so a size under a
						// subcategory becomes pixels only if that subcategory itself is named Web
						// Sites.
						if (_curPaperSizeParent instanceof PaperSubCategory) {
							topPaperCategoryName = _curPaperSizeParent.name;
						}
						else if (_curPaperSizeParent instanceof PaperCategory) {
							topPaperCategoryName = _curPaperSizeParent.name;
						}
						if (topPaperCategoryName != null && topPaperCategoryName.compareTo(BlankPageSizes_Web_Sites) == 0) {		//按96DPI换算成像素
							unit = 0;
							// Adding just under one half and casting rounds to whole pixels:
							// 8.4375 in gives 810 px and 10.9375 in gives 1050 px, so the label
							// reads 810 x 1050px.
							fWidth = (int) (fWidth * 96 + 0.499999);
							fHeight = (int) (fHeight * 96 + 0.499999);
						}
						// Sizes are cut to three decimals here, so A4 given in cm reads 8.268 x
						// 11.693 with a trailing quote.
						_curPaperSize.masterPanel.sizeDescription = formatFloatValue(fWidth);
						_curPaperSize.masterPanel.sizeDescription += " x ";
						_curPaperSize.masterPanel.sizeDescription += formatFloatValue(fHeight);
						
						if (unit != 0) {
							_curPaperSize.masterPanel.sizeDescription += "\"";
						}	else {
							_curPaperSize.masterPanel.sizeDescription += "px";
						}
					}
				}
				
				@Override
				public void setDocumentLocator(Locator locator) {					
				}
				
				@Override
				public void processingInstruction(String target, String data)
				throws SAXException {				
				}
				
				@Override
				public void ignorableWhitespace(char[] ch, int start, int length)
				throws SAXException {				
				}
				
				@Override
				public void endPrefixMapping(String prefix) throws SAXException {				
				}
				
				@Override
				public void endElement(String uri, String localName, String qName)
				throws SAXException {				
				}
				
				@Override
				public void endDocument() throws SAXException {				
				}
				
				@Override
				public void characters(char[] ch, int start, int length)
				throws SAXException {				
				}
				
				@Override
				public void startPrefixMapping(String prefix, String uri)
				throws SAXException {				
				}
				
				@Override
				public void skippedEntity(String name) throws SAXException {				
				}
			});
			
		} catch (IOException e) {
			e.printStackTrace();
			loaded = false;
		} catch (SAXException e) {
			e.printStackTrace();
			loaded = false;
		}
		
		//在最后一个出版物中插入一个叫自定义尺寸的种类，该种类下没有纸张规格
		if (_curPublication != null) {
			PaperCategory cat = new PaperCategory();
			cat.name = BlankPageSizes_CustomizedSize;
			_curPublication.paperCategorys.add(cat);
		}
		
		// False only when an IOException or SAXException was caught; any partial tree built before
		// the error stays in publicationTypes.
		return loaded;
	}
	
}
