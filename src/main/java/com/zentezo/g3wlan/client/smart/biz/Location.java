/*
 * Stores a cell position as location area code and cell id strings. toString gives, for example,
 * "lac=1,cid=2", and unset fields print as null.
 */
package com.zentezo.g3wlan.client.smart.biz;

/** 基站小区位置：位置区码(lac)与小区号(cid) */
public class Location {
	String lac;
	String cid;

	public Location() {
	}

	public Location(String lac, String cid) {
		this.lac = lac;
		this.cid = cid;
	}

	public String getLac() {
		return lac;
	}

	public void setLac(String lac) {
		this.lac = lac;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	@Override
	public String toString() {
		return "lac=" + lac + ",cid=" + cid;
	}

}
