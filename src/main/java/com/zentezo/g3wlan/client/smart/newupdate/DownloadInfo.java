/*
 * Mutable holder for download progress: total and current sizes, a percent, a status code and the
 * file name, reachable both as public fields and through getters and setters.
 */
package com.zentezo.g3wlan.client.smart.newupdate;

public class DownloadInfo {

	public int downTotalSize;
	/**
	 * Nothing here keeps the percent consistent with the current and total sizes, so whoever fills
	 * the object must set all three.
	 */
	public int downPercent;
	public int downCurrentSize;
	public int downStatus;
	public String downFileName;

	public int getDownTotalSize() {
		return downTotalSize;
	}
	public void setDownTotalSize(int downTotalSize) {
		this.downTotalSize = downTotalSize;
	}
	public int getDownPercent() {
		return downPercent;
	}
	public void setDownPercent(int downPercent) {
		this.downPercent = downPercent;
	}
	public int getDownCurrentSize() {
		return downCurrentSize;
	}
	public void setDownCurrentSize(int downCurrentSize) {
		this.downCurrentSize = downCurrentSize;
	}
	public int getDownStatus() {
		return downStatus;
	}
	public void setDownStatus(int downStatus) {
		this.downStatus = downStatus;
	}
	public String getDownFileName() {
		return downFileName;
	}
	public void setDownFileName(String downFileName) {
		this.downFileName = downFileName;
	}
}
