/*
 * Checks a remote endpoint for a newer app build and downloads it, reporting each outcome to the
 * G3WLANService. checkUpdate and downloadApk each start a background thread. The check fills the
 * version fields that the download later reads (fileName, updateUrl), so a download relies on an
 * earlier successful check. cancel sets a flag that both workers poll; a worker that sees it skips
 * its service callback and resets the flag to false. The service reads the parsed values through
 * the getters after handleUpdate.
 */
package com.zentezo.g3wlan.client.smart.net;

import android.os.Environment;
import android.util.Log;

import com.zentezo.g3wlan.client.smart.G3WLANService;
import com.zentezo.g3wlan.client.smart.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UpdateHelper {
	private String TAG = "UpdateHelper";

	public static final String UPDATE_API = "http://portal.service.example:8080/interface/query_wlan_update_info.php";
	// 外部存储根目录（设备上即 /sdcard）
	public static final String UPDATE_DIR = Environment.getExternalStorageDirectory() + "/.g3wlan/update";

	/**
	 * Used both as the read chunk size and as the output buffer size in downloadFile.
	 */
	private final int BUFFER_SIZE = 1024;

	// URL parameter names
	private final String APP_NAME = "app_name";
	private final String PLATFORM = "platform";
	private final String PROVINCE = "province";
	private final String VERSION = "version";
	private final String HISTORY_FLAG = "history_flag";
	private final String OS_VERSION = "os_version";
	private final String TERMINAL_MODEL = "terminal_model";

	// URL parameter values
	public static final String VALUE_APP_NAME = "g3wlan";
	public static final String VALUE_PLATFORM = "android_gd_smart";
	public static final String VALUE_PLATFORM_OPHONE = "ophone_gd_smart";
	public static final String VALUE_HISTORY_FLAG = "0";

	private final String ELEMENT_ROOT = "g3quay";

	private final String ELEMENT_ROW = "row";

	private final String ELEMENT_VERSION_ID = "version_id";
	private final String ELEMENT_VERSION = "version";
	private final String ELEMENT_VERSION_INFO = "version_info";
	private final String ELEMENT_VERSION_URL = "version_url";
	private final String ELEMENT_MAX_ID = "max_id";
	private final String ELEMENT_IS_ENFORCE = "is_enforce";
	private final String ELEMENT_FILE_NAME = "file_name";
	private final String ELEMENT_FILE_SIZE = "file_size";

	/**
	 * Read once in the constructor and sent as the version query parameter on every check.
	 */
	private String currentVersion;
	private String version;
	private String versionId;
	private String updateInfo;
	private String versionInfo;
	private String updateUrl;
	private String isEnforce;
	private String fileName;
	private String maxId;
	private String md5;
	private String fileSize;

	/**
	 * Set by cancel and cleared by checkUpdate and by whichever worker consumes it; while true,
	 * the next completion skips its callback.
	 */
	private volatile Boolean isCancelled = false;

	private G3WLANService mService;

	public UpdateHelper(final G3WLANService service) {
		mService = service;
		currentVersion = Utils.getVersion(mService);
	}

	/**
	 * 检查升级信息
	 **/
	public void checkUpdate() {
		// 检查升级应该在线程里异步执行
		isCancelled = false;
		Thread checkUpdateThread = new Thread() {
			public void run() {
				doCheckUpdate();
			}
		};
		checkUpdateThread.start();
	}

	/**
	 * 下载升级程序
	 **/
	public void downloadApk() {
		// 下载升级程序应该在线程里异步执行
		Thread downloadApkThread = new Thread() {
			public void run() {
				doDownloadApk();
			}
		};
		downloadApkThread.start();
	}

	/**
	 * 取消操作
	 **/
	public void cancel() {
		synchronized (isCancelled) {
			isCancelled = true;
		}
	}

	/**
	 * Builds the query string and tries the POST up to three times. It parses the reply and then
	 * calls exactly one of handleUpdate, handleNoUpdate or handleNetworkUnavailable, unless cancel
	 * was called meanwhile.
	 */
	private void doCheckUpdate() {
		String platform = VALUE_PLATFORM;
		String osPlatform = Utils.getOsPlatform();

		// Only the exact string "ophone" switches the platform value; anything else keeps
		// VALUE_PLATFORM.
		if (osPlatform.equals("ophone")) {
			platform = VALUE_PLATFORM_OPHONE;
		}

		// Parameters are joined in this fixed order and values are appended unescaped, for example
		// app_name=g3wlan&platform=android_gd_smart&version=... ending with terminal_model.
		StringBuffer requestData = new StringBuffer();
		requestData.append(APP_NAME).append("=").append(VALUE_APP_NAME);
		requestData.append("&").append(PLATFORM).append("=").append(platform);
		requestData.append("&").append(VERSION).append("=")
				.append(currentVersion);
		// The province value is already percent-encoded and is appended verbatim.
		requestData.append("&").append(PROVINCE).append("=")
				.append("%B9%E3%B6%AB");
		requestData.append("&").append(HISTORY_FLAG).append("=")
				.append(VALUE_HISTORY_FLAG);

		requestData.append("&").append(OS_VERSION).append("=")
				.append(Utils.getApiVersion());
		requestData.append("&").append(TERMINAL_MODEL).append("=")
				.append(Utils.getModel());
		InputStream is = null;
		// A null stream means a caught exception or a non-200 status in sendHttpPost; each counts
		// as a failed attempt.
		for (int i = 0; i < 3; i++) {
			is = sendHttpPost(UPDATE_API + "?" + requestData.toString());

			if (is != null) {
				break;
			}
		}

		if (is != null) {
			// True only when version, versionId, updateUrl, maxId and fileName were all found;
			// otherwise the no-update branch runs even if the reply arrived.
			if (parseUpdateResponse(is)) {
				Log.i(TAG, "New version is available: " + version
						+ ", update at " + Utils.formatTime(maxId));
				synchronized (isCancelled) {
					if (isCancelled) {
						Log.i(TAG, "doCheckUpdate is cancelled.");
						isCancelled = false;
						return;
					}
				}

				mService.handleUpdate();
			} else {
				Log.i(TAG, "No update.");
				if (!isCancelled) {
					mService.handleNoUpdate();
				} else {
					Log.i(TAG, "but is cancelled.");
					isCancelled = false;
				}
			}
		} else {
			Utils.writeLog("doCheckUpdate  Network unavailable.  InputStream is null");
			Log.i(TAG, "Network unavailable.");
			if (!isCancelled) {
				mService.handleNetworkUnavailable();
			} else {
				Log.i(TAG, "but is cancelled.");
				isCancelled = false;
			}
		}
	}

	/**
	 * Sends a POST with no body, since all parameters travel in the URL, using a new
	 * DefaultHttpClient with NetConstant timeouts. Returns the unread entity stream only for
	 * status 200; any other status or caught exception yields null.
	 */
	private InputStream sendHttpPost(String url) {
		InputStream responseStream = null;
		try {
			Log.i(TAG, "send post request: " + url);
			Utils.writeLog("UpdateHelper send post request: " + url);
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, NetConstant.CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, NetConstant.READ_TIMEOUT);

			HttpClient httpClient = new DefaultHttpClient(httpParams);
			// A URL containing a character that is illegal in a URI, such as a space, throws
			// URISyntaxException here, and the method returns null.
			URI uri = new URI(url);
			HttpPost methodPost = new HttpPost(uri);
			HttpResponse response = httpClient.execute(methodPost);
			int statusCode = response.getStatusLine().getStatusCode();
			Log.i(TAG, "statusCode: " + statusCode);
			Utils.writeLog("UpdateHelper statusCode: " + statusCode);
			if (HttpStatus.SC_OK == statusCode) {
				responseStream = response.getEntity().getContent();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Utils.writeLog(TAG + " sendHttpPost   :" + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Utils.writeLog(TAG + " sendHttpPost   :" + e.getMessage());
		} catch (URISyntaxException e) {
			e.printStackTrace();
			Utils.writeLog(TAG + " sendHttpPost   :" + e.getMessage());
		}
		return responseStream;
	}

	private boolean parseUpdateResponseWithDom(InputStream inputStream) {
		try {
			StringBuilder checkUpdateRes = new StringBuilder();
			BufferedReader ioReader = new BufferedReader(
					new InputStreamReader(inputStream, "GBK"));
			String line = null;
			while ((line = ioReader.readLine()) != null) {
				checkUpdateRes.append(line).append("\n");
			}

			Log.i(TAG, " checkUpdate res:" + checkUpdateRes.toString());

			Utils.writeLog(TAG + " checkUpdate res:"
					+ checkUpdateRes.toString());

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			ByteArrayInputStream bais = new ByteArrayInputStream(
					checkUpdateRes.toString().getBytes("UTF-8"));
			Document doc = builder.parse(bais);
			Element root = doc.getDocumentElement();
			if (ELEMENT_ROOT.equals(root.getNodeName())) {
				// get single row data
				NodeList rows = root.getElementsByTagName(ELEMENT_ROW);
				if (rows != null && rows.getLength() > 0) {
					NodeList children = rows.item(0).getChildNodes();
					for (int i = 0; i < children.getLength(); i++) {
						Node child = children.item(i);
						// only get ELEMENT node
						if (Node.ELEMENT_NODE != child.getNodeType()) {
							continue;
						}
						String nodeName = child.getNodeName();
						Node firstChild = child.getFirstChild();
						if (firstChild == null) {
							continue;
						}
						String nodeValue = firstChild.getNodeValue();
						if (nodeValue == null || nodeValue.length() <= 0) {
							continue;
						}
						if (ELEMENT_VERSION.equals(nodeName)) {
							version = nodeValue;
						} else if (ELEMENT_VERSION_ID.equals(nodeName)) {
							versionId = nodeValue;
						} else if (ELEMENT_VERSION_INFO.equals(nodeName)) {
							versionInfo = nodeValue;
						} else if (ELEMENT_VERSION_URL.equals(nodeName)) {
							updateUrl = nodeValue;
						} else if (ELEMENT_MAX_ID.equals(nodeName)) {
							maxId = nodeValue;
						} else if (ELEMENT_IS_ENFORCE.equals(nodeName)) {
							isEnforce = nodeValue;
						} else if (ELEMENT_FILE_NAME.equals(nodeName)) {
							fileName = nodeValue;
						}
					}
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			Utils.writeLog(TAG + " parseUpdateResponse  :" + e.getMessage());
			return false;
		} catch (SAXException e) {
			e.printStackTrace();
			Utils.writeLog(TAG + " parseUpdateResponse  :" + e.getMessage());
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			Utils.writeLog(TAG + " parseUpdateResponse  :" + e.getMessage());
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			Utils.writeLog(TAG + " parseUpdateResponse  :" + e.getMessage());
			return false;
		}

		return (version != null && versionId != null && updateUrl != null && maxId != null);

	}

	/**
	 * Reads the whole stream as GBK text, SAX-parses it with UpdateInfoHandler and copies the
	 * first entry into the fields. Returns true only when version, versionId, updateUrl, maxId and
	 * fileName are all non-null. A parser, SAX or IO failure returns false.
	 */
	private boolean parseUpdateResponse(InputStream inputStream) {

		// Clearing every field first keeps values from a previous check from surviving a reply
		// that lacks them, so a failed parse leaves them null.
		version = versionId = updateUrl = maxId = fileName = isEnforce = versionInfo = md5 = fileSize = null;
		SAXParserFactory saxfac = SAXParserFactory.newInstance();
		saxfac.setValidating(false);
		saxfac.setNamespaceAware(true);
		try {
			String response = Utils.generateString(inputStream, "GBK");
			Log.i(TAG, "response=" + response);
			Utils.writeLog("checkUpdate response= " + response);
			ByteArrayInputStream bais = new ByteArrayInputStream(response.getBytes());
			SAXParser sax = saxfac.newSAXParser();
			UpdateInfoHandler handler = new UpdateInfoHandler();
			sax.parse(bais, handler);
			// With a count of zero, nothing is copied and the required fields stay null, so the
			// method returns false.
			if (handler.getUpdateCount() != 0) {
				List<UpdateInfoResponse> infos = handler.getUpdateInfo();
				if (infos != null) {
					UpdateInfoResponse info = infos.get(0);
					version = info.getVersion();
					versionId = info.getVersionId();
					updateUrl = info.getFileUrl();
					maxId = info.getUpdateTime();
					fileName = info.getFileName();
					isEnforce = info.getIsEnforce();
					versionInfo = info.getVersionInfo();
					md5 = info.getMd5();
					fileSize = info.getFileSize();
					System.out.println(version);
					System.out.println(versionId);
					System.out.println(updateUrl);
					System.out.println(maxId);
					System.out.println(fileName);
					System.out.println(isEnforce);
					System.out.println(versionInfo);
					System.out.println(md5);
					System.out.println(fileSize);
				}
			}

			return (version != null && versionId != null && updateUrl != null && maxId != null && fileName != null);
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (SAXException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		return false;

	}

	/**
	 * Resets preferences, then empties or creates UPDATE_DIR. It downloads updateUrl to
	 * UPDATE_DIR/fileName and reports handleApkAvailable(fullName, true), handleApkUnavailable or
	 * handleSDCardUnavailable. It depends on fileName and updateUrl from the last successful
	 * check.
	 */
	private void doDownloadApk() {
		mService.resetPreference();

		// delete the older version
		File destDir = new File(UPDATE_DIR);
		// Failed deletes are ignored; a subdirectory that is not empty survives, because
		// File.delete removes only empty directories.
		if (destDir.exists()) {
			File[] files = destDir.listFiles();
			for (File file : files) {
				file.delete();
			}
		} else {
			// mkdirs returning false is treated as storage being unavailable, and nothing is
			// downloaded.
			if (!destDir.mkdirs()) {
				Log.i(TAG, "sdcard unavaiable.");
				mService.handleSDCardUnavailable();
				return;
			}
		}

		// Refuses a fileName that resolves outside destDir. For example, "../x.apk" canonicalizes
		// to the parent of update, fails the prefix test and is reported as unavailable.
		if (!isInsideDir(destDir, new File(destDir, fileName))) {
			Log.i(TAG, "download file failed.");
			mService.handleApkUnavailable();
			return;
		}

		// Built from the same directory and name that passed the check above, so the written path
		// is the one that was verified.
		String fullName = UPDATE_DIR + "/" + fileName;
		Log.i(TAG, fullName);

		if (downloadFile(updateUrl, fullName)) {
			Log.i(TAG, "download completed.");
			// Cancellation is checked only after a complete download; a cancel during the copy
			// makes downloadFile return false and the else branch consumes the flag.
			synchronized (isCancelled) {
				if (isCancelled) {
					Log.i(TAG, "doDownloadApk is cancelled.");
					isCancelled = false;
					return;
				}
			}

			mService.handleApkAvailable(fullName, true);
		} else {
			Log.i(TAG, "download file failed.");
			if (!isCancelled) {
				mService.handleApkUnavailable();
			} else {
				Log.i(TAG, "but is cancelled.");
				isCancelled = false;
			}
		}
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. The trailing
	 * separator stops a sibling such as ".../update2/a.apk" from matching the base ".../update/".
	 * An IOException counts as outside.
	 */
	private boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Opens an HttpURLConnection with a 60-second connect and 600-second read timeout. It copies
	 * the body in BUFFER_SIZE chunks and checks the cancel flag before each write. Returns true at
	 * end of stream; cancellation or an IOException returns false and leaves a partial file on
	 * disk.
	 */
	private boolean downloadFile(String fileUrl, String fileName) {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;

		try {
			Log.i(TAG, "fileUrl" + fileUrl);
			URL url = new URL(fileUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(600000);
			bis = new BufferedInputStream(conn.getInputStream());
			OutputStream out = new FileOutputStream(fileName);
			bos = new BufferedOutputStream(out, BUFFER_SIZE);
			byte[] buffer = new byte[BUFFER_SIZE];
			int count = -1;
			// read returns -1 only at end of stream, so a zero-length read just loops again.
			while ((count = bis.read(buffer, 0, BUFFER_SIZE)) >= 0) {
				synchronized (isCancelled) {
					if (isCancelled) {
						Log.i(TAG, "downloadFile is cancelled.");
						return false;
					}
				}
				bos.write(buffer, 0, count);
			}

			return true;
		} catch (IOException e) {
			e.printStackTrace();
			Utils.writeLog(TAG + " downloadFile  :" + e.getMessage());
			return false;
		} finally {
			// Closing bos first flushes the bytes still buffered into the file before the input
			// side is closed.
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public String getVersionId() {
		return versionId;
	}

	public String getVersion() {
		return version;
	}

	public String getUpdateInfo() {
		return updateInfo;
	}

	/**
	 * Holds the update time from UpdateInfoResponse.getUpdateTime, which doCheckUpdate formats
	 * with Utils.formatTime when logging.
	 */
	public String getMaxId() {
		return maxId;
	}

	public String getIsEnforce() {
		return isEnforce;
	}

	public String getVersionInfo() {
		return versionInfo;
	}

	public String getMd5() {
		return md5;
	}

	public String getFileSize() {
		return fileSize;
	}
}
