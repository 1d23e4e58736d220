/*
 * Describes one row of a version query: version id and number, description, package and file URLs,
 * file name, update time, size, forced flag and MD5. Everything except the row count is a string.
 */
package com.zentezo.g3wlan.client.smart.net;

/** 版本查询结果中的一行(服务端升级流程)：版本号、说明、下载地址、文件名、大小、是否强制、MD5 */
public class UpdateInfoResponse {
	/**
	 * Can only be set; no getter exposes it.
	 */
	private int rowCount;
	private String versionId;
	private String version;
	private String versionInfo;
	private String pkgUrl;
	private String fileUrl;
	private String fileName;
	private String updateTime;
	/**
	 * Size and forced flag stay as received strings, so readers parse them themselves. The
	 * newupdate class keeps size as an int instead.
	 */
	private String fileSize;
	/**
	 * Which text values mean a forced update is decided by whoever reads it.
	 */
	private String isEnforce;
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

	public void setPkgUrl(String pkgUrl) {
		this.pkgUrl = pkgUrl;
	}

	public String getFileUrl() {
		return fileUrl;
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

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getIsEnforce() {
		return isEnforce;
	}

	public void setIsEnforce(String isEnforce) {
		this.isEnforce = isEnforce;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

}
