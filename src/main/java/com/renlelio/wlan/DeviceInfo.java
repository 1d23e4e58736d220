/*
 * Holds the IMSI, IMEI and file directory as plain mutable fields. A caller fills them through the
 * setters before handing the object on.
 */
package com.renlelio.wlan;

/** Device information handed to the SDK: IMSI, IMEI and the directory where it keeps its files. */
public class DeviceInfo {

	private String strImsi;

	private String strImei;

	private String filePath;

	public String getStrImsi() {
		return strImsi;
	}

	public void setStrImsi(String strImsi) {
		this.strImsi = strImsi;
	}

	public void setStrImei(String strImei) {
		this.strImei = strImei;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
