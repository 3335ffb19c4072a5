/*
 * Shows or hides a modal progress spinner for a plugin call. fullLoading parses three string
 * arguments (show flag, size keyword, background flag), then posts the UI work to a main-looper
 * Handler kept in MobileUtil, creating it when absent. The dialog lives in the static mDialog
 * field across calls: a show request builds it only when none exists, and a hide request dismisses
 * and clears it. The returned result reports only that parsing and posting worked, since the
 * dialog work runs later on the main thread.
 */
package com.zenteza.alice;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginsLoading {

	/**
	 * Copied from MobileUtil.mDialog when the class loads; assignments below change this field
	 * only, and MobileUtil.isFirstLoading forces it to null on the first posted run.
	 */
	static Dialog mDialog = MobileUtil.mDialog;

	static JSONObject fullLoading(JSONArray args, Context context) {
		final boolean isShow;
		final boolean isBackBg;
		final String displaySize;
		try {
			// parseBoolean treats only "true" (any case) as true; fewer than three arguments make
			// getString throw and the call fail.
			isShow = Boolean.parseBoolean(args.getString(0));
			// Uppercased so "small" matches "SMALL" below.
			displaySize = args.getString(1).toUpperCase(Locale.getDefault());
			isBackBg = Boolean.parseBoolean(args.getString(2));

			Util.dLog("isShow:" + isShow + "/dissize:" + displaySize + "/isBg:" + isBackBg);
		} catch (Exception e) {
			Util.dLog("plugin FullLoading Error4:" + e);
			return Util.returnData(false);
		}

		try {
			/* check main thread handler */
			try {
				if (MobileUtil.mHandler == null) {
					Util.dLog("mHandler is Null");
					MobileUtil.mHandler = new Handler(context.getMainLooper());
				} else
					Util.dLog("mHandler is Not Null");
			} catch (Exception e) {
				Util.dLog("mHandler check is Error :" + e);
			}

			/*---Handler Loop -> UI Command Process---*/
			Util.dLog("startLooper");
			// The parsed values are final so the Runnable can use them later on the main thread,
			// where views and dialogs must be created.
			MobileUtil.mHandler.post(new Runnable() {
				public void run() {
					if (MobileUtil.isFirstLoading) {
						mDialog = null;
						MobileUtil.isFirstLoading = false;
					}

					if (isShow == true && mDialog == null) {
						Util.dLog("show True , mDialog is null~");
						int dialogTheme;
						if (isBackBg == true) {
							// 컨텍스트.getResources().getIdentifier()
							// 를 이용해서 자신의 res에 정의한 dialogBlur 또는 dialogNoblur style을 추출
							// 반드시 dialogBlur와 dialogNoblur 두 협의한 이름으로 스타일을 만들어 주어야 한다.
							dialogTheme = context.getResources().getIdentifier("dialogBlur", "style", context.getPackageName());
						} else {
							dialogTheme = context.getResources().getIdentifier("dialogNoblur", "style", context.getPackageName());
						}
						int style;
						// A trailing B picks the inverse variant of each size; an unknown keyword
						// such as "HUGE" falls back to the normal inverse style.
						if (displaySize.equals("SMALL")) {
							style = android.R.attr.progressBarStyleSmall;
						} else if (displaySize.equals("SMALLB")) {
							style = android.R.attr.progressBarStyleSmallInverse;
						} else if (displaySize.equals("NORMAL")) {
							style = android.R.attr.progressBarStyle;
						} else if (displaySize.equals("NORMALB")) {
							style = android.R.attr.progressBarStyleInverse;
						} else if (displaySize.equals("BIG")) {
							style = android.R.attr.progressBarStyleLarge;
						} else if (displaySize.equals("BIGB")) {
							style = android.R.attr.progressBarStyleLargeInverse;
						} else {
							style = android.R.attr.progressBarStyleInverse;
						}

						/* Setting ProgressBar */
						MobileUtil.mProbar = new ProgressBar(context, null, style);

						/* Setting Dialog */
						mDialog = new Dialog(context, dialogTheme);
						mDialog.setCanceledOnTouchOutside(false);
						// Back may cancel but outside touches may not; a cancel hides the dialog
						// without clearing mDialog, so the next show request reuses it.
						mDialog.setCancelable(true);
						mDialog.addContentView(MobileUtil.mProbar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					}
					Util.dLog("hThread>mHandler");
					Util.dLog("mDialog :" + ((mDialog != null) ? "not Null" : " is Null") + " / isShow:" + isShow);
					// Shows only when hidden and dismisses only when visible; e.g. a second show
					// call, or a hide call with no dialog, lands in the logging branch.
					if (isShow == true && mDialog != null && mDialog.isShowing() == false) {
						Util.dLog("mDialog is Show");
						mDialog.show();
						Util.dLog("mDialog is Show2");
					} else if (isShow == false && mDialog != null && mDialog.isShowing() == true) {
						Util.dLog("mDialog is dismiss");
						mDialog.dismiss();
						// Clearing the reference makes the next show build a fresh dialog with the
						// size and background then requested.
						mDialog = null;
					} else {
						Util.dLog("null ~");
					}
					Util.dLog("loading show exit");
				}
			});

			Util.dLog("Lopper loop Exit~~~");
			Util.dLog("loading exit~~~~");
		} catch (Exception e) {
			Util.dLog("plugin FullLoading Error4:" + e);
			return Util.returnData(false);
		}
		return Util.returnData(true);
	}
}
