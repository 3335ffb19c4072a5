/*
 * Loads the asset "mxp.mtd" once and keeps its text in a process-wide singleton. The first
 * getInstance call builds the instance, whose constructor reads the asset's bytes and decodes them
 * into a String. getEngineJavaScript then returns that cached text, or null if reading failed, in
 * which case the exception was reported and logged.
 */
package com.solvador.util;

import android.content.Context;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 개별 엔진에서 사용할 String 값을 미리 가져와서 변수에 담아두는 데이터 클래스
 */
public class MxpJavascript {

	private final String PROJECT_NAME = "MxpJavascript";

	private Context context;

	private String engineJavaScript;

	private static MxpJavascript instance;

	/**
	 * Only the first caller's context is kept and later ones are ignored; synchronized keeps two
	 * threads from both building the instance.
	 */
	public static synchronized MxpJavascript getInstance(Context context) {
		if(instance == null) {
			instance = new MxpJavascript(context);
		}
		return instance;
	}

	private MxpJavascript(Context context) {
		this.context = context;
		readMxpEngined();
	}

	private void readMxpEngined() {
		try {
			byte[] engineAssets = readFromFileByByte("mxp.mtd");
			// Decodes with the platform default charset.
			engineJavaScript = new String(engineAssets);
		} catch(Exception e) {
			MXPReportHandler.getInstance().reportException(e);
			e.printStackTrace();
			LogUtil.log(PROJECT_NAME, e);
		}
	}

	private byte[] readFromFileByByte(String fileName) throws IOException {
		InputStream is = null;
		try {
			is = context.getAssets().open(fileName);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] data = new byte[is.available()];
			// Copies chunk by chunk until read returns -1 at end of stream, or 0.
			int nRead = is.read(data);
			while (nRead > 0) {
				buffer.write(data, 0, nRead);
				nRead = is.read(data);
			}
			try {
				buffer.close();
			} catch (Exception e) {
				MXPReportHandler.getInstance().reportException(e);
				e.printStackTrace();
			}
			return buffer.toByteArray();
		} finally {
			if(is != null) {
				try {
					is.close();
				}
				catch (IOException e) {
				}
			}
		}
	}

	public String getEngineJavaScript() {
		return engineJavaScript;
	}

}
