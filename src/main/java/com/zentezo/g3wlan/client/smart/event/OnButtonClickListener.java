/*
 * Callback pair reporting OK and Cancel button clicks to a listener.
 */
package com.zentezo.g3wlan.client.smart.event;

public interface OnButtonClickListener {

	public void onOKClicked();

	public void onCancelClicked();

}
