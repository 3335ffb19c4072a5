/*
 * Handles Cordova calls from the page for logging: five actions write the first argument at a
 * level through the MxpLogger singleton, and the rest remove or read a log file, list entries from
 * both log folders, start and end a transaction log, or set levels. File names are looked up in
 * the file-log folder, then in the transaction-log folder, and isInLogFolder must accept the
 * resulting path before MxpLogger touches it. endLog only succeeds after startLog.
 */
package com.solvador.log.bridge;

import com.solvador.command.MxpBaseProperties;
import com.solvador.log.MxpLogger;
import com.solvador.report.MXPReportHandler;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class BLogger extends CordovaPlugin implements com.solvador.api.MXPCordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray jsonData, CallbackContext callbackContext)
			throws JSONException {
		
		// Empty by default; org.json's isNull is also true for a missing index, so calls sent with
		// no arguments skip the read.
		String message = "";
		try {
			if (!jsonData.isNull(0)) {
				message = jsonData.getString(0);
			}
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportException(e);
			e.printStackTrace();
		}

		if (action.equals("logDebug")) {
			MxpLogger.getInstance().debug(message);
		} else if (action.equals("logINFO")) {
			MxpLogger.getInstance().info(message);
		} else if (action.equals("logFatal")) {
			MxpLogger.getInstance().fatal(message);
		} else if (action.equals("logWarn")) {
			MxpLogger.getInstance().warn(message);
		} else if (action.equals("logError")) {
			MxpLogger.getInstance().error(message);
		} else if (action.equals("removeLogFile")) {
			// The name is tried under the file-log folder first; if nothing exists there, the
			// transaction-log path is taken as is and MxpLogger's removal decides the outcome.
			String filePath = cordova.getActivity().getApplicationContext()
					.getExternalFilesDir(MxpBaseProperties.LogFileSavePath).getAbsolutePath() + File.separator;
			try {
				filePath += jsonData.getString(0);
				File f = new File(filePath);
				if (!f.exists()) {
					filePath = cordova.getActivity().getApplicationContext()
							.getExternalFilesDir(MxpBaseProperties.LogTransactionSavePath).getAbsolutePath() + File.separator + jsonData.getString(0);
				}
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportException(e);
				e.printStackTrace();
			}
			// Containment is checked first so removeLogFile only sees paths inside a log folder;
			// either failure gives the same error.
			if (isInLogFolder(filePath) && MxpLogger.getInstance().removeLogFile(filePath)) {
				callbackContext.success("removeLogFile");
			} else {
				callbackContext.error("File is not found");
			}
		} else if (action.equals("readEntries")) {

			String logFilePath = cordova.getActivity().getApplicationContext()
					.getExternalFilesDir(MxpBaseProperties.LogFileSavePath).getAbsolutePath();
			String transactionLogFilePath = cordova.getActivity().getApplicationContext()
					.getExternalFilesDir(MxpBaseProperties.LogTransactionSavePath).getAbsolutePath();

			JSONArray logEntries = MxpLogger.getInstance().getLogFileList(logFilePath);
			JSONArray transactionLogEntries = MxpLogger.getInstance().getLogFileList(transactionLogFilePath);
			if (logEntries != null) {
				try {
					// When both settings name one folder the two listings are identical, so only
					// one is sent.
					if(!MxpBaseProperties.LogFileSavePath.equals(MxpBaseProperties.LogTransactionSavePath))
						callbackContext.success(this.concatArray(logEntries, transactionLogEntries));
					else
						callbackContext.success(logEntries);
				} catch (JSONException e) {
					MXPReportHandler.getInstance().reportException(e);
					e.printStackTrace();
				}
			}else {
				// A null file-log listing fails the call even if transaction entries exist.
				callbackContext.error("Entries are not found");
			}
		} else if (action.equals("readLogFile")) {
			String filePath = cordova.getActivity().getApplicationContext()
					.getExternalFilesDir(MxpBaseProperties.LogFileSavePath).getAbsolutePath() + File.separator;
			try {
				filePath += jsonData.getString(0);
				File f = new File(filePath);
				if (!f.exists()) {
					filePath = cordova.getActivity().getApplicationContext()
							.getExternalFilesDir(MxpBaseProperties.LogTransactionSavePath).getAbsolutePath() + File.separator + jsonData.getString(0);
				}
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportException(e);
				e.printStackTrace();
			}
			// A path outside the log folders is treated like an unreadable file.
			String logData = isInLogFolder(filePath) ? MxpLogger.getInstance().readLogFile(filePath) : null;
			if (logData != null) {
				callbackContext.success(logData);
			} else {
				callbackContext.error("File is not found");
			}
		} else if (action.equals("startLog")) {
			if (MxpLogger.getInstance().startTransactionLog()) {
				callbackContext.success("Start save transaction log message");
			} else {
				callbackContext.error("Did not call startLog");
			}
		} else if (action.equals("endLog")) {
			// An empty id means no transaction log was running.
			final String sQueueId = MxpLogger.getInstance().endTransactionLog();
			if (0 == sQueueId.length()) {
				callbackContext.error("Did not call startLog");
			} else {
				callbackContext.success(sQueueId);
			}
		} else if (action.equals("setLevel")) {
			try {
				// Only enabled sinks get the new level; a disabled one keeps its old level.
				int nLevel = jsonData.getInt(0);
				if(MxpBaseProperties.ConsoleLogUse)
					MxpBaseProperties.setConsoleLogLevel(nLevel);
				if(MxpBaseProperties.FileLogUse)
					MxpBaseProperties.setFileLogLevel(nLevel);
				if(MxpBaseProperties.TransactionLogUse)
					MxpBaseProperties.setTransactionLogLevel(nLevel);
				
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportException(e);
				e.printStackTrace();
			}
		}

		// Every action, even an unknown one, counts as handled, so an unknown action gets no
		// callback.
		return true;
	}
	
	private boolean isInLogFolder(String filePath) {
		try {
			// Canonical paths resolve '..' and symbolic links before comparing. The appended
			// separator makes '/ext/logs2/a.log' fail against base '/ext/logs' while
			// '/ext/logs/a.log' passes.
			String target = new File(filePath).getCanonicalPath();
			String[] folders = { MxpBaseProperties.LogFileSavePath, MxpBaseProperties.LogTransactionSavePath };
			for (String folder : folders) {
				String base = cordova.getActivity().getApplicationContext()
						.getExternalFilesDir(folder).getCanonicalPath();
				if (target.equals(base) || target.startsWith(base + File.separator)) {
					return true;
				}
			}
		} catch (IOException e) {
			// An unresolvable path counts as outside.
			MXPReportHandler.getInstance().reportException(e);
		}
		return false;
	}

	/**
	 * File-log entries come first, followed by transaction-log entries, if that folder could be listed.
	 */
	private JSONArray concatArray(JSONArray logEntries, JSONArray transactionLogEntries) throws JSONException{
		JSONArray result = new JSONArray();
		for(int i = 0; i < logEntries.length(); i++)
			result.put(logEntries.get(i));
		for(int i = 0; transactionLogEntries != null && i < transactionLogEntries.length(); i++)
			result.put(transactionLogEntries.get(i));
		return result;
	}
}
