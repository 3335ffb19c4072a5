/*
 * Bridges profiling between the page and the logger: processProfile hands eight values parsed from
 * a JSON array string to MxpLogger.profile, and useProfile turns on Mxp.useProfile in the web view
 * when some log sink is enabled and a level equals LogUtil.PROFILE.
 */
package com.solvador.log.profile;

import android.webkit.WebView;

import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogUtil;
import com.solvador.log.MxpLogger;
import com.solvador.report.MXPReportHandler;

import org.json.JSONArray;

public class ProfileUtil {
    
	public static void processProfile(String profile, String buf) {
		try {

			// Needs at least eight entries; a shorter array or invalid JSON throws, is reported,
			// and nothing is logged.
			JSONArray data = new JSONArray(buf);

			MxpLogger.profile(data.getString(0), data.getString(1),
					data.getString(2), data.getString(3), data.getString(4),
					data.getString(5), data.getString(6), data.getString(7));
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportException(e);
		}
	}
	
	
	public final static void useProfile(WebView appView) {
		
		// enable profiling in the page when a log is in use and one of the log levels is 6
		if ((MxpBaseProperties.ConsoleLogUse | MxpBaseProperties.FileLogUse | MxpBaseProperties.TransactionLogUse)
				&& (MxpBaseProperties.ConsoleLogLevel == LogUtil.PROFILE || MxpBaseProperties.FileLogLevel == LogUtil.PROFILE
				|| MxpBaseProperties.TransactionLogLevel == LogUtil.PROFILE)) {
				// The try/catch keeps a page without Mxp defined from throwing.
				appView.loadUrl("javascript:try{Mxp.useProfile=true;}catch(e){}");
		}
		
	}
}
