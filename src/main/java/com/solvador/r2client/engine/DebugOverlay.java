/*
 * Builds and controls a debug side panel for an MXPBaseActivity. init stores the activity and,
 * only while no popup exists, assembles a PopupWindow that is 100 dp wide and as tall as the
 * screen. The popup holds a grey container with a DEBUG title row, a scrollable column with
 * refresh and initialize buttons, and a logo footer. showPopup anchors that popup to the app
 * view's right edge, and the buttons call hidePopup and setDimmed(false) when their action ends.
 * Refresh reloads the app view at once, while initialize first asks for confirmation in a dialog
 * and then starts R2InitializeTask.
 */
package com.solvador.r2client.engine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvador.command.MXPBaseActivity;

/**
 * A side popup with refresh and initialize buttons, held in static fields. init must run before
 * any other method, because they all dereference activity.
 */
public final class DebugOverlay {
	/**
	 * Set by init and read by every other method; every widget takes its context, resources,
	 * window and app view from this activity.
	 */
	private static MXPBaseActivity activity = null;
	
	public static void init(final MXPBaseActivity baseActivity) {
		activity = baseActivity;

		// This guard makes repeated init calls reuse the existing popup. popup starts null and
		// becomes null again only when a dismiss in hidePopup throws.
		if(getPopup() == null) { 
			activity.getAppView().getContext();
			RelativeLayout container = new RelativeLayout(activity.getContext());
			container.setBackgroundColor(Color.parseColor("#cccccc"));
			
			RelativeLayout closer = new RelativeLayout(activity.getContext());
			// A row 100 pixels tall, pinned to the top, holds the title and its divider.
			RelativeLayout.LayoutParams cp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 100);
			cp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			TextView title = new TextView(activity.getContext());
			title.setLayoutParams(cp);
			title.setGravity(Gravity.CENTER);
			title.setText("DEBUG");
			title.setTypeface(null, Typeface.BOLD);
			title.setTextColor(Color.parseColor("#999999"));
			title.setBackgroundColor(Color.parseColor("#cccccc"));
			RelativeLayout.LayoutParams cc = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// title has no assigned id, so this BELOW rule does not place divider under it; the
			// 80-pixel top margin does the spacing.
			cc.addRule(RelativeLayout.BELOW, title.getId());
			cc.setMargins(30, 80, 30, 0);
			TextView divider = new TextView(activity.getContext());
			divider.setLayoutParams(cc);
			divider.setHeight(10);
			divider.setBackgroundColor(Color.parseColor("#999999"));
			closer.addView(title); closer.addView(divider);

			RelativeLayout footer = new RelativeLayout(activity.getContext());
			// The footer row is likewise 100 pixels tall and pinned to the bottom.
			RelativeLayout.LayoutParams fp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 100);
			fp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			ImageView logo = new ImageView(activity.getContext());
			logo.setImageDrawable(activity.getResources().getDrawable(getDrawableId("logo.png", activity.getContext())));
			logo.setBackgroundColor(Color.parseColor("#cccccc"));
			footer.addView(logo, fp);
			
			FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			ScrollView scrollView = new ScrollView(activity.getContext());
			// The 100-pixel top and bottom padding matches the title and footer rows, so the
			// buttons scroll between those rows instead of under them.
			scrollView.setPadding(0, 100, 0, 100);
			scrollView.setLayoutParams(slp);

			LinearLayout buttons = new LinearLayout(activity.getContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	        buttons.setGravity(Gravity.CENTER);
	        buttons.setOrientation(LinearLayout.VERTICAL);
	        buttons.setLayoutParams(lp);
	        buttons.setFocusableInTouchMode(true);
	        buttons.setVerticalScrollBarEnabled(true);
	        
	        // Refresh comes first and initialize second, in a centred vertical column.
	        buttons.addView(getRefreshButtonHolder());
	        buttons.addView(getInitializeButtonHolder());
	        scrollView.addView(buttons);
	        
	        // No rules tie these three children together; the scroll view's padding is what keeps
	        // its buttons clear of the title row at the top and the footer logo at the bottom.
	        container.addView(closer);
	        container.addView(scrollView);
	        container.addView(footer);
	        
	        // The width is 100 dp converted to pixels with the display density, e.g. 200 pixels at
	        // density 2.0; the height fills the screen.
	        DisplayMetrics dm = activity.getApplicationContext().getResources().getDisplayMetrics();
			popup = new PopupWindow(container, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, dm), LayoutParams.MATCH_PARENT);
		}
	}
	
	private static PopupWindow popup = null;
	/**
	 * Throws if init has not yet created popup. Posting to the app view defers showAtLocation
	 * until that view can anchor a window.
	 */
	public static void showPopup() {
		// Switching to the UI thread first lets this be called from any thread. The popup then
		// slides in at the right edge with the translucent animation.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.getAppView().post(new Runnable() {
	    			public void run() {
	    		        popup.setAnimationStyle(android.R.style.Animation_Translucent);
	    		        popup.showAtLocation(activity.getAppView(), Gravity.RIGHT, 0, 0);
	    			}
	    		});
			}
		});
	}
	
	/**
	 * A normal dismiss keeps the popup object, so a later showPopup reuses it. Only a dismiss that
	 * throws drops the reference, and the next init then builds a new popup.
	 */
	public static void hidePopup() {
		if(getPopup() != null) {
			try { getPopup().dismiss(); }
			catch(Exception e) { popup = null; }
		}
	}
	
	public static synchronized PopupWindow getPopup() { return popup; }
	
	/**
	 * Runs on the UI thread because it changes the activity window's attributes. Both buttons call
	 * it with false when they close the panel.
	 */
	public static void setDimmed(final boolean value) {
        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
				// dimming is disabled, the window always stays fully opaque
		        if(false && value) lp.alpha = 0.5f;
		        else lp.alpha = 1.0f;
		        activity.getWindow().setAttributes(lp);
			}
		});
	}
	
	/**
	 * Builds a centred refresh icon with a "refresh" caption aligned to the holder's bottom. The
	 * 50-pixel bottom padding spaces this holder from the next button.
	 */
	private static RelativeLayout getRefreshButtonHolder() {
		RelativeLayout notifierHolder = new RelativeLayout(activity.getContext());
		notifierHolder.setPadding(0, 0, 0, 50);
		RelativeLayout.LayoutParams ilp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ilp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		ImageView notifier = new ImageView(activity.getContext());
		notifier.setImageDrawable(activity.getResources().getDrawable(getDrawableId("appbar_refresh_white.png", activity.getContext())));
		notifier.setLayoutParams(ilp);
		notifier.setBackgroundColor(Color.parseColor("#999999"));
		notifier.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(final View v, final MotionEvent event) {
	        	// Returning true for every action keeps this view receiving the gesture through to
	        	// UP or CANCEL. DOWN darkens the icon as press feedback.
	        	switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	            	v.setBackgroundColor(Color.DKGRAY);
	                break;
	            // Only a completed tap reloads the app view, then closes the panel and restores
	            // full opacity.
	            case MotionEvent.ACTION_UP:
	            	v.setBackgroundColor(Color.parseColor("#999999"));
	            	activity.getAppView().reload();
	            	hidePopup(); 
	    			setDimmed(false);
	                break;
	            // CANCEL arrives, for example, when the parent ScrollView takes over a drag. It
	            // only restores the colour, so scrolling never triggers a reload.
	            case MotionEvent.ACTION_CANCEL:
	            	v.setBackgroundColor(Color.parseColor("#999999"));
	                break;
	            }
	            return true;
	        }
	    });
		RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		TextView tag = new TextView(activity.getContext());
		tag.setGravity(Gravity.CENTER);
		tag.setLayoutParams(tlp);
		tag.setText("refresh");
		notifierHolder.addView(notifier);
		notifierHolder.addView(tag);
		
		return notifierHolder;
	}
	
	/**
	 * Same layout and press feedback as the refresh holder, but a completed tap opens a
	 * confirmation dialog instead of acting at once.
	 */
	private static RelativeLayout getInitializeButtonHolder() {
		RelativeLayout notifierHolder = new RelativeLayout(activity.getContext());
		notifierHolder.setPadding(0, 0, 0, 50);
		RelativeLayout.LayoutParams ilp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ilp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		ImageView notifier = new ImageView(activity.getContext());
		notifier.setImageDrawable(activity.getResources().getDrawable(getDrawableId("appbar_initialize_white.png", activity.getContext())));
		notifier.setLayoutParams(ilp);
		notifier.setBackgroundColor(Color.parseColor("#999999"));
		notifier.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(final View v, final MotionEvent event) {
	        	switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	            	v.setBackgroundColor(Color.DKGRAY);
	                break;
	            case MotionEvent.ACTION_UP:
	            	v.setBackgroundColor(Color.parseColor("#999999"));
	    			
	            	activity.runOnUiThread(new Runnable() {
	        			@Override
	        			public void run() {
		                	String title = "R2 Initialize";
		                    String message = "Trying to initialize this app. If it is finished, this app will be terminated itself. Do you want to continue?";
	
		                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		                    alert.setTitle(title);
		                    alert.setMessage(message);
		                    // The dialog is not cancelable, so it closes only through OK or
		                    // Cancel.
		                    alert.setCancelable(false);
		
		                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int which) {
		                        	// OK records the update time before starting R2InitializeTask
		                        	// with argument 0, and it leaves the panel open.
		                        	R2DeviceEngineStatus.setUpdateTime(activity);
		                        	dialog.cancel();
		                            final R2InitializeTask task = new R2InitializeTask(activity);
		            				task.execute(0);
		                        }
		                    });
		
		                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int which) {
		                        	// Cancel closes the dialog and then the panel, as refresh
		                        	// does, without starting anything.
		                        	dialog.cancel();
		            	        	hidePopup(); 
		        	    			setDimmed(false);
		                        }
		                    });
		                    
		                    AlertDialog dialog = alert.create();
		                    dialog.show();
	        			}
	        		});
	            	
	                break;
	            case MotionEvent.ACTION_CANCEL:
	            	v.setBackgroundColor(Color.parseColor("#999999"));
	                break;
	            }
	            return true;
	        }
	    });
		RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		TextView tag = new TextView(activity.getContext());
		tag.setGravity(Gravity.CENTER);
		tag.setLayoutParams(tlp);
		tag.setText("initialize");
		notifierHolder.addView(notifier);
		notifierHolder.addView(tag);
		
		return notifierHolder;
	}
	
	/**
	 * Strips everything from the last dot, so "logo.png" becomes "logo" and "a.b.png" becomes
	 * "a.b". A name without a dot is used as is. The result is looked up among this app's drawable
	 * resources.
	 */
	private static int getDrawableId(String name, Context context) {
		int pos = name.lastIndexOf('.'); if(pos != -1) name =  name.substring(0, pos);
		// getIdentifier returns 0 when no such drawable exists, and the getDrawable calls that use
		// this id then throw.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
