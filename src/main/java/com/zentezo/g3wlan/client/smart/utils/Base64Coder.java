/*
 * Wraps Android's Base64. Encoding adds no line breaks and returns a char array; decoding uses
 * default flags.
 */
package com.zentezo.g3wlan.client.smart.utils;

import android.util.Base64;

/** 标准Base64编解码(带=补齐，不换行)，供DESede密文使用 */
public class Base64Coder {

	public static char[] encode(byte[] in) {
		return Base64.encodeToString(in, Base64.NO_WRAP).toCharArray();
	}

	public static byte[] decode(String s) {
		return Base64.decode(s, Base64.DEFAULT);
	}

}
