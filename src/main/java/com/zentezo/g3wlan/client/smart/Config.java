/*
 * Compile-time constants for debug, signal thresholds, check interval and data delta.
 */
package com.zentezo.g3wlan.client.smart;

public class Config {
	//强制开启测试日志
	public static final boolean ISDEBUG = false;

	//信号强度
	public static final int SIGNAL = -90;
	
	//信号强度
	public static final int SIGNAL_LEVEL = -80;
	
	/**
	 * 10 × 60 × 1000 = 600000 ms, which is ten minutes.
	 */
	public static final long CHECK_INTERVAL = 10L * 60L * 1000L;
	
	/**
	 * 3 × 1024 = 3072.
	 */
	public static final int DATA_DELTA = 3 * 1024;
}
