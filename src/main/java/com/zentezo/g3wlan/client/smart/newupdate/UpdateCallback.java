/*
 * Callbacks for update outcomes: update available, download finished or failed, check failed, or
 * no update.
 */
package com.zentezo.g3wlan.client.smart.newupdate;

public interface UpdateCallback {

	void needUpdate(UpdateInfoResponse infoResponse);

	void downloadFinish(String filePath);

	void downloadFailed(int resId);

	void checkFailed();

	void noUpdate();

}
