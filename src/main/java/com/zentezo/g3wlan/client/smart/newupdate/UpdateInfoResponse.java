/*
 * Has the same row shape as the net package's class, but the size is an int and the flag is named
 * enforce. Here rowCount, fileUrl, fileSize and enforce can only be set.
 */
package com.zentezo.g3wlan.client.smart.newupdate;

/** 版本查询结果中的一行：新版本的版本号、说明、下载地址、文件名、MD5等 */
public class UpdateInfoResponse {
	private int rowCount;
	private String versionId;
	private String version;
	private String versionInfo;
	private String pkgUrl;
	private String fileUrl;
	private String fileName;
	private String updateTime;
	/**
	 * An int holds sizes up to 2147483647 bytes, about 2 GB.
	 */
	private int fileSize;
	private String enforce;
	private String md5;

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersionInfo() {
		return versionInfo;
	}

	public void setVersionInfo(String versionInfo) {
		this.versionInfo = versionInfo;
	}

	/**
	 * pkgUrl and fileUrl are separate fields, and only pkgUrl has a getter.
	 */
	public String getPkgUrl() {
		return pkgUrl;
	}

	public void setPkgUrl(String pkgUrl) {
		this.pkgUrl = pkgUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public void setEnforce(String enforce) {
		this.enforce = enforce;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

}
