/*
 * Opens a local file in another app through an ACTION_VIEW intent. The first argument is the path,
 * and the MIME type comes from its extension. The URI is a file URI before Android N and a
 * FileProvider content URI from N on. Missing files, unknown types and launch failures return a
 * false result; an unknown type also carries code 10 and a message.
 */
package com.zenteza.alice;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginsFileLink {
	
    public static  JSONObject openFileLinkApp(JSONArray jsonArray, Activity context)
    	throws JSONException,Exception{
    	
    	String filePath;
    	try {
			
	    	// An empty argument array ends here with a false result.
	    	if(!(jsonArray.length() <= 0 ) && !(jsonArray.getString(0) == "" ) && !(jsonArray.getString(0) == null) ) {
	    		filePath = jsonArray.getString(0);
	    	}else {
	    		Util.dLog("param 1 Error");
	    		return Util.returnData(false);
	    	}
		} catch (JSONException e) {
			return Util.returnData(false);
		}
    	
		Util.dLog("fullUrl:"+filePath);
		
		// The extension is read from the URL-encoded path. Only the hwp check is lower-cased;
		// MimeTypeMap receives the extension unchanged.
		String encodedURL = URLEncoder.encode(filePath, "UTF-8");

    	File file = new File(filePath);


    	if (file.exists()) {
    		MimeTypeMap map = MimeTypeMap.getSingleton();
			String extension = Util.getExtension(encodedURL);
			String type = null;
			// Example: "report.HWP" lowers to hwp and gets application/x-hwp, while "sheet.xlsx"
			// is looked up in MimeTypeMap.
			if ("hwp".equals(extension.toLowerCase(Locale.getDefault()))) {
				type = "application/x-hwp";
			} else {
				type = map.getMimeTypeFromExtension(extension);
			}

    		if (type == null || type == "") {
				return Util.returnData(Util.makeHeader(FILE_LINK_NOT_SUPPORT, "지원하지 않는 파일 형식입니다."), null);
    		}
    		
    		try {
	    		Intent intent = new Intent(Intent.ACTION_VIEW);
	    		Uri uri;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
					uri = Uri.fromFile(file);
				} else {
					// From Android N a file URI in an intent throws FileUriExposedException, so a
					// content URI is used and the receiving app gets read access to it.
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					// The authority must match a FileProvider declared in the app manifest, and
					// the file must lie under a path that provider exposes; otherwise
					// getUriForFile throws and the catch returns false.
					uri = FileProvider.getUriForFile(
							context
							,context.getApplicationContext().getPackageName() + ".auth.fileprovider"
							, file);
				}
	    		intent.setDataAndType(uri,type);
	    		// If no app can handle the type, startActivity throws ActivityNotFoundException,
	    		// which also ends in a false result.
	    		context.startActivity(intent);
			} catch (Exception e) {
				Util.dLog("Exception err" + e.getMessage());
				return Util.returnData(false);
			}
    		
    	} else {
    		Util.dLog("excelFile: flae"+file.exists());
    		return Util.returnData(false);
    	}
    	
    	return Util.returnData(true);

    }

	/**
	 * 미지원 파일 형식입니다.
	 */
	private static final int FILE_LINK_NOT_SUPPORT = 10;

}
