/*
 * Holds the parameters of an update check and renders them as a query string. getRequest puts the
 * URL and a question mark in front; getRequestData returns the parameters alone. Both write the
 * same seven name=value pairs in the same order. Both substitute the default app name when none,
 * or an empty one, was set.
 */
package com.zentezo.g3wlan.client.smart.newupdate;

public class UpdateInfoRequest {

	private final String APP_NAME = "app_name";
	private final String PLATFORM = "platform";
	private final String PROVINCE = "province";
	private final String VERSION = "version";
	private final String HISTORY_FLAG = "history_flag";
	private final String OS_VERSION = "os_version";
	private final String TERMINAL_MODEL = "terminal_model";

	private final String DEFAULT_VALUE_APP_NAME = "g3wlan";
	
	private String appName;	
	private String platform;
	private String province;
	private String version;
	/**
	 * A primitive, so it is sent as 0 when never set.
	 */
	private int historyFlag;

	private String osVersion;
	private String terminalModel;
	private String url;
	
	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setPlatform(String platform){
		this.platform = platform;
	}

	public void setProvince(String province){
		this.province = province;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setHistoryFlag(int historyFlag) {
		this.historyFlag = historyFlag;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setTerminalModel(String terminalModel) {
		this.terminalModel = terminalModel;
	}

	public String getRequest(){
		// url must be set first, because the StringBuffer constructor throws NullPointerException
		// on null.
		StringBuffer sb = new StringBuffer(url);
		sb.append("?");
		sb.append(APP_NAME).append("=");
		if(null!=appName&&appName.length()>0)
			sb.append(appName);
		else
			sb.append(DEFAULT_VALUE_APP_NAME);
		// Values are appended verbatim, so they must already be valid in a query string. Unset
		// string fields appear as the text null, e.g. app_name=g3wlan&version=2.1&platform=null.
		sb.append("&").append(VERSION).append("=").append(version);
		sb.append("&").append(PLATFORM).append("=").append(platform);
		sb.append("&").append(PROVINCE).append("=").append(province);
		sb.append("&").append(HISTORY_FLAG).append("=").append(historyFlag);
		sb.append("&").append(OS_VERSION).append("=").append(osVersion);
		sb.append("&").append(TERMINAL_MODEL).append("=").append(terminalModel);
		
		return sb.toString();
	}

	/**
	 * UpdateProcessor.checkUpdate uses this form and joins it to getUrl itself.
	 */
	public String getRequestData(){
		StringBuffer sb = new StringBuffer();
		sb.append(APP_NAME).append("=");
		if(null!=appName&&appName.length()>0)
			sb.append(appName);
		else
			sb.append(DEFAULT_VALUE_APP_NAME);
		sb.append("&").append(VERSION).append("=").append(version);
		sb.append("&").append(PLATFORM).append("=").append(platform);
		sb.append("&").append(PROVINCE).append("=").append(province);
		sb.append("&").append(HISTORY_FLAG).append("=").append(historyFlag);
		sb.append("&").append(OS_VERSION).append("=").append(osVersion);
		sb.append("&").append(TERMINAL_MODEL).append("=").append(terminalModel);

		return sb.toString();
	}
	
}
