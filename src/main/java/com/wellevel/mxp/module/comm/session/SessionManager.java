/*
 * Static helpers over the single WebView CookieManager fetched at class load: they read cookies
 * into a name-to-value map, store cookies under a URL's host and then sync, or clear session
 * cookies.
 */
package com.wellevel.mxp.module.comm.session;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public final class SessionManager {
	private static CookieManager cookieManager = CookieManager.getInstance();
	
	public static HashMap<String, String> getCookies(String url) {
		String cookieString = cookieManager.getCookie(url);
		HashMap<String, String> cookies = new HashMap<String, String>();
		
		// A null cookie string yields an empty map.
		if(cookieString != null) {
			String[] ps = cookieString.split(";");
			
			for(String p : ps) {
				// split on the first '=' only, values may contain '='
				String[] kv = p.split("=", 2);
				// Parts without '=' are skipped; "a=1; b=x=y" gives a→1, b→x=y.
				if(kv.length == 2) {
					cookies.put(kv[0].trim(), kv[1].trim());
				}
			}
		}
		
		return cookies;
	}
	
	public static void setCookies(String url, List<String> cookies) {
		for(String cookie : cookies) {
			try {
				// Cookies are keyed by host only, not the full URL.
				cookieManager.setCookie((new URL(url)).getHost(), cookie);
			} catch (MalformedURLException e) {
				// A malformed URL is reported and logged, not thrown, for each cookie.
				MXPReportHandler.getInstance().reportException(e);
				LogUtil.log("MSessionManager", e);
			}
		}
		
		if(!cookies.isEmpty()) {
			CookieSyncManager.getInstance().sync();
		}
	}
	
	public static void clearSession() {
		cookieManager.removeSessionCookie();
	}
	
	public static String getCookie(String url) {
		return cookieManager.getCookie(url);
	}
}
