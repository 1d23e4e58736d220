/*
 * Pairs an app's package name and class name, both fixed at construction.
 */
package com.zentezo.g3wlan.client.smart.pojo;

/** 白名单中的应用(包名与类名)，检测时不计其流量 */
public class ShortcutInfo {
	private String packageName;
	private String className;

	public ShortcutInfo(String packageName, String className) {
		this.packageName = packageName;
		this.className = className;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getClassName() {
		return className;
	}

}
