/*
 * Holds one document file's path, size and modification time, its list of pages with one shared
 * page size, and the TTF font records it uses. initWithName or setName must give a path before
 * reset, which rereads size and date from disk only when the file exists.
 */
package com.telrelix.xpsexpert;

import com.telrelix.csobject.CGSize;
import com.telrelix.xpsexpert.FontManager.TTFFont;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class XPSDocument {
	private String _name=null;
	private long _size=0;	
	private Date _date=null;
	
	public boolean using=false;
	public String userInfo=null;
	
	private CGSize _pageSize=new CGSize();
	private ArrayList<Page> _pages=new ArrayList<Page>();
	public boolean created=false;
	
	public long userObject=0;
	public int userToken=-1;
	public int userToken2=-1;
	
	private ArrayList<TTFFont> _ttfFonts=new ArrayList<FontManager.TTFFont>(); //保存TTF字体列表
	private ArrayList<TTFFont> _userTtfFonts=null;
	
	//for editing
	public void initWithName(String path){		
		// The path is kept even when no file exists, in which case size and date keep their
		// earlier values.
		_name=path;
		File file=new File(path);
		if(file.exists()){
			_size=file.length();
			_date=new Date(file.lastModified());		
			using=false;
		}
	}
	
	public void reset(){
		// Needs a path first, since new File throws NullPointerException on null.
		File file=new File(_name);	
		if(file.exists()){
			_size=file.length();
			_date=new Date(file.lastModified());		
		}
	}
	
	public String getName(){
		return _name;
	}
	
	public void setName(String path){
		_name=path;
	}
	
	public long getSize(){
		return _size;
	}
	
	public Date getDate(){
		return _date;
	}
	
	public ArrayList<TTFFont> getUserTtfFonts(){
		return _userTtfFonts;
	}	
	
	public CGSize getPageSize(){
		return _pageSize;
	}
	
	public void setPageSize(CGSize pageSize){
		// Values are copied, so the caller's CGSize is not kept, though getPageSize hands out the
		// internal object itself.
		_pageSize.width=pageSize.width;
		_pageSize.height=pageSize.height;
	}
	
	public Page pageObject(int index){
		return _pages.get(index);
	}
	
	public ArrayList<Page> getPages(){
		return _pages;
	}
	
	public int getPageIndex(Page page){
		// Matches by identity, not equals, and returns -1 when absent.
		for(int i=0;i<_pages.size();i++)
			if(page==_pages.get(i))return i;
		return -1;
	}
	
	public void clean(){
		for(Page page:_pages){
			// Each page's objects are cleared before the list, so Page references held elsewhere
			// also end up empty.
			page.objects.clear();
		}
		_pages.clear();
		_pageSize.width=0;
		_pageSize.height=0;
	}
	
	public void addPage(Page newPage){
		_pages.add(newPage);
	}		
	
	//for ttf
	public ArrayList<TTFFont> getTtfFonts(){
		return _ttfFonts;
	}
	
	public TTFFont ttfFontExistByTtfName(String ttfName){
		for(int i=0;i<_ttfFonts.size();i++){
			TTFFont font=_ttfFonts.get(i);
			// Names compare case-insensitively and the first match wins; addTtfFont checks
			// nothing, so adding a name twice stores two records.
			if(font.getTtf().compareToIgnoreCase(ttfName)==0)
				return font;
		}
		return null;
	}
	
	public TTFFont addTtfFont(String ttfName,String bttf,String ittf,String bittf,
			String name,String displayName){
		TTFFont ttf=new TTFFont(ttfName,bttf,ittf,bittf,name,displayName);
		_ttfFonts.add(ttf);
		return ttf;
	}
}
