package com.solvador.command.file;

import org.apache.cordova.CordovaPlugin;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.solvador.MXPApplication;
import com.solvador.api.MXPCordovaPlugin;

import java.util.Locale;

/**
 * File helpers; as a plugin it has no actions of its own (permission.module.FileUtils wraps it).
 */
public class FileUtils extends CordovaPlugin implements MXPCordovaPlugin {

    /**
     * Content Uris are asked from their provider; other values are looked up by the extension of
     * the last path part. Returns null when the type is unknown.
     */
    public static String getMimeType(String url) {
        Uri uri = Uri.parse(url);
        if ("content".equals(uri.getScheme())) {
            return MXPApplication.getContext().getContentResolver().getType(uri);
        }
        // A plain file path is used as is, since "#" or "?" in a file name is no Uri syntax.
        String path = uri.getScheme() == null || uri.getPath() == null ? url : uri.getPath();
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * File path of a file:// or content:// Uri (null if the provider has none); other values are
     * returned unchanged.
     */
    public static String getRealPath(String uriString) {
        Uri uri = Uri.parse(uriString);
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = MXPApplication.getContext().getContentResolver()
                    .query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        }
        return uriString;
    }
}
