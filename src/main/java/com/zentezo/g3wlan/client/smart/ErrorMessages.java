/*
 * Maps portal return codes to string resource ids for user messages. There is one table for login
 * results and one for password requests, and each falls back to a generic failure string.
 */
package com.zentezo.g3wlan.client.smart;

/** 门户错误码(cmccres)对应的提示文字资源 */
public class ErrorMessages {

	/**
	 * 登录错误码对应的提示，未列出的错误码为“登录失败”
	 */
	public static int getLoginErrorMessage(int code) {
		// For example, code 3 gives error_login3, while the unlisted 4 gives error_login_failed.
		switch (code) {
		case 1:
			return R.string.error_login1;
		case 2:
			return R.string.error_login2;
		case 3:
			return R.string.error_login3;
		case 7:
			return R.string.error_login7;
		case 8:
			return R.string.error_login8;
		case 15:
			return R.string.error_login15;
		case 17:
			return R.string.error_login17;
		case 26:
			return R.string.error_login26;
		case 40:
			return R.string.error_login40;
		case 55:
			return R.string.error_login55;
		case 99:
			return R.string.error_login99;
		case 105:
			return R.string.error_login105;
		case 106:
			return R.string.error_login106;
		case 107:
			return R.string.error_login107;
		default:
			return R.string.error_login_failed;
		}
	}

	/**
	 * 获取密码错误码对应的提示，未列出的错误码为“获取密码失败”
	 */
	public static int getPwdErrorMessage(int code) {
		// Codes absent here, such as 3, give failed_get_password.
		switch (code) {
		case 1:
			return R.string.error_password1;
		case 2:
			return R.string.error_password2;
		case 4:
			return R.string.error_password4;
		case 23:
			return R.string.error_password23;
		case 24:
			return R.string.error_password24;
		case 255:
			return R.string.error_password255;
		default:
			return R.string.failed_get_password;
		}
	}

}
