/*
 * Lists, per plugin feature, the permissions checked on API 33 and later, where media-specific
 * read permissions appear in place of the storage permissions used by the API 19 lists, plus
 * POST_NOTIFICATIONS for PUSH; PermissionChecker.checkApi33Permissions reads them.
 */
package com.solvador.permission;

import android.Manifest;

/**
 * Plugin이 API33 이상에서 Permission을 체크할때 체크해야할 항목들을 가지고 있다. 
 */
public enum PluginApi33Permission {
    CAMERA_ALBUM(new String[] {
    	Manifest.permission.READ_MEDIA_IMAGES,
    	Manifest.permission.READ_MEDIA_VIDEO}
    ),
    CAPTURE(new String[] {
    	Manifest.permission.CAMERA, 
    	Manifest.permission.READ_MEDIA_IMAGES,
    	Manifest.permission.READ_MEDIA_VIDEO}
    ),
    CAPTURE_AUDIO(new String[] {
    	Manifest.permission.READ_MEDIA_AUDIO
    }),
    MICROPHONE(new String[] {
    	Manifest.permission.RECORD_AUDIO,
    	Manifest.permission.READ_MEDIA_AUDIO,
    	Manifest.permission.READ_MEDIA_VIDEO
    }),
    PUSH(new String[] {
    	Manifest.permission.POST_NOTIFICATIONS
    });
    
    private String[] permissions = {};
    // permissions(String[])
    private PluginApi33Permission(String[] permissions) {
    	this.permissions = permissions;
    }
    
    // Permission의 배열을 String[]타입으로 return한다. 
    public final String[] getApi33Permissions() {
    	// Returns the stored array itself rather than a copy.
    	return permissions;
    }
    
}
