/*
 * Describes one WLAN package in strings: effective and expiry dates, remaining resources, code,
 * name and description. Every field can be set, but only the remaining resources and the
 * description can be read back.
 */
package com.zentezo.g3wlan.client.smart.biz;

/** WLAN套餐：生效/失效日期、剩余资源、套餐编码、名称与描述 */
public class WLANPackage {
	private String effDate;
	private String expDate;
	private String freeRes;
	private String pkgCode;
	private String pkgName;
	private String pkgDesc;

	public void setEffDate(String effDate) {
		this.effDate = effDate;
	}

	public void setExpDate(String expDate) {
		this.expDate = expDate;
	}

	public String getFreeRes() {
		return freeRes;
	}

	public void setFreeRes(String freeRes) {
		this.freeRes = freeRes;
	}

	public void setPkgCode(String pkgCode) {
		this.pkgCode = pkgCode;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getPkgDesc() {
		return pkgDesc;
	}

	public void setPkgDesc(String pkgDesc) {
		this.pkgDesc = pkgDesc;
	}

}
