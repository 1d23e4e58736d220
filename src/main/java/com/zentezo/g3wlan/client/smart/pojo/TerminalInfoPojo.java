/*
 * Collects terminal and session details for upload. These cover the app and terminal type, phone
 * number, account and action type, location, Wi-Fi SSID and signal, and device description. They
 * also cover software and OS versions, the SIM and device identifiers, and the screen.
 */
package com.zentezo.g3wlan.client.smart.pojo;

/** 上传的终端信息；字符串字段初值为空串，未设置的字段按空值上传 */
public class TerminalInfoPojo {
	private String app_name = "";
	private String terminal_type = "";
	private String mobile_no = "";
	/**
	 * Account type is text here, while ErrorLogInfo keeps it as an int.
	 */
	private String account_type = "";
	private String action_type = "";
	private String province = "";
	private String city = "";
	private String wifi_ssid = "";
	/**
	 * The only numeric field; unset, it reads as 0 rather than as an empty string.
	 */
	private int wifi_rssi;
	private String terminal_info = "";
	private String software_name = "";
	private String software_version = "";
	private String os_platform = "";
	private String os_version = "";
	private String imsi = "";
	private String imei = "";
	private String iccid = "";
	/**
	 * Free text; the class imposes no format on it.
	 */
	private String screen = "";

	public String getApp_name() {
		return app_name;
	}

	public void setApp_name(String app_name) {
		this.app_name = app_name;
	}

	public String getTerminal_type() {
		return terminal_type;
	}

	public void setTerminal_type(String terminal_type) {
		this.terminal_type = terminal_type;
	}

	public String getMobile_no() {
		return mobile_no;
	}

	public void setMobile_no(String mobile_no) {
		this.mobile_no = mobile_no;
	}

	public String getAccount_type() {
		return account_type;
	}

	public void setAccount_type(String account_type) {
		this.account_type = account_type;
	}

	public String getAction_type() {
		return action_type;
	}

	public void setAction_type(String action_type) {
		this.action_type = action_type;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	/**
	 * city has a getter but no setter, so it keeps its initial value.
	 */
	public String getCity() {
		return city;
	}

	public String getWifi_ssid() {
		return wifi_ssid;
	}

	public void setWifi_ssid(String wifi_ssid) {
		this.wifi_ssid = wifi_ssid;
	}

	public int getWifi_rssi() {
		return wifi_rssi;
	}

	public void setWifi_rssi(int wifi_rssi) {
		this.wifi_rssi = wifi_rssi;
	}

	public String getTerminal_info() {
		return terminal_info;
	}

	public void setTerminal_info(String terminal_info) {
		this.terminal_info = terminal_info;
	}

	public String getSoftware_name() {
		return software_name;
	}

	public void setSoftware_name(String software_name) {
		this.software_name = software_name;
	}

	public String getSoftware_version() {
		return software_version;
	}

	public void setSoftware_version(String software_version) {
		this.software_version = software_version;
	}

	public String getOs_platform() {
		return os_platform;
	}

	public void setOs_platform(String os_platform) {
		this.os_platform = os_platform;
	}

	public String getOs_version() {
		return os_version;
	}

	public void setOs_version(String os_version) {
		this.os_version = os_version;
	}

	public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	/**
	 * Like city, iccid has no setter and keeps its initial value.
	 */
	public String getIccid() {
		return iccid;
	}

	public String getScreen() {
		return screen;
	}

	public void setScreen(String screen) {
		this.screen = screen;
	}

}
