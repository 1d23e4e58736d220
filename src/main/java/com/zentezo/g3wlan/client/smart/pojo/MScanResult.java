/*
 * Holds one scanned wireless network's SSID, BSSID, capabilities, signal level and frequency, plus
 * an optional password set later, in public mutable fields; instances sort by SSID.
 */
package com.zentezo.g3wlan.client.smart.pojo;

public class MScanResult implements Comparable<MScanResult> {

	@Override
	public int compareTo(MScanResult another) {
		// The order is case-sensitive String order, so "Zeta" sorts before "alpha". A null SSID on
		// either side throws NullPointerException.
		return SSID.compareTo(another.SSID);
	}

	public MScanResult(String SSID, String BSSID, String capabilities, int level, int frequency) {
		super();
		this.SSID = SSID;
		this.BSSID = BSSID;
		this.capabilities = capabilities;
		this.level = level;
		this.frequency = frequency;
	}

	public String SSID;
	public String BSSID;
	public String capabilities;
	public int frequency;
	public int level;
	public String password;

	public void setPassword(String password) {
		this.password = password;
	}
}
