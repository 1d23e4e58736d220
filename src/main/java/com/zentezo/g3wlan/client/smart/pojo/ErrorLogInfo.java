/*
 * Records one failed login: the portal error code and message, signal strength, the account and
 * its type, the SSID and the log time as text. The full constructor fills every field at once. The
 * no-argument one leaves numbers at 0 and strings null for the setters to fill.
 */
package com.zentezo.g3wlan.client.smart.pojo;

/** 一条登录失败日志：门户错误码与信息、信号强度、账号及类型(1手机号 2IMSI)、SSID、时间 */
public class ErrorLogInfo {
	private int errorCode;
	private String errorMessage;
	/**
	 * Signal strength as given; this class sets no range.
	 */
	private int signSize;
	private String account;
	/**
	 * Values other than 1 and 2 are not rejected here.
	 */
	private int accountType;
	private String wlanSsid;
	/**
	 * Text in whatever format the caller writes.
	 */
	private String logTime;

	public ErrorLogInfo() {
	}

	public ErrorLogInfo(int errorCode, String errorMessage, int signSize, String account, int accountType,
			String wlanSsid, String logTime) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.signSize = signSize;
		this.account = account;
		this.accountType = accountType;
		this.wlanSsid = wlanSsid;
		this.logTime = logTime;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public int getSignSize() {
		return signSize;
	}

	public void setSignSize(int signSize) {
		this.signSize = signSize;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public int getAccountType() {
		return accountType;
	}

	public void setAccountType(int accountType) {
		this.accountType = accountType;
	}

	public String getWlanSsid() {
		return wlanSsid;
	}

	public void setWlanSsid(String wlanSsid) {
		this.wlanSsid = wlanSsid;
	}

	public String getLogTime() {
		return logTime;
	}

	public void setLogTime(String logTime) {
		this.logTime = logTime;
	}

}
