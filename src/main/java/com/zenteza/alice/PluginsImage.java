/*
 * Captures the activity window as a JPEG in the app cache directory. saveDisplay takes a file name
 * and an optional quality from the arguments and refuses names that resolve outside the cache
 * directory. It then draws the decor view's drawing cache into a bitmap and compresses it to the
 * file. On success it returns the name and a path with a random query suffix.
 */
package com.zenteza.alice;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginsImage {
	
    public static JSONObject saveDisplay(Activity context, JSONArray jsonArray)
    	throws JSONException{
    	
    	String fileName;
    	// JPEG quality from 0 to 100, used when the second argument is absent.
    	int quality = 100;
    	
    	
    	try {
    		
	    	if(!(jsonArray.length() <= 0 ) && !(jsonArray.getString(0) == "" ) && !(jsonArray.getString(0) == null) ) {
	    		fileName = jsonArray.getString(0);
	    	}else {
	    		return Util.returnData(false);
	    	}
	    	if(!(jsonArray.length() <= 1) && !(jsonArray.getString(1) == "" ) && !(jsonArray.getString(1) == null) ) {
	    		// A non-numeric quality throws NumberFormatException, which is not caught here and
	    		// reaches execute's catch as a false result.
	    		quality = Integer.parseInt(jsonArray.getString(1));
	    	}
    	} catch (JSONException e) {
    		return Util.returnData(false);
    	}
    	
    	try {
    		File cacheDir = context.getCacheDir();
    		File target = new File(cacheDir, fileName);
    		// Canonical paths resolve ".." and links, so a name like "../shared_prefs/x.jpg" lands
    		// outside the cache directory and is refused. The separator suffix stops a sibling
    		// directory such as "cache2" from passing the prefix test.
    		if (!target.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
    			return Util.returnData(false);
    		}
    	} catch (IOException e) {
    		return Util.returnData(false);
    	}
    	
		String sdPath = null;
		OutputStream fout = null;
		boolean saved = false;
    	try {
    		sdPath = context.getCacheDir().getAbsolutePath();
    		Util.dLog("sdPath:"+sdPath);
    		
    		Bitmap bitmap; // 비트맵
    		View decorView = context.getWindow().getDecorView(); // 캡쳐 영역
    		decorView.setDrawingCacheEnabled(true);
    		// getDrawingCache can return null; the NullPointerException that compress then throws
    		// is caught, so saved stays false.
    		bitmap = decorView.getDrawingCache();
    		File filePath;

    		filePath = new File(sdPath, fileName);
    		filePath.createNewFile();
    		fout = new FileOutputStream(filePath);

    		// 비트맵 압축. 포멧은 JPEG 로 한다.
    		saved = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fout);
    		//스트림 완전히 쓰기
    		fout.flush();
    		// 그리기 캐시 비활성화
    		decorView.setDrawingCacheEnabled(false);
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    		saved = false;
    	}finally {
    		
    		try {
				// The stream is closed before the saved check, so a failed capture does not leave
				// it open. This return in finally sets the method's result.
				if (fout != null) fout.close();
				if (!saved) return Util.returnData(false);
				String rand = Util.random();
				
				
				JSONObject data = new JSONObject();
				data.put("fileName", fileName);
				// The random query makes each call's path distinct, for example
				// "<cache>/shot.jpg?<rand>", while fileName stays plain.
				data.put("fullPath", sdPath+"/"+fileName+"?"+rand);
				
				return Util.returnData(true, data);
				
			} catch (IOException e) {
				return Util.returnData(false);
			} catch (JSONException e) {
				return Util.returnData(false);
			}
            
    	}
    }
}
