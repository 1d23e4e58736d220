/*
 * Runs an app self-update on top of UpdateProcessor: check() sends a version query, handleEvent
 * turns the processor's events into UpdateCallback calls, and download() fetches the package into
 * external storage. The constructor registers this object as an observer, and removeCallback
 * undoes that. The response from a successful check is kept in a field and reused when a download
 * finishes, so a download event assumes an earlier UPDATE_AVAILABLE check. A package that was
 * already downloaded is reused when its saved metadata and MD5 still match the server's.
 */
package com.zentezo.g3wlan.client.smart;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.zentezo.g3wlan.client.smart.newupdate.Event;
import com.zentezo.g3wlan.client.smart.newupdate.IUpdate.ErrorCode;
import com.zentezo.g3wlan.client.smart.newupdate.IUpdate.StatusCode;
import com.zentezo.g3wlan.client.smart.newupdate.IUpdateObserver;
import com.zentezo.g3wlan.client.smart.newupdate.PreferenceUtil;
import com.zentezo.g3wlan.client.smart.newupdate.UpdateCallback;
import com.zentezo.g3wlan.client.smart.newupdate.UpdateInfoRequest;
import com.zentezo.g3wlan.client.smart.newupdate.UpdateInfoResponse;
import com.zentezo.g3wlan.client.smart.newupdate.UpdateProcessor;
import com.zentezo.g3wlan.client.smart.utils.MD5Util;
import com.zentezo.g3wlan.client.smart.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class UpdateManul implements IUpdateObserver {
	private static final String TAG = UpdateManul.class.getSimpleName();

	private Context mContext;
	private UpdateProcessor updateProcessor;
	private UpdateCallback mCallback;

	private UpdateInfoResponse response;
	/**
	 * Set by cancel() and cleared by reset() or download(); while it is true, handleEvent drops
	 * every event.
	 */
	private boolean cancelled;

	public UpdateManul(Context context, UpdateCallback callback) {
		this.mContext = context;
		this.mCallback = callback;
		updateProcessor = new UpdateProcessor();
		updateProcessor.addObserver(this);
	}

	public void removeCallback() {
		updateProcessor.removeObserver(this);

	}

	public void check() {
		Log.i(TAG, "check" + this.toString());

		String osPlatform;
		if (Utils.getOsPlatform().equals("ophone")) {
			osPlatform = "ophone_gd_smart";
		} else {
			osPlatform = "android_gd_smart";
		}	
		
		UpdateInfoRequest request = new UpdateInfoRequest();
		request.setUrl("http://easy.update.example:8080/interface/query_wlan_update_info.php");
		request.setAppName("g3wlan");
		request.setPlatform(osPlatform);
		request.setProvince("%B9%E3%B6%AB");
		request.setVersion(Utils.getVersion(mContext));
		request.setOsVersion(Utils.getApiVersion());
		request.setTerminalModel(Utils.getModel());
		request.setHistoryFlag(0);

		// The request is stored on the processor before checkUpdate runs, and the result comes
		// back through handleEvent as Event.CHECK_UPDATE.
		updateProcessor.setUpdateInfo(request);
		updateProcessor.checkUpdate();
	}

	public void reset() {
		cancelled = false;
	}

	public void cancel() {
		// Set before cancelUpdate so that any event the processor reports afterwards, even a late
		// failure, never reaches the callback.
		cancelled = true;
		Log.i(TAG, "cancel" + this.toString());
		Log.i(TAG, "cancel " + cancelled);

		updateProcessor.cancelUpdate();
	}

	public void download() {
		// Cleared so that events from this download reach the callback even after an earlier
		// cancel.
		cancelled = false;

		// 外部存储根目录（设备上即 /sdcard）
		updateProcessor.startUpdate(Environment.getExternalStorageDirectory() + "/.g3wlan/update");
	}

	/**
	 * Checks whether the APK offered by the server has already been downloaded.
	 * 
	 * @param response
	 * @return the saved APK path if it matches the server's version and MD5, otherwise null
	 */
	private String checkDownloaded(UpdateInfoResponse response) {
		String path = PreferenceUtil.getPreference(mContext,
				"apk_path");
		// An empty apk_path means no download is recorded, so the method returns null without
		// touching the file system.
		if (path.length() > 0) {
			File file = new File(path);
			if (file.exists() && file.isFile()) {
				// The saved max_id, version and version_id must all equal the server's update
				// time, version and version id; any mismatch means the file belongs to another
				// release.
				if (!PreferenceUtil.getPreference(mContext,
						"max_id").equals(
						response.getUpdateTime())
						|| !PreferenceUtil.getPreference(mContext,
								"version").equals(
								response.getVersion())
						|| !PreferenceUtil.getPreference(mContext,
								"version_id").equals(
								response.getVersionId())) {
					return null;
				} else {
					String oldMd5 = PreferenceUtil.getPreference(mContext,
							"md5");
					// A missing saved MD5, an unreadable file or a hash mismatch all return null.
					// The stored hash is trimmed before comparing, but the computed one is not.
					if (oldMd5 != null && oldMd5.length() > 0) {
						String fileMd5 = null;
						try {
							fileMd5 = MD5Util.getFileMD5String(file);
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (fileMd5 != null && fileMd5.length() > 0) {
							if (!fileMd5.equals(oldMd5.trim())) {
								return null;
							}
						} else {
							return null;
						}
					} else {
						return null;
					}
					return path;
				}
			} else {
				// The recorded path no longer names a regular file, so it is cleared and later
				// checks stop at the length test.
				PreferenceUtil.setPreference(mContext,
						"apk_path", "");
			}
		}
		return null;
	}

	@Override
	public void handleEvent(int event, int statusCode, int errorCode,
			Object objdata) {

		if (!cancelled) {
			if (event == Event.CHECK_UPDATE) { // check event
				if (statusCode == StatusCode.NO_UPDATE) { // no update
					mCallback.noUpdate();
				} else if (statusCode == StatusCode.UPDATE_AVAILABLE) { // check update success
					response = updateProcessor
							.getNewVersionUpdateInfo();
					Map<String, String> data = new HashMap<String, String>();
					data.put("version", response.getVersion());
					data.put("maxId", response.getUpdateTime());
					data.put("versionInfo", response.getVersionInfo());

					// A verified earlier download skips needUpdate and goes straight to
					// downloadFinish with the saved path.
					String downloadedFile = checkDownloaded(response);
					if (downloadedFile != null) {
						mCallback.downloadFinish(downloadedFile);
					} else {
						mCallback.needUpdate(response);
					}

				} else if (statusCode == StatusCode.PROCESS_FAILED) { // check update failed
					mCallback.checkFailed();
				}
			} else if (event == Event.DOWNLOAD) { // download event
				if (statusCode == StatusCode.DOWNLOAD_SUCCESS) { // download finished
					// Stores the fields that checkDownloaded compares later, taken from the
					// response of the last check; objdata carries the downloaded file's path.
					PreferenceUtil.setPreference(mContext,
							"max_id",
							response.getUpdateTime());
					PreferenceUtil.setPreference(mContext,
							"version_id",
							response.getVersionId());
					PreferenceUtil.setPreference(mContext,
							"version",
							response.getVersion());
					PreferenceUtil.setPreference(mContext,
							"md5", response.getMd5());
					String apkPath = objdata.toString();
					PreferenceUtil.setPreference(mContext,
							"apk_path", apkPath);
					mCallback.downloadFinish(apkPath);
				} else if (statusCode == StatusCode.DOWNLOAD_PROGRESS_CHANGE) { // download progress
				} else if (statusCode == StatusCode.PROCESS_FAILED) { // download failed
					int error;
					// Unavailable storage maps to the sdcard message; a network error or any other
					// error code maps to the download-error string.
					if (errorCode == ErrorCode.ERROR_DIR_UNAVALABLE)
						error = R.string.error_sdcard_unavaiable;
					else if (errorCode == ErrorCode.ERROR_NETWORK)
						error = R.string.error_download_update;
					else
						error = R.string.error_download_update;

					mCallback.downloadFailed(error);
				}
			}
		}
	}

}
