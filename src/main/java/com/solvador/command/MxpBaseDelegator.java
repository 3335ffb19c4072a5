package com.solvador.command;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solvador.command.resourceUpdate.ResourceUpdateIF;
import com.solvador.command.webdialog.WebDialogPropertyKeys;
import com.solvador.r2client.engine.R2DeviceEngine;
import com.solvador.r2client.engine.R2DeviceEngineStatus;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.DownloadCallback;
import com.solvador.util.HttpUtil;
import com.solvador.util.PrefManager;
import com.solvador.util.UpdateUtil;
import com.solvador.util.ZipExtractor;
import com.solvador.util.crypto.AesDecryptor;
import com.solvador.util.crypto.FileDecryptor;
import com.wellevel.mxp.module.comm.listener.Listeners.StatusListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Does the page work of an engine activity: its current web view, the splash image, the scripts
 * run on each page and the page loads.
 */
public class MxpBaseDelegator {

	/**
	 * A script sent to each page once it has loaded.
	 */
	public interface DynamicJavaScript {
		void execute(MxpBaseDelegator delegator);
	}

	protected LinearLayout root;
	protected MXPWebView appView;
	protected MXPBaseActivity mxp;

	private boolean bounds = false;
	private boolean mainActivity = true;
	private View splashView;
	private final List<DynamicJavaScript> dynamicJavaScripts = new ArrayList<DynamicJavaScript>();

	public MxpBaseDelegator(MXPBaseActivity activity) {
		this.mxp = activity;
	}

	public void setBounds(boolean flag) {
		bounds = flag;
	}

	public boolean isBounds() {
		return bounds;
	}

	public MXPWebView getAppView() {
		return appView;
	}

	public MXPBaseActivity getMxpActivity() {
		return mxp;
	}

	final void setMainActivity(boolean flag) {
		mainActivity = flag;
	}

	public boolean isMainActivty() {
		return mainActivity;
	}

	/**
	 * The main activity's delegator is the one the resource patches use for their dialogs and reloads.
	 */
	public void onCreate(Bundle savedInstanceState) {
		if (mainActivity) {
			new UpdateUtil(this, "file");
		}
	}

	/**
	 * Sets up the current web view: the configured user agent, if any.
	 */
	public void init() {
		if (!"".equals(MxpBaseProperties.userAgent)) {
			appView.getSettings().setUserAgentString(MxpBaseProperties.userAgent);
		}
	}

	public void onAppForeground() {
	}

	public void onAppDestroy() {
		removeSplashImage();
	}

	/**
	 * The new intent becomes the activity's, so the page is given its data.
	 */
	public void onNewIntent(Intent intent) {
		mxp.setIntent(intent);
	}

	/**
	 * Covers the window with the drawable named "splash", where the app has one. The root layout
	 * stays hidden until the splash is removed once the page has loaded, so that a deep link's data
	 * goes to the loaded page (MainWebViewPlugin), not to the page still loading (MainAppPlugin
	 * sends it on resume only to a visible root layout).
	 */
	final void showSplashImage() {
		root.setVisibility(View.INVISIBLE);
		int id = mxp.getResources().getIdentifier("splash", "drawable", mxp.getPackageName());
		if (id != 0 && splashView == null) {
			ImageView image = new ImageView(mxp);
			image.setImageResource(id);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			splashView = image;
			mxp.addContentView(splashView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	public void removeSplashImage() {
		if (root != null) {
			root.setVisibility(View.VISIBLE);
		}
		if (splashView != null) {
			((ViewGroup) splashView.getParent()).removeView(splashView);
			splashView = null;
		}
	}

	public void addDynamicJavaScript(DynamicJavaScript script) {
		dynamicJavaScripts.add(script);
	}

	public void executeDynamicJavaScript() {
		for (DynamicJavaScript script : dynamicJavaScripts) {
			script.execute(this);
		}
	}

	public void sendJavascript(String javascript) {
		mxp.sendJavascript(javascript);
	}

	/**
	 * @return the page's URL (see MxpBaseProperties.changePagePath) when the page exists, else ""
	 */
	public String checkPageExist(String page) {
		if (page == null || "".equals(page)) {
			return "";
		}
		String url = MxpBaseProperties.changePagePath(page);
		String asset = "file:///android_asset/";
		if (url.startsWith(asset)) {
			try (InputStream in = mxp.getAssets().open(url.substring(asset.length()))) {
				return url;
			} catch (IOException e) {
				return "";
			}
		} else if (url.startsWith("file://")) {
			return new File(url.substring("file://".length())).exists() ? url : "";
		}
		return url;
	}

	/**
	 * Asks about the resource patches: code 1 offers the patches in the list, code 2 tells that no
	 * patch server is set. The page is loaded whatever is answered.
	 */
	public void createDialog(int code, final JSONArray patchList, final int count, final ResourceUpdateIF callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mxp).setCancelable(false);
		if (code == 1) {
			builder.setMessage(mxp.getString(mxp.getResources().getIdentifier("mxp_resourceupdate_confirm", "string", mxp.getPackageName()), count))
					.setPositiveButton(android.R.string.ok, (dialog, which) -> ignoreConfirm(patchList, count, callback))
					.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
						loadPage(false, false);
						if (callback != null) callback.sendFailCallback(202);
					});
		} else {
			builder.setMessage(mxp.getString(mxp.getResources().getIdentifier("mxp_resourceupdate_error_retrieveURL", "string", mxp.getPackageName()), MxpBaseProperties.patchServerUrl))
					.setPositiveButton(android.R.string.ok, (dialog, which) -> {
						loadPage(false, false);
						if (callback != null) callback.sendFailCallback(100);
					});
		}
		builder.show();
	}

	/**
	 * Applies the patches in the list without asking: each is downloaded, decrypted and unpacked into
	 * www in turn, with 'resourceupdate' progress events to the page; then the callback is answered
	 * (0, or 200 download, 203 no space, 301 decrypt, 300 unzip, 500 bad list) and the page loaded.
	 */
	public void ignoreConfirm(final JSONArray patchList, final int count, final ResourceUpdateIF callback) {
		final UpdateUtil util = new UpdateUtil(mxp);
		final String tempDir = UpdateUtil.externalDir + File.separator + UpdateUtil.tempDirName;
		final String appVersion = PrefManager.getInstance(mxp).getValue(PrefManager.PatchKey.appVersion.name());
		class Patcher implements DownloadCallback, StatusListener {
			int index = 0;
			String patchVersion;
			boolean extracted;

			void next() {
				try {
					if (index >= count) {
						finish(0);
						return;
					}
					JSONObject info = patchList.getJSONObject(index);
					patchVersion = info.getString("patchVersion");
					util.download(info.getString("patchUrl"), tempDir, "download_enc" + index + ".zip", this);
				} catch (JSONException e) {
					MXPReportHandler.getInstance().reportException(e);
					finish(500);
				}
			}

			void finish(final int code) {
				mxp.runOnUiThread(() -> {
					util.resetDir(UpdateUtil.tempDirName);
					if (callback != null && code == 0) {
						callback.sendSuccessCallback(0);
					} else if (callback != null) {
						callback.sendFailCallback(code);
					}
					loadPage(true, true);
				});
			}

			void progress(String status, int current, int total, String fileName) {
				JSONObject json = new JSONObject();
				try {
					json.put("appVersion", appVersion).put("patchVersion", patchVersion).put("status", status)
							.put("current", new JSONObject().put("progress", current).put("updateFileCount", index + 1).put("targetFileName", fileName))
							.put("total", new JSONObject().put("progress", total).put("updateFileCount", count));
				} catch (JSONException e) {
					MXPReportHandler.getInstance().reportException(e);
				}
				sendJavascript("Mxp.fireMessageEvent('resourceupdate', " + json + ", false);");
			}

			@Override
			public void requestSuccessed(HashMap<?, ?> result) {
				Object status = result.get("responseCode");
				if (status == null || !HttpUtil.isSuccessHttpCode(Integer.parseInt(status.toString()))) {
					finish(200);
					return;
				}
				File encrypted = new File(tempDir, "download_enc" + index + ".zip");
				File zip = util.getFileInFilesDir(UpdateUtil.tempDirName + File.separator + "download_" + index + ".zip");
				if (UpdateUtil.getStorageDeficit(encrypted.length() << 1) >= 0) {
					finish(203);
					return;
				}
				try {
					UpdateUtil.decryptFile(new FileDecryptor(new AesDecryptor()), encrypted, zip);
				} catch (Exception e) {
					MXPReportHandler.getInstance().reportException(e);
					finish(301);
					return;
				}
				extracted = false;
				try {
					new ZipExtractor().unzipAll(zip, new File(UpdateUtil.baseDir, UpdateUtil.wwwDirName), this);
				} catch (IOException e) {
					MXPReportHandler.getInstance().reportException(e);
				}
				if (!extracted) {
					finish(300);
					return;
				}
				PrefManager.getInstance(mxp).putValue(PrefManager.PatchKey.currentPatchVersion.name(), patchVersion);
				index++;
				next();
			}

			@Override
			public void requestFailed(HashMap<?, ?> result) {
				finish(200);
			}

			@Override
			public void requestSendDataSize(HashMap<?, ?> result, int uniqueId, int completedLength, int totalLength) {
			}

			@Override
			public void requestReceiveDataSize(HashMap<?, ?> result, int uniqueId, int completedLength, int totalLength) {
				progress("download", completedLength, totalLength, String.valueOf(result.get("targetFileName")));
			}

			@Override
			public void onStatus(int current, int total, String message) {
				extracted = current == total;
				progress("extract", current, total, message);
			}
		}
		new Patcher().next();
	}

	/**
	 * In a debuggable app the main activity serves live reflect: one engine per process, on its
	 * own thread, working for the latest main activity, whose web view opens the debug overlay.
	 */
	public void reRunR2Client() {
		if (!R2DeviceEngineStatus.isDebuggable || !mainActivity || mxp.getAppView() == null) {
			return;
		}
		R2DeviceEngine engine = R2DeviceEngineStatus.getR2ClientManager();
		if (engine == null) {
			engine = new R2DeviceEngine(mxp);
			R2DeviceEngineStatus.setR2ClientManager(engine);
			new Thread(engine, "R2DeviceEngine").start();
		}
		engine.mxp = mxp;
		engine.setDebugViewTouchListener(mxp.getAppView());
	}

	/**
	 * Loads the activity's page: the URL its intent names, else the start page; the web view's
	 * cache and history are cleared as asked.
	 */
	public void loadPage(boolean clearCache, boolean clearHistory) {
		if (clearCache) {
			appView.clearCache(true);
		}
		String url = mxp.getIntent() == null ? null : mxp.getIntent().getStringExtra(WebDialogPropertyKeys.urlKey);
		mxp.loadUrl(url != null ? url : MxpBaseProperties.changePagePath(MxpBaseProperties.startPage));
		if (clearHistory) {
			appView.clearHistory();
		}
	}
}
