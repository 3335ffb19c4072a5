/*
 * Writes each profile log message to the log file as one line, when its level reaches the
 * configured file level.
 */
package com.solvador.log.profile;

import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogFileHandler;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.IOException;

public class ProfileLogFileHandler extends LogFileHandler {

	@Override
	public boolean onLogMessageWrite(String log, String level) {
		// With a file level of 3, a message whose level maps to 2 is dropped.
		if (MxpBaseProperties.FileLogLevel > LogUtil.getLogLevel(level))
			return true;

		try {
			lwrite(log + "\n");
		} catch (IOException e) {
			MXPReportHandler.getInstance().reportException(e);
			e.printStackTrace();
		}
		return true;
	}
}
