package com.wellevel.mxp.module.message;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;

import com.wellevel.mxp.module.util.xml.XmlResource;
import com.wellevel.mxp.module.collection.HashMapList;
import com.wellevel.mxp.module.db.DbManager;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Message module to load message codes,
 * message names and its contents from xml or db config file.
 *
 * <TableEtc
 * summary = "Usage execamples">
 * <TableHead>
 * <TableTitle>Messages_en.xml</TableTitle>
 * <TableRow>
 * <pre>
 * &lt;?xml version="1.0" encoding="utf-8"?&gt;
 * &lt;Root&gt;
 *	&lt;M0000&gt;
 *		&lt;message&gt;Test&lt;/message&gt;
 *	&lt;/M0000&gt;
 *	  .
 *	  .
 *	&lt;M0100&gt;
 *		&lt;Birth&gt;
 *			&lt;message&gt;1988.xx.xx&lt;/message&gt;
 *		&lt;/Birth&gt;
 *	&lt;/M0100&gt;
 * &lt;/Root&gt;
 * </pre>
 *
 * </TableRow>
 * <TableRow>
 * <pre>
 *	MessageManager mm = new MessageManager(this);
 *
 *	mm.setBaseName("Messages");
 *	mm.setSource("test/msg", true);
 *	String locale = mm.getLocale();
 *	mm.setLocale("ko");
 *
 *	Log.d("MESSAGE TEST", "a code=" + mm.getMessage("M0100/Birth") + ", b code=" + mm.getMessage("M0000") );
 *
 *	</pre>
 * </TableRow>
 * </TableHead>
 * </TableEtc>
 */
public final class MessageManager {

	private static final int RESOURCE_TYPE_XML = 1;
	private static final int RESOURCE_TYPE_DB = 2;

	private int resourceType;
	private Context context;
	private String baseName;
	private String locale;
	private String subDir;
	private XmlResource xmlResource;
	private String fileExtension;
	private boolean fromAssets;
	private boolean dirty;
	private DbManager dbManager;

	/**
	 * Default constructor of MessageManager
	 * 
	 * @param context
	 * 		The application context
	 */
	public MessageManager(Activity context) {
		this.resourceType = RESOURCE_TYPE_XML;
		this.baseName = "";
		this.subDir = "";
		this.locale = "";
		this.fileExtension = "";
		this.fromAssets = true;
		this.dirty = false;

		this.context = context;
		this.xmlResource = new XmlResource(this.context);
		this.dbManager = new DbManager(this.context);

		// The locale starts as "", so this stores the device default locale and marks the manager
		// dirty, which makes the first getMessage call load a file.
		setLocale(getLocale());
		updateFileExtension();
	}

	/**
	 * Sets the resource type to load.
	 * 
	 * @param type
	 * 		The type of the resource, 1 (XML) or 2 (DB)
	 */
	public void setResourceType(int type) {
		// Any change of type marks the loaded resource stale, so the next lookup reloads it.
		if (this.resourceType != type) {
			this.dirty = true;
		}

		if (type != RESOURCE_TYPE_XML && type != RESOURCE_TYPE_DB) {
			LogUtil.log("MMessage", "Invalid resource type");
			return;
		}

		this.resourceType = type;

		updateFileExtension();
	}
	
	/**
	 * Sets the (default) base name of the resource to load.
	 * 
	 * @param basename
	 * 		The base name of the resource  
	 */
	public void setBaseName(String basename) {
		if (basename != null && !this.baseName.equals(basename)) {
			this.baseName = basename;
			this.dirty = true;
		}
	}

	/**
	 * Sets the source of the message file to load.
	 * 
	 * @param subDir
	 * 		The directory where source located
	 * @param source	
	 * 		true if it'll be loaded from assets, false otherwise
	 */
	public void setSource(String subDir, boolean source) {
		if (subDir != null && !this.subDir.equals(subDir)) {
			this.subDir = subDir;
			this.dirty = true;
		}

		if (this.fromAssets != source) {
			this.fromAssets = source;
			this.dirty = true;
		}
	}

	/**
	 * Sets the locale to load.
	 * Locale string is combination of {Language Code} and {Country Code}.
	 * E.g. "ko_KR" (Korean + Korea), "en_US" (English + United States)
	 * 
	 * @param locale
	 * 		The locale to load
	 */
	public void setLocale(String locale) {
		if (locale != null && !this.locale.equals(locale)) {
			this.locale = locale;
			this.dirty = true;
		}
	}

	/**
	 * Returns current locale(language)
	 * 
	 * @return The current locale(language)
	 */
	public String getLocale() {
		if (this.locale == null || this.locale.equals("")) {
			return Locale.getDefault().toString();
		} else {
			return this.locale;
		}
	}

	/**
	 * Creates and updates file extension
	 */
	private void updateFileExtension() {
		if (this.resourceType == RESOURCE_TYPE_XML) {

			this.fileExtension = ".xml";

		} else if (this.resourceType == RESOURCE_TYPE_DB) {

			this.fileExtension = ".db";

		}
	}

	/**
	 * Returns the message contents as specified
	 * 
	 * @param message
	 * 		The message name to get its contents
	 * @return The message contents
	 */
	public String getMessage(String message) {
		// The name is built fresh on every call, so setter changes take effect on the next lookup.
		String filename = "";
		if (this.resourceType == RESOURCE_TYPE_XML) {
			// XML files carry the locale in their name, e.g. "Messages_ko_KR"; a DB file is named
			// by the base name alone.
			filename = this.baseName + "_" + this.locale;
		} else  if (this.resourceType == RESOURCE_TYPE_DB) {
			filename = this.baseName;
		}
		// The dirty flag is cleared only after a successful load, so a failed load is retried on
		// the next call and returns null until a file is found.
		if (this.dirty) {
			if (!loadMessageFile(this.subDir, filename)) {
				return null;
			}

			this.dirty = false;
		}

		String ret = null;
		if (this.resourceType == RESOURCE_TYPE_XML) {

			ret = xmlResource.getValue(message);

		} else if (this.resourceType == RESOURCE_TYPE_DB) {

			// DB tables carry the locale in their name, so the table is searched as base name plus
			// locale, e.g. "Messages_ko_KR".
			filename = filename + "_" + this.locale;

			String[] langCountry = filename.split("_");
			// The segment count is the number of names findTable tries: 3 for "Messages_ko_KR".
			int compareNumber = langCountry.length;

			String table = findTable(filename, compareNumber);

			if (table != null) {

				// escape quotes so the code cannot break out of the SQL string literal
				String code = message == null ? null : message.replace("'", "''");
				String sql = "SELECT MESSAGE FROM " + table + " WHERE CODE = '" + code + "';";
				HashMap<String, String> db_hash = (HashMap<String, String>) dbManager.selectMap(sql, null);

				// If several entries come back, the last one iterated is returned.
				for (String key : db_hash.keySet()) {
					ret = db_hash.get(key);
				}

			} else {
				LogUtil.log("MMessage", "getMessage(): No table in db file");
			}

		}

		return ret;
	}

	/**
	 * Looks for the message table in the loaded db, dropping the last
	 * "_" part of the name after each miss
	 * 
	 * @param filename
	 * 		The base name of the message table
	 * @param compareNumber
	 * 		The number of names to try
	 * @return The found table name, or null
	 */
	private String findTable(String filename, int compareNumber) {

		// Table names are read from sqlite_master of the database opened by loadMessageFile.
		HashMapList db_hash = dbManager.select("SELECT tbl_name FROM sqlite_master WHERE type='table';", null);
		ArrayList<Object> tempList = db_hash.get("tbl_name");
		int compareStart = compareNumber;
		int start = compareStart-compareNumber;
		// Tries the full name first, then drops the last "_" segment after each miss. For example,
		// "Messages_ko_KR" is tried, then "Messages_ko", then "Messages". The count stops the loop
		// before lastIndexOf would find no "_" left.
		while(start < compareStart) {

			for(int i=0; i<tempList.size(); i++) {
				String tempTable = tempList.get(i).toString();
				if(filename.equals(tempTable)) {
					return filename;
				}
			}

			if(start == compareStart-1) {
				break;
			}

			filename = filename.substring(0,filename.lastIndexOf('_'));
			start++;
		}//while

		return null;
	}

	/**
	 * Loads the message file 
	 * 
	 * @param subDir
	 * 		The directory where the message file exists
	 * @param filename
	 * 		The base name of message file to load
	 * @return The result of the operation
	 */
	private boolean loadMessageFile(String subDir,String filename) {
		boolean ret = false;

		// One candidate name is tried per "_" segment, from most to least specific, as in
		// findTable.
		String[] langCountry = filename.split("_");
		int compareNumber = langCountry.length;
		String queryPath;
		if (this.fromAssets) {
			queryPath = "";
			if (subDir != null) {
				queryPath += subDir;
			}
			try {
				AssetManager assets = context.getResources().getAssets();
				String[] list = assets.list(queryPath);
				int compareStart = compareNumber;
				int start = compareStart-compareNumber;

				while(start < compareStart) {

					for (String file: list) {
						if ((filename.concat(this.fileExtension)).equals(file)) {
							ret = true;
							break;
						}
					}

					if(ret || start == compareStart-1) {
						break;
					}

					// The name is shortened in place, so after a match the name that was found is
					// the one loaded below.
					filename = filename.substring(0,filename.lastIndexOf('_'));
					start++;
				}//while
			} catch (IOException e) {
				MXPReportHandler.getInstance().reportException(e);
				LogUtil.log("MMessage", "GetMessage():Invalid message file");
				LogUtil.log("MMessage", e);
			}

		} else {

			queryPath = "";
			String dbPath = "";

			int compareStart = compareNumber;
			int start = compareStart-compareNumber;
			String tempFilename = filename;
			while(start < compareStart) {

				// The database directory is fixed under the app's private data directory, joined
				// with subDir.
				dbPath = "/data/data/" + context.getPackageName() + "/databases/";
				dbPath += subDir;

				File dbFile = new File(dbPath + "/" + tempFilename + this.fileExtension);
				if (dbFile.exists()) {
					ret=true;
					// Only a match updates the name and path that are used below.
					filename = tempFilename;
					queryPath = dbPath;
					break;
				}else{
					ret=false;
				}

				if(start == compareStart-1) {
					break;
				}

				// The cut index comes from the already shortened name. That name is a prefix of
				// the full name, so each pass removes one more segment.
				tempFilename = filename.substring(0,tempFilename.lastIndexOf('_'));
				start++;
			}//while
		}

		if (ret) {
			if (this.resourceType == RESOURCE_TYPE_XML) {

				xmlResource.load(queryPath, filename + this.fileExtension, this.fromAssets);

			} else if (this.resourceType == RESOURCE_TYPE_DB) {
				if (this.fromAssets) {
					AssetManager assets = context.getResources().getAssets();
					InputStream src = null;
					FileOutputStream dest = null;
					BufferedInputStream bis = null;
					BufferedOutputStream bos = null;
					String dbName;
					// With no subDir, the asset sits at the assets root, so no "/" prefix is
					// added.
					if (queryPath != null && !queryPath.equals("")) {
						dbName = queryPath + "/" + filename;
					} else {
						dbName = filename;
					}
					String dbDir = "/data/data/" + context.getPackageName() + "/databases/";

					try {
						File dir = new File(dbDir + queryPath);

						if (!(dir.isDirectory())) {
							// The directory must exist before FileOutputStream can create the
							// copy.
							dir.mkdirs();
						}

						src = assets.open(dbName + this.fileExtension);

						bis = new BufferedInputStream(src);
						dbName = dbDir + dbName + this.fileExtension;

						File path = new File(dbName);
						// Any older copy is replaced, so the database always matches the asset
						// bundled with the app.
						if (path.exists()) {
							path.delete();
							path.createNewFile();
						}

						dest = new FileOutputStream(path);
						bos = new BufferedOutputStream(dest);

						// The copy is made in 1024-byte chunks; the last read may be shorter, so
						// only len bytes are written.
						byte[] buf = new byte[1024];
						int len = 0;
						while ((len = bis.read(buf, 0, 1024)) != (-1)) {
							bos.write(buf, 0, len);
						}

						bos.flush();
					} catch (IOException e) {
						MXPReportHandler.getInstance().reportException(e);
						LogUtil.log("MMessage", e);
					}finally {
						try {
							if (dest != null)
								dest.close();
							if (bos != null)
								bos.close();
							if (src != null)
								src.close();
							if (bis != null)
								bis.close();
						} catch (Exception e) {
							MXPReportHandler.getInstance().reportException(e);
							LogUtil.log("MMessage", e);
						}
					}
				}
				// The database is opened under its path in the databases folder: subDir, then the
				// name that was matched, including the extension.
				dbManager.openDatabase((subDir == null || subDir.equals("") ? "" : subDir + "/") + filename + this.fileExtension, this.fromAssets);
			}

			LogUtil.log("MMessage", "loading message file.."+ filename + this.fileExtension);
		} else
			LogUtil.log("MMessage", "GetMessage(): No message file");

		return ret;
	}

	/**
	 * Returns the message contents as specified with datas
	 * 
	 * @param message
	 * 		The name to get its contents
	 * @param params
	 * 		The data to replace '@'
	 * @return The message contents
	 */
	public String getMessageWithParams(String message, String ... params) {
		String rawMessage = this.getMessage(message);
		// For a null message, the matcher throws, the error is caught, and the count is 0. A call
		// with no params then reaches the null check below.
		int count = countParams(rawMessage);
		if (params.length != count) {
			LogUtil.log("MMessage", "getMessageWithParams(): invalid message parameter(s)");
			return null;
		}
		if (rawMessage == null) {
			return null;
		}

		StringBuffer sb = new StringBuffer("");

		// Worked example: "Hi @, age @" with params ("Kim", "30") splits into "Hi ", ", age " and "",
		// which gives "Hi Kim, age 30". split keeps trailing empty pieces, so each final "@" still
		// receives its param.
		String pieces[] = rawMessage.split("@", -1);
		int i=0;
		for(String piece : pieces)
		{
			if (i<params.length) {
				sb.append(piece).append(params[i]);
			} else {
				sb.append(piece);
			}
			i++;
		}
		return sb.toString();
	}

	/**
	 * Counts parameter field(e.g. @@)
	 * 
	 * @param message
	 * 		The message to get number of parameter fields
	 * @return The number of parameter fields
	 */
	private static int countParams(String message) {
		int num = 0;
		int off = 0;
		try {
			// Each "@" counts as one field; "@@" counts as two.
			Pattern p = Pattern.compile("@");
			Matcher m = p.matcher (message);

			while (m.find(off)) {
				off = m.end();
				num ++;
			}
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log("MMessage", "Invalid parameter");
		}

		return num;
	}

	/**
	 * Returns every code and message for the current base name and locale. The file is reloaded on
	 * every call, and the dirty flag is left unchanged.
	 */
	public Map<String, String> getAllMessages() {
		Map<String, String> retMap = new HashMap<String, String> ();

		if (this.resourceType == RESOURCE_TYPE_XML) {
			String filename = this.baseName + "_" + this.locale;
			if (loadMessageFile(this.subDir,filename)) {
				// Only element children of the root become entries; whitespace text nodes are
				// skipped.
				String xmlCodePrefix = xmlResource.getRootName();
				List<Node> nodes = new ArrayList<Node>();
				NodeList childNodes = xmlResource.getNode(xmlCodePrefix).getChildNodes();
				for (int i = 0; i < childNodes.getLength(); i++) {
					if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
						nodes.add(childNodes.item(i));
					}
				}
				for (Node node : nodes) {
					String key = node.getNodeName();
					// The value is read by path, so only messages placed directly under a code are
					// found. Nested entries such as "M0100/Birth" give whatever getValue returns
					// for the parent.
					String value = xmlResource.getValue(xmlCodePrefix + "/" + key);
					retMap.put(key, value);
				}
			}
		} else if (this.resourceType == RESOURCE_TYPE_DB) {
			String filename = this.baseName;
			if (loadMessageFile(this.subDir,filename)) {
				// Tables are searched as base name plus locale, with the same fallback as
				// getMessage.
				String locale = this.baseName + "_" + this.locale;
				String[] langCountry = locale.split("_");
				int compareNumber = langCountry.length;
				String table = findTable(locale, compareNumber);
				String sql = "SELECT CODE, MESSAGE FROM " + table;
				HashMapList result = dbManager.select(sql, null);
				ArrayList<Object> codes = result.get("CODE");
				ArrayList<Object> messages = result.get("MESSAGE");
				// CODE and MESSAGE are parallel columns, so the same index pairs each code with
				// its message.
				for (int i=0;i<codes.size();i++) {
					retMap.put(codes.get(i).toString(), messages.get(i).toString());
				}
			}
		}

		return retMap;
	}
}
