/*
 * Describes one installed app for a list: package name, label, icon, version name and version
 * code. The label is a CharSequence and the icon a Drawable, the types the platform gives them.
 * Version name and code can only be set.
 */
package com.zentezo.g3wlan.client.smart.pojo;

import android.graphics.drawable.Drawable;

/** 已安装应用的信息，供白名单列表显示 */
public class InstallPackageInfo {
	private String packageName;
	private CharSequence appName;
	private Drawable icon;
	private String versionName;
	private int versionCode;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public CharSequence getAppName() {
		return appName;
	}

	public void setAppName(CharSequence appName) {
		this.appName = appName;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

}
