/*
 * Cordova bridge between JavaScript and a TCP client. execute dispatches actions that open a
 * SocketClient, send raw text or typed packet fields, close the socket, or load rules into a
 * SocketReceiveManager. The callback names passed with connect and send actions are stored in
 * fields. Each callback is later invoked by building a JavaScript call string, name(argument), and
 * sending it through the activity. The plugin is itself the SocketClient's listener, so received
 * bytes, send progress and status codes all return through onBytes, onProgress and onJson.
 * Received data is handed to the SocketReceiveManager only after setPacketSlice has loaded
 * headers.
 */
package com.wellevel.mxp.module.comm.bridge;

import com.wellevel.mxp.module.comm.listener.Listeners;
import com.wellevel.mxp.module.comm.socket.PacketField;
import com.wellevel.mxp.module.comm.socket.SocketClient;
import com.wellevel.mxp.module.comm.receive.SocketReceiveManager;
import com.solvador.api.MxpActivity;
import org.apache.cordova.PluginResult;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BSocketManagerNew extends CordovaPlugin implements Listeners.ResponseListener {
	private SocketClient socket;
	/**
	 * These hold JavaScript function names, not callback objects. progressCallback is replaced on
	 * every send, and the other two on every connect. While a name is still null, the matching
	 * listener method does nothing.
	 */
	private String progressCallback, receiveCallback, jsonCallback;
	/**
	 * Lives as long as the plugin and keeps its loaded rules across connects; close only clears
	 * its buffer and state.
	 */
	private SocketReceiveManager packetParser = null;
	private MxpActivity activity = null;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		socket = new SocketClient();
		packetParser = new SocketReceiveManager();
		activity = (MxpActivity) cordova.getActivity();
		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(String actions, JSONArray data, CallbackContext callbackContext) throws JSONException {
		LogUtil.log("BSocketManagerNew", "execute call, action : " + actions + ", data : " + data.toString());
		try {
			if (actions.equals("connect")) {
				JSONObject jsonObj = data.getJSONObject(0);
				if (jsonObj == null) {
					callbackContext.error("");
					return true;
				}
				String ip = jsonObj.optString("ip");
				int port = jsonObj.getInt("port");
				int connectTimeoutInSec = jsonObj.getInt("connectionTimeout");
				int receiveMaxBufferSize = jsonObj.getInt("recvMaxBufferSize");
				int sendMaxBufferSize = jsonObj.getInt("sendMaxBufferSize");
				receiveCallback = data.getString(1);
				jsonCallback = data.getString(2);

				// Each connect builds a new client, so the buffer sizes and timeout given here
				// apply only to this connection; the timeout is given in seconds.
				socket = new SocketClient();
				socket.setReceiveBufferSize(receiveMaxBufferSize);
				socket.setSendBufferSize(sendMaxBufferSize);
				socket.setConnectTimeout(connectTimeoutInSec);
				// A failed connect does not throw here: it arrives as a code -1 message on the
				// status callback, and execute still reports success.
				socket.connect(ip, port, this);
			} else if (actions.equals("sendData")) {
				String payload = data.getString(0);
				progressCallback = data.getString(1);
				// getBytes uses the platform default charset.
				socket.sendBytes(payload.getBytes());
			} else if (actions.equals("sendDataList")) {
				JSONArray headers = data.getJSONArray(0);
				progressCallback = data.getString(1);

				ArrayList<PacketField> packetFields = new ArrayList<PacketField>();
				for (int i = 0; i < headers.length(); i++) {
					JSONObject head = headers.optJSONObject(i);
					if (head == null) {
						continue;
					}
					JSONObject sizeField = head.optJSONObject("sizeField");
					// Without a sizeField object the size type is empty, so a variable-length
					// byte[] field gets no length prefix.
					if (sizeField != null) {
						packetFields.add(new PacketField(
								head.optString("val"),
								head.optString("packetType"),
								head.optString("length"),
								sizeField.optString("type"),
								head.optString("encoding"),
								head.optString("dataType"),
								head.optString("endian")
						));
					} else {
						packetFields.add(new PacketField(
								head.optString("val"),
								head.optString("packetType"),
								head.optString("length"),
								"",
								head.optString("encoding"),
								head.optString("dataType"),
								head.optString("endian")
						));
					}
				}

				socket.sendPackets(packetFields);
			} else if (actions.equals("close")) {
				socket.close();
				if (packetParser != null) {
					packetParser.setBuffer(null);
					packetParser.reset();
				}
			} else if (actions.equals("setReceiveDataSpec")) {
				// accepted without any configuration
			} else if (actions.equals("setPacketSlice")) {
				JSONArray headers = data.getJSONArray(0);
				// Loading headers here is what makes onBytes parse incoming data instead of
				// forwarding it as text.
				packetParser.loadHeaders(headers);
				callbackContext.success();
				return true;

			} else if (actions.equals("setPacketParsing")) {
				JSONArray headers = data.getJSONArray(0);
				boolean status = packetParser.loadDecoderChains(headers);
				if (status) {
					callbackContext.success();
				} else {
					callbackContext.error(PluginResult.Status.ERROR.name());
				}
				return true;
			} else if (actions.equals("setMessageSelector")) {
				JSONArray rules = data.getJSONArray(0);

				boolean status = packetParser.loadMappingRules(rules);
				if (status) {
					callbackContext.success();
				} else {
					callbackContext.error(PluginResult.Status.ERROR.name());
				}
				return true;

			} else if (actions.equals("setMessage")) {
				JSONArray actionChain = data.getJSONArray(0);
				boolean status = packetParser.loadConverterChains(actionChain);
				if (status) {
					callbackContext.success();
				} else {
					callbackContext.error(PluginResult.Status.ERROR.name());
				}
				return true;
			} else {
				// Returning false lets Cordova report the action as unknown.
				return false;
			}
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log("BSocketManagerNew", e);
			callbackContext.error(e.getMessage());
			return true;
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log("BSocketManagerNew", e);
			callbackContext.error(e.getMessage());
			return true;
		}

		// actions that did not answer the callback yet succeed here; failures reach the status callback
		callbackContext.success();
		return true;
	}

	/**
	 * Passes a status message to the JavaScript status callback.
	 * 
	 * @param messages
	 *            {'code':code, 'message':msg}
	 */
	@Override
	public final void onJson(JSONObject messages) {
		// The name is also compared with the text "null", so a name given as "null" turns the
		// status callback off.
		if (jsonCallback == null || jsonCallback.equals("null") || jsonCallback.equals("")) {
			return;
		}
		LogUtil.log("BSocketManagerNew", jsonCallback + "(" + messages + ")");
		// The JSON text becomes the argument, e.g. onStatus({"code":-1,"message":"connection
		// timeout error"}).
		activity.sendJavascript(jsonCallback + "(" + messages + ")");
	}

	/**
	 * Passes received bytes to JavaScript, parsed into JSON when packet headers are set.
	 * 
	 * @param bytes
	 *            received data
	 */
	@Override
	public final void onBytes(byte[] bytes) {
		if (receiveCallback == null || receiveCallback.equals("null") || receiveCallback.equals("")) {
			return;
		}

		// Called from the SocketClient reader thread, not the caller of execute.
		if (packetParser.getHeaders() != null && packetParser.getHeaders().size() > 0) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				LogUtil.log("BSocketManagerNew", e);
			}

			// The parser also gets this plugin as listener; only a non-null result is forwarded,
			// so a call can deliver nothing.
			JSONObject jsonObj = packetParser.receive(bytes, this);
			if (jsonObj != null) {
				activity.sendJavascript(receiveCallback + "(" + jsonObj + ");");
			}
	
			return;
			
		} else {
			String msg = new String(bytes);
			LogUtil.log("BSocketManagerNew", receiveCallback + "('" + msg.trim() + "')");
			// quote escapes quotes and line breaks so the trimmed text forms a valid JavaScript
			// string literal; the logged form above is not escaped.
			activity.sendJavascript(receiveCallback + "(" + JSONObject.quote(msg.trim()) + ");");
		}
	}

	/**
	 * Reports send progress to the JavaScript progress callback.
	 * 
	 * @param current
	 *            bytes sent so far
	 * @param size
	 *            total bytes to send
	 */
	@Override
	public final void onProgress(int current, int size) {
		if (progressCallback == null || progressCallback.equals("null") || progressCallback.equals("")) {
			return;
		}

		LogUtil.log("BSocketManagerNew", progressCallback + "(" + current + "," + size + ")");
		activity.sendJavascript(progressCallback + "(" + current + "," + size + ")");
	}

}
