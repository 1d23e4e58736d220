/*
 * Callback interface invoked when a check box is clicked.
 */
package com.zentezo.g3wlan.client.smart;

interface OnCheckBoxListener {
	void onCheckBoxClicked();
}
