/*
 * Answers whether the activity holds every permission listed by a plugin enum constant, and
 * whether the app's target SDK calls for runtime checks. The plugin wrappers call
 * isTargetSdk23OrAbove first and only then one of the check methods; the permission lists live in
 * the enums, and the methods are static despite the getInstance accessor.
 */
package com.solvador.permission;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.solvador.api.MxpActivity;

/**
 * Instance로 만들어져있는 PermissionChecker에 조건에 맞는 Permission을 check해주는 
 * PermissionCheck 유틸클래스 
 * {@link PluginApi19Permission}의 값을 넣으면 Permission이 있는지 여부를 
 * return해준다. 
 */
public final class PermissionChecker {
    
	private static PermissionChecker instance = new PermissionChecker(); 
	
	// return PermissionChecker's Instance
	public static PermissionChecker getInstance() {
		return instance;
	}
	
	//permission check method (an empty permission list counts as not granted)
	public static boolean checkPermissions(MxpActivity activity, PluginApi19Permission pluginPermission) {
		String[] permissions = pluginPermission.getApi19Permissions();
		boolean granted = false;
        for(String permission : permissions){
            // Stops at the first permission not granted; granted becomes true only after at least
            // one permission passes.
            if(activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            } 
            granted = true;
        }
        return granted;
	}
	
	/**
	 * Same rule as checkPermissions, reading the same API 19 list.
	 */
	public static boolean checkApi19Permissions(MxpActivity activity, PluginApi19Permission api19Permission) {
		String[] permissions = api19Permission.getApi19Permissions();
		boolean granted = false;
        for(String permission : permissions){
            if(activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            } 
            granted = true;
        }
        return granted;
	}
	
	/**
	 * Same rule applied to the API 33 list.
	 */
	public static boolean checkApi33Permissions(MxpActivity activity, PluginApi33Permission api33Permission) {
		String[] permissions = api33Permission.getApi33Permissions();
		boolean granted = false;
        for(String permission : permissions){
            if(activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            } 
            granted = true;
        }
        return granted;
	}
	
	public static boolean isTargetSdk23OrAbove(MxpActivity activity) {
		int targetSDKVersion = 0;
		ApplicationInfo applicationInfo = activity.getApplicationInfo();
		if(applicationInfo != null){
			targetSDKVersion = applicationInfo.targetSdkVersion;
        }
        // Build.VERSION_CODES.M is 23, so a target of 22 gives false and the wrappers skip runtime
        // checks; a missing ApplicationInfo leaves 0 and also gives false.
        return targetSDKVersion >= Build.VERSION_CODES.M; 
	}
}
