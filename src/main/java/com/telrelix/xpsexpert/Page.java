/*
 * Holds one page's content: an ordered list of CSObject items, its size and background, and a
 * thumbnail bitmap with the file name it came from. bringToFront and sendToBack reorder the list
 * by moving an object to its end or start. createThumbnail scales an existing image file, while
 * createBlankThumbnail first writes a white PNG to disk and scales that. Both record the file
 * name, which thumbnailName returns and createThumbnail reuses when given no file.
 */
package com.telrelix.xpsexpert;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.telrelix.csobject.CGSize;
import com.telrelix.csobject.CSBackground;
import com.telrelix.csobject.CSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class Page {
	public Object userInfo = null;					//用作共享变量，比如一些临时的全局变量放这里非常合适，这样就不用重新定义了
	/**
	 * Drawing order list: index 0 is the back and the last index the front, as the two reordering
	 * methods treat it.
	 */
	ArrayList<CSObject> objects = new ArrayList<CSObject>();
	public CGSize pageSize;
	public int userToken;
	private String _thumbnailName;		//缩略图的名称
	public CSBackground background = new CSBackground();
	public Bitmap thumbnailBitmap = null;
	private Context _context;
	
	public Page(Context context) {
		_context = context;
		pageSize = null;
		userToken = -1;
		_thumbnailName = null;
	}
		
	//bringToFront
	public boolean bringToFront(CSObject curObject) {
		// Returns false without changes for lists of zero or one item or when the object is
		// already in place; an object not in the list is simply added, since remove then does
		// nothing.
		if (objects.size() <= 1) {
			return false;
		}
		if (objects.get(objects.size()-1) == curObject){
			return false;
		}
		objects.remove(curObject);
		objects.add(curObject);
		
		return true;		
	}
	
	//sendToBack
	public boolean sendToBack(CSObject curObject) {
		if (objects.size() <= 1) {
			return false;
		}
		if (objects.get(0) == curObject) {
			return false;
		}
		objects.remove(curObject);
		objects.add(0, curObject);
		
		return true;
	}
	
	public String thumbnailName() {
		return _thumbnailName;
	}
	
	
	public void resetThumbnailname(String thumbnailName) {
		_thumbnailName = thumbnailName;
	}
	
	//利用图片文件创建相应的缩略图
	public void createThumbnail(String srcFile, int width, int height) {
		//如果原来有缩略图，就先释放
		if (thumbnailBitmap != null && !thumbnailBitmap.isRecycled()) {
			thumbnailBitmap.recycle();
			thumbnailBitmap = null;
		}
		
		//兼容处理
		if (srcFile == null && _thumbnailName != null) {
			srcFile = _thumbnailName;
		}
		Bitmap srcBitmap = BitmapFactory.decodeFile(srcFile);
		// If the file can't be decoded, the thumbnail is left null but the name is still recorded.
		thumbnailBitmap = srcBitmap == null ? null : Bitmap.createScaledBitmap(srcBitmap, width, height, true);
		
		_thumbnailName = srcFile;
	}
	
	//创建一个白色的空缩略图，并把原图保存到文件
	public void createBlankThumbnail(String srcFileName, int bitmapWidth, int bitmapHeight, int thumbnailWidth, int thumbnailHeight) {
		//Raw bitmap
		Bitmap srcBitmap = null;
		try
        {
        	srcBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);			
		} 
        catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
        catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		// On invalid dimensions or lack of memory, only the name is recorded and any earlier
		// thumbnail is kept.
		if (srcBitmap == null) {
			_thumbnailName = srcFileName;
			return;
		}
		Canvas canvas = new Canvas(srcBitmap);
    	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	int bkColor = Color.WHITE;
    	paint.setStyle(Paint.Style.FILL);			//填充
    	paint.setColor(bkColor);
    	canvas.drawRect(0, 0, (float)srcBitmap.getWidth(), (float)srcBitmap.getHeight(), paint);
    	
    	File src = new File(srcFileName);
    	if(src.exists())
    	{
    		src.delete();
    	}
		// save
    	try (FileOutputStream fout = new FileOutputStream(src))
    	{
			// PNG is lossless, so the quality value has no effect; write errors are swallowed, so
			// a thumbnail is still made even when no file was written.
			srcBitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
			fout.flush();
		} 
        catch (Exception e) {
        	
		}
    	
    	thumbnailBitmap = Bitmap.createScaledBitmap(srcBitmap, thumbnailWidth, thumbnailHeight, true);
    	
    	_thumbnailName = srcFileName;
	}
}
