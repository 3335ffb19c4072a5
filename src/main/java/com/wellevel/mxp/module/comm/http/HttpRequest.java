/*
 * Defines the request contract: callers fill in host, method, headers, URL or URI, body, timeout
 * and any download target or upload parts through the setters, then send with requestAsynchronous,
 * which reports through a Listeners.RequestCallback, or requestSynchronous, which returns its
 * result as a name-to-value map. requestCommCancel is the cancel entry point.
 */
package com.wellevel.mxp.module.comm.http;

import com.wellevel.mxp.module.comm.bridge.CallBackManager;
import com.wellevel.mxp.module.comm.listener.Listeners;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * An HTTP request built by the page's options and sent asynchronously or synchronously.
 */
public interface HttpRequest {

	void setCallbackManager(CallBackManager callbackManager);

	void setRequestHost(String domain, String port);

	void setRequestMethod(String method);

	void setRequestHeaders(JSONObject headers);

	void setRequestURL(String url);

	void setRequestURI(String uri);

	void setBodyData(String bodyData);

	void setDefaultTimeOutSeconds(int seconds);

	void setDownloadDestinationPath(String filePath, String fileName);

	void setUploadFile(String filePath, String fileName, String fileKey, String mimeType);

	void setUploadValue(String key, String value);

	void requestCommCancel();

	void requestAsynchronous(Listeners.RequestCallback callback);

	HashMap<String, Object> requestSynchronous();
}
