/*
 * Holds shared names and limits: the element and attribute names are plain string keys, and the
 * two timeouts, in milliseconds, are used by HttpDataTransfer for both of its connection stacks.
 */
package com.zentezo.g3wlan.client.smart.net;

public class NetConstant {
	public static final String ELEMENT_VALUE = "value";
	public static final String ELEMENT_NAME = "name";
	public static final String ELEMENT_L_BUTTONINFO = "LoginButtonInfo";
	public static final String ELEMENT_LACGDRULE = "LacGDRule";
	public static final String ELEMENT_APPBLACKLIST = "AppBlackList";
	public static final String ELEMENT_APPFLOW = "AppFlowPoint";
	public static final String ELEMENT_APPWHITELIST = "AppWhiteList";
	public static final String ELEMENT_UPDATETIME = "updateTime";
	public static final String ELEMENT_WIFIRSSI = "WifiRssiPoint";
	public static final int READ_TIMEOUT = 15000;
	public static final int CONNECT_TIMEOUT = 15000;

}
