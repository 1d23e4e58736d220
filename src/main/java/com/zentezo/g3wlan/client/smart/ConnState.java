/*
 * Holds login and logout times as epoch milliseconds plus a connected flag. The String getters
 * format a time through formatTime, while the Long getters return the raw value. A time never set
 * stays 0 and formats as the epoch instant.
 */
package com.zentezo.g3wlan.client.smart;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConnState {

	private long loginTime;
	private long logoutTime;
	// true--connected, false--disconnected
	private boolean connStatus = false;
	
	public String getLoginTime() {
		return formatTime(loginTime);
	}
	
	public void setLoginTime(long loginTime) {
		this.loginTime = loginTime;
	}
	
	public long getLoginTimeLong() {
		return loginTime;
	}
	
	public long getLogoutTimeLong() {
		return logoutTime;
	}
	
	public String getLogoutTime() {
		return formatTime(logoutTime);
	}
	
	public void setLogoutTime(long logoutTime) {
		this.logoutTime = logoutTime;
	}
	
	public boolean isConnected() {
		return connStatus;
	}
	
	public void setConnStatus(boolean connStatus) {
		this.connStatus = connStatus;
	}
	
	/**
	 * Uses the default locale and time zone, so the same millisecond value can print differently
	 * on different devices.
	 */
	public static String formatTime(long time) {
		Date date = new Date(time);
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		String dateStr = df.format(date);
		
		return dateStr;
	}
}
