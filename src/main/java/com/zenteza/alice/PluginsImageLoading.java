/*
 * Shows or hides a frame-animated loading dialog. imgLoading parses a show flag and a blur flag,
 * makes sure the shared main-looper handler in MobileUtil exists, and posts the dialog work to it.
 * It returns success as soon as the work is queued. The dialog is built only when a show finds
 * none, and every hide, cancel or dismiss clears it, so the next show builds a fresh dialog with
 * the style requested then.
 */
package com.zenteza.alice;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginsImageLoading {
	
	/**
	 * Copied from MobileUtil.mDialog when the class initialises, so later changes to that field
	 * are not seen here; the first imgLoading run sets this copy to null.
	 */
	static Dialog mDialog = MobileUtil.mDialog;
	/**
	 * Animation of the current image view: started on show and stopped on hide, cancel and
	 * dismiss.
	 */
	private static AnimationDrawable aniFrame ;
	
	static JSONObject imgLoading(JSONArray jsonArray,Context context){
		try {

			// parseBoolean returns true only for "true" in any case, so any other text means hide.
			// Fewer than two arguments throws a JSONException and returns false.
			final boolean isShow = Boolean.parseBoolean(jsonArray.getString(0));
			final boolean isBackBg = Boolean.parseBoolean(jsonArray.getString(1));
			
			try {
				// Views must be touched on the main thread, so the UI work below is posted to a
				// handler bound to the main looper, created once and shared through MobileUtil.
				if(MobileUtil.mHandler == null ) {
					MobileUtil.mHandler = new Handler(context.getMainLooper());
				}
			}catch (Exception e) {
				Util.dLog("mHandler check is Error :"+e);
			}
			MobileUtil.mHandler.post((new Runnable() {
				@Override
				public void run() {

					//초기 로딩 시작시 다이얼로그 최초 한 번 생성
					if(MobileUtil.isFirstLoading == true) {
						MobileUtil.isFirstLoading = false;
						mDialog = null;
					}

					// A dialog is built only when showing and none exists, so repeated show calls
					// reuse the one already on screen.
					if (isShow == true && mDialog == null) {
						
						
						Resources r = context.getResources();
						int bgStyle ;

						if(isBackBg) {
                            // getIdentifier resolves the style by name at run time and returns 0
                            // when it is absent.
                            bgStyle = r.getIdentifier("dialogBlur","style", context.getPackageName());
                        }else {
                            bgStyle = r.getIdentifier("dialogNoblur","style", context.getPackageName());
                        }   
						
						MobileUtil.ivProbar = new ImageView(context);

						int loadingFileId = r.getIdentifier("loading_animation","drawable" ,context.getPackageName());
						MobileUtil.ivProbar.setBackgroundResource(loadingFileId);
						
						// The cast holds only if the loading_animation drawable is an animation
						// list.
						aniFrame = (AnimationDrawable) MobileUtil.ivProbar.getBackground();
						mDialog = new Dialog(context, bgStyle );
						mDialog.setCanceledOnTouchOutside(false);
						// The back key can cancel the dialog, but a touch outside it cannot.
						mDialog.setCancelable(true);
						
						mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								Util.dLog("mDialog is setOnCancelListener");
								try {
									aniFrame.stop();
									// Both listeners clear mDialog, so the next show builds a new
									// dialog instead of reusing a dismissed one.
									mDialog.dismiss();
									mDialog = null;
								}catch (Exception e) {}
							}
						});
						
						mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								Util.dLog("mDialog is setOnDismissListener");
								try {
									aniFrame.stop();
									mDialog = null;
								}catch (Exception e) {}
							}
						});

						mDialog.addContentView(MobileUtil.ivProbar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT ,ViewGroup.LayoutParams.WRAP_CONTENT));
					}
					// The isShowing check keeps a second show call from restarting a dialog that
					// is already visible.
					if (isShow == true && mDialog != null && mDialog.isShowing() == false) {
						Util.dLog("mDialog is Show");
						try {
							aniFrame.start();
							mDialog.show();
						}catch (Exception e) {
						}
					} else if (isShow == false && mDialog != null
							&& mDialog.isShowing() == true ) {
						Util.dLog("mDialog is dismiss");
						
						try {
							aniFrame.stop();
							mDialog.dismiss();
							mDialog = null;
						}catch (Exception e) {
						}
					}
				}
			}));
			
			// Success means the work was queued, not that the dialog is on screen yet.
			return Util.returnData(true);
		} catch (Exception err) {
			err.printStackTrace();
			Util.dLog("plugin FullLoading Error4:"+err);
			return Util.returnData(false);
		}
	}

}
