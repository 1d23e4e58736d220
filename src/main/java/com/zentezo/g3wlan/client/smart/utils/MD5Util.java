/*
 * Streams a file in 8 KB blocks into an MD5 digest and formats its 16 bytes as 32 lowercase hex
 * characters.
 */
package com.zentezo.g3wlan.client.smart.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** 文件MD5校验值，32位小写十六进制 */
public class MD5Util {

	public static String getFileMD5String(File file) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// A missing algorithm is reported as IOException, so callers handle one exception
			// type.
			throw new IOException(e);
		}
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		StringBuffer hex = new StringBuffer();
		for (byte b : digest.digest()) {
			// Masking gives 0 to 255, and %02x pads, so byte 0x0a prints as "0a".
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

}
