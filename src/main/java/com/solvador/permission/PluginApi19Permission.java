/*
 * Maps each plugin feature to the permissions that must all be granted before it runs on targets
 * of SDK 23 and up; PermissionChecker reads the list through getApi19Permissions, and the wrappers
 * pass the same list to requestPermissions.
 */
package com.solvador.permission;

import android.Manifest;

/**
 * Plugin이 API19 이상에서 Permission을 체크할때 체크해야할 항목들을 가지고 있다. 
 */
public enum PluginApi19Permission {
    BARCODE(new String[] {Manifest.permission.CAMERA}), 
    CAMERA(new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}),
    /**
     * Album access needs only storage reading, while CAPTURE adds the camera and storage writing.
     */
    CAMERA_ALBUM(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}),
    CAPTURE(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}),
    CAPTURE_AUDIO(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}),
    CONTACTS(new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}),
    LOCATION(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}),
    MICROPHONE(new String[] {Manifest.permission.RECORD_AUDIO}),
    PHONE(new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS});
    
    private String[] permissions = {};
    // permissions(String[])
    private PluginApi19Permission(String[] permissions) {
    	this.permissions = permissions;
    }
    
    // Permission의 배열을 String[]타입으로 return한다. 
    public final String[] getApi19Permissions() {
    	// Returns the stored array itself, so a caller that changes it changes the constant for
    	// every later check.
    	return permissions;
    }
    
}
