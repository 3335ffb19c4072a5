/*
 * Shows a URL in a WebView screen whose look and behaviour come from intent extras: title, url,
 * barColor and a five-flag boolean array. onCreate looks up the layout and views by name, applies
 * the flags to the title bar, back key and WebSettings, then loads the URL and installs the dialog
 * and page clients. WebClient toggles the progress bar through onProgressBar as pages start,
 * finish or fail. The WebView, progress bar and back-key flag are static, so every instance of the
 * screen shares them and they hold whatever the last created one set.
 */
package com.zenteza.alice.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenteza.alice.Util;

public class webviewer extends Activity {
	public static WebView mWvBrowser;
	private static ProgressBar progressbar;
	/**
	 * Set from isSetting[1] in onCreate; while false, the back key does not close the screen.
	 */
	private static Boolean IsBackKey = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Intent로 넘어온 화면 렌더링
		int layoutId = this.getResources().getIdentifier("activity_webview", "layout",
				this.getPackageName());
		this.setContentView(layoutId);

		// Any exception below, such as a missing or short isSetting array or a barColor that
		// Color.parseColor cannot read, jumps to the catch block and skips the remaining setup, so
		// the URL may never load.
		try {
			Intent i = getIntent();
			// NULL 체크
			if (i != null) {
				// 타이틀값, URL값
				String title = i.getStringExtra("title");
				String url = i.getStringExtra("url");
				String barColor = i.getStringExtra("barColor");
				// Indices used: 0 title bar visible, 1 back key closes screen, 2 wide viewport and
				// overview mode, 3 JavaScript, 4 zoom; the array needs at least five entries.
				boolean[] isSetting = i.getBooleanArrayExtra("isSetting");

				Util.dLog("상단바 사용여부 Params isSetting[0]:" + isSetting[0]);
				Util.dLog("이전키 사용여부 Params isSetting[1]:" + isSetting[1]);
				Util.dLog("풀스크린모드 사용여부 Params isSetting[2]:" + isSetting[2]);
				Util.dLog("자바스크립트 사용여부 Params isSetting[3]:" + isSetting[3]);
				Util.dLog("줌여부 사용여부 Params isSetting[4]:" + isSetting[4]);

				// 타이틀바 설정
				Resources res = this.getResources();
				progressbar = (ProgressBar)findViewById(res.getIdentifier("progressbar", "id", this.getPackageName()));
				((LinearLayout)findViewById(res.getIdentifier("llTitleBar", "id", this.getPackageName()))).setBackgroundColor(Color.parseColor(barColor));
				if(title != null) {
					((TextView)findViewById(res.getIdentifier("text_title", "id", this.getPackageName()))).setText(title);
				}

				((LinearLayout)findViewById(res.getIdentifier("llTitleBar", "id", this.getPackageName()))).setVisibility((isSetting[0]) ? View.VISIBLE : View.GONE);
				IsBackKey = isSetting[1];

				// 웹뷰설정
				if (url.equals(null)) {
					url = null;
				}
				mWvBrowser = (WebView)findViewById(res.getIdentifier("web_view", "id", this.getPackageName()));
				WebSettings ws = mWvBrowser.getSettings();
				ws.setUseWideViewPort(isSetting[2]);
				ws.setLoadWithOverviewMode(isSetting[2]);
				ws.setJavaScriptEnabled(isSetting[3]);
				ws.setBuiltInZoomControls(isSetting[4]);
				// Zoom gestures follow isSetting[4] while the on-screen zoom buttons stay hidden.
				ws.setDisplayZoomControls(false);
				ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
				ws.setSupportZoom(isSetting[4]);
				ws.setJavaScriptCanOpenWindowsAutomatically(true);
				ws.setSupportMultipleWindows(true);
				ws.setBlockNetworkImage(false);
				ws.setLoadsImagesAutomatically(true);
				ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
				mWvBrowser.setInitialScale(1);
				mWvBrowser.loadUrl(url);

				//웹크롬클라이언트
				mWvBrowser.setWebChromeClient(new WebChromeClient()
				{

					// Replaces the page's JavaScript alert with a native dialog; returning true
					// tells the WebView the alert is handled here, and the script waits until
					// result.confirm() runs.
					@Override
					public boolean onJsAlert(WebView view, String url,	String message, final JsResult result) {
						// The dialog is not cancelable, so it closes only through its button,
						// which answers the JsResult.
						new AlertDialog.Builder(view.getContext())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(android.R.string.dialog_alert_title)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	 					          public void onClick(DialogInterface dialog, int which) {
							    	  result.confirm();
							       }
							    })
							.setCancelable(false)
							.create()
							.show();
							return true;

					}

					// Same pattern for confirm(): OK makes the page's confirm() return true
					// through result.confirm(), Cancel makes it false through result.cancel().
					@Override
				    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
						new AlertDialog.Builder(view.getContext())
							.setIcon(android.R.drawable.ic_dialog_info)
							.setTitle(android.R.string.dialog_alert_title)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									result.confirm();
								}
							})
							.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									result.cancel();
								}
							})
							.setCancelable(false)
							.create()
							.show();
						return true;
					}
				});

				//웹뷰클라이언트
				mWvBrowser.setWebViewClient(new WebClient(this));

				//버튼이벤트
				((Button)findViewById(res.getIdentifier("btn_close", "id", this.getPackageName()))).setOnClickListener(onclick);
			} else {
				Util.dLog("Activity_webviewer intent Null");
			}
		} catch (Exception e) {
			Util.dLog(e.getStackTrace().toString());
			e.printStackTrace();
		}

	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
   }

	/**
	 * Closes the screen on back-key release only when IsBackKey is set; false is returned for
	 * every key, reporting the event as not consumed.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		//이전화면이동
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			if (IsBackKey) finish();
			break;
		}
		return false;
	}

	/**
	 * Shows the bar only when it is GONE and hides it only when it is VISIBLE, so an INVISIBLE bar
	 * is left as it is; does nothing until onCreate has found the bar.
	 */
	public void onProgressBar(boolean status) {
		if(progressbar != null) {
			int visible = progressbar.getVisibility();
			if((status) && (visible == View.GONE)) {
				progressbar.setVisibility(View.VISIBLE);
			} else if ((!status) && (visible == View.VISIBLE)) {
				progressbar.setVisibility(View.GONE);
			}
		}
	}

	View.OnClickListener onclick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * super is not called, so Activity's own key-down handling is skipped for every key; the back
	 * key is acted on in onKeyUp instead.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	class WebClient extends WebViewClient
	{
		Context ctx;

		public WebClient(Context c)
		{
			ctx = c;
		}

        /**
         * Loads each requested URL into the same view and returns true, so links stay inside this
         * screen whatever their scheme.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
        	Util.dLog("shouldOverrideUrlLoading Start");
            view.loadUrl(url);
            return true;
        }

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			Util.dLog("onPageStarted Start");
			onProgressBar(true);
			super.onPageStarted(view, url, favicon);
		}

        @Override
        public void onPageFinished(WebView view, String url)
        {
        	Util.dLog("onPageFinished Start");
        	onProgressBar(false);
        	super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        	Util.dLog("onReceivedError 페이지 오류 errorCode:"+errorCode+"/"+description+"/"+failingUrl);
        	// The progress bar is cleared on a load error as well as on a finished page.
        	onProgressBar(false);
        	super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
        	Util.dLog("onReceivedSslError Start");
            // Leaves the decision to the default WebViewClient handling, which cancels the load.
            super.onReceivedSslError(view, handler, error);
        }

	}
}
