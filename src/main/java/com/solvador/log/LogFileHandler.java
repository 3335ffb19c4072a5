package com.solvador.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Listener of the "log" event: MxpLogger gives each subclass a file and hands it every formatted
 * line with its category; the subclass decides whether to keep it and writes it with lwrite.
 * Subclasses need a public no-argument constructor, since MxpLogger creates them by reflection.
 */
public abstract class LogFileHandler {

	private File file;

	/**
	 * @param log   the formatted line "&lt;time&gt; &lt;LEVEL&gt; message", without a line end
	 * @param level the category name ("debug", "info", "warn", "error", "fatal", "profile"), as
	 *              understood by LogUtil.getLogLevel
	 * @return true to let the next handler have the line
	 */
	public abstract boolean onLogMessageWrite(String log, String level);

	/**
	 * Points the handler at its file; the parent folders are made when missing.
	 */
	void open(File file) {
		// A path without a parent folder skips mkdirs. A failed mkdirs surfaces only at the first
		// write.
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		this.file = file;
	}

	/**
	 * Detaches the file; later writes fail.
	 */
	void close() {
		this.file = null;
	}

	File getFile() {
		return file;
	}

	/**
	 * Appends the text as UTF-8. The file is opened for each write, so a file removed in between
	 * is made again, and no handle stays open.
	 */
	protected synchronized void lwrite(String text) throws IOException {
		// Read once, so a close() during the write cannot change the target halfway through.
		File target = this.file;
		if (target == null) {
			throw new IOException("log file is not open");
		}
		// true opens in append mode. A missing file is created, but its folders are not; open made
		// them.
		OutputStream out = new FileOutputStream(target, true);
		try {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}
}
