/*
 * Logs in through a portal using one shared G3WLANHttp. A GET to the test URL returns either the
 * test page itself, meaning already online, or a portal page whose first form is filled in and
 * posted. The result page's inputs then give the return code, the phone number, the service
 * address and the logout form, all kept in fields for the getters. Every step goes through
 * request, which stops once cancelLogin sets the flag, so clearCancel must run before a new
 * attempt.
 */
package com.zentezo.g3wlan.client.smart;

import android.content.Context;
import android.net.Uri;

import com.zentezo.g3wlan.client.smart.utils.Utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 门户认证：经 G3WLANHttp 访问 www.baidu.com，被重定向到门户时在门户登录（手机号+密码，或 SIM 卡 IMSI）、下线，并检测在线状态。
 * 门户页面的字段都是 input 的 name/value：
 * 登录页是一个表单（action 为提交地址，隐藏字段 wlanacname、wlanuserip、wlanacssid、actiontype=LOGIN，再填 username、password）；
 * 结果页有 cmccres（0 成功，3 账号或密码错误，17 未开通 WLAN 业务，其他为失败码，见 ErrorMessages）、wlanparam（以"|"分隔：第 1 个字段为手机号，
 * 第 7 个为 WlanService 地址）和下线表单（action 为下线地址，其隐藏字段即下线请求）。
 */
public class AuthenPortal {
	private static final String TEST_URL = "http://www.baidu.com";
	/**
	 * Captures the first form's action and body. DOTALL lets the body span lines, and the lazy
	 * match stops at the first closing tag.
	 */
	private static final Pattern FORM = Pattern.compile("<form[^>]*action=\"([^\"]*)\"[^>]*>(.*?)</form>", Pattern.DOTALL);
	/**
	 * Matches only inputs whose name attribute comes before value, both in double quotes; other
	 * inputs are skipped.
	 */
	private static final Pattern INPUT = Pattern.compile("<input[^>]*name=\"([^\"]*)\"[^>]*value=\"([^\"]*)\"");

	private G3WLANHttp http = new G3WLANHttp();
	/**
	 * Volatile, so the loop in request sees a cancel set from another thread.
	 */
	private volatile boolean cancel = false;
	/**
	 * Counts extra attempts after the first: 0 gives one try, 2 gives up to three.
	 */
	private int retryTime = 0;
	private int cmccresCode = -1;
	private String password;
	private String phoneNum;
	private String logoutUrl;
	private String logoutReq;
	private String wlanServiceUrl;

	public void clearCancel() {
		cancel = false;
	}

	public void cancelLogin() {
		cancel = true;
	}

	public void setRetryTime(int retryTime) {
		this.retryTime = retryTime;
	}

	public void setImsi(String imsi) {
		http.setImsi(imsi);
	}

	/**
	 * @return 1 广东门户，3 其他门户，0 url 直接应答（已在线），-1 无应答
	 */
	public int requestGuidePage(String url) {
		if (!request(url, null)) {
			return -1;
		}
		// The page contains the requested host only when no portal answered in its place.
		if (http.getResponse().indexOf(Uri.parse(url).getHost()) != -1) {
			return 0;
		}
		// Compares the host part of Constant.HOST, without any ":port", to the host G3WLANHttp
		// reports.
		return Constant.HOST.split(":")[0].equals(http.getHost()) ? 1 : 3;
	}

	/**
	 * @return 1 登录成功，0 已在线，2 WLAN 业务未开通，其他为失败（门户返回码见 getCmccresCode）
	 */
	public int login(String user, String pwd, int mode, Context context) {
		this.password = pwd;
		// Reset so that a failure before the result page reports -1, not the previous attempt's
		// code.
		this.cmccresCode = -1;
		if (!request(TEST_URL, null)) {
			return -1;
		}
		String page = http.getResponse();
		if (page.indexOf("www.baidu.com") != -1) {
			return 0;
		}
		// IMSI 登录时 G3WLANHttp 已把门户的重定向改为登录请求，page 即结果页
		if (mode == Constant.LOGIN_MODE_PORTAL) {
			Matcher form = FORM.matcher(page);
			if (!form.find()) {
				return -1;
			}
			// Keeps the form's hidden fields in page order, then adds or overwrites username and
			// password. The body becomes, for example, a=1&b=2&username=u&password=p.
			Map<String, String> fields = inputs(form.group(2));
			fields.put("username", user);
			fields.put("password", pwd);
			if (!request(form.group(1), join(fields))) {
				return -1;
			}
			page = http.getResponse();
		}
		Map<String, String> result = inputs(page);
		String code = result.get("cmccres");
		// A missing cmccres gives -1, which fails below like any non-zero code.
		cmccresCode = code != null ? Integer.parseInt(code) : -1;
		if (cmccresCode != 0) {
			// Code 17 becomes 2 so callers can tell "no service" apart; every code stays readable
			// via getCmccresCode.
			return cmccresCode == 17 ? 2 : -1;
		}
		String value = result.get("wlanparam");
		if (value != null) {
			// Takes the first "|" field; a value without "|" is taken whole.
			phoneNum = value.split("\\|")[0];
			wlanServiceUrl = Utils.getWlanServiceUrl(value);
		}
		// On the result page the first form is the logout form, and its joined hidden fields
		// become the body logout posts.
		Matcher form = FORM.matcher(page);
		if (form.find()) {
			logoutUrl = form.group(1);
			logoutReq = join(inputs(form.group(2)));
		}
		return 1;
	}

	public boolean logout(String url, String req) {
		// Success needs both a response and cmccres equal to "0"; a missing field counts as
		// failure.
		return http.sendDataPost(false, url, req, false) && "0".equals(inputs(http.getResponse()).get("cmccres"));
	}

	/**
	 * @return 1 在线，0 被门户拦截，-1 无应答
	 */
	public int detectLoginState() {
		// Uses a separate instance, so this check leaves the login's G3WLANHttp untouched.
		G3WLANHttp h = new G3WLANHttp();
		if (!h.sendDataGet(false, TEST_URL)) {
			return -1;
		}
		return h.getResponse().indexOf("www.baidu.com") != -1 ? 1 : 0;
	}

	/**
	 * 一步请求（data 为 null 时 GET，否则 POST），无应答时重试 retryTime 次；取消后不再请求
	 */
	private boolean request(String url, String data) {
		// Returns at the first answer. With retryTime 1 and no answers it tries twice, and a
		// cancel prevents the next try.
		for (int i = 0; i <= retryTime && !cancel; i++) {
			if (data == null ? http.sendDataGet(false, url) : http.sendDataPost(false, url, data, true)) {
				return true;
			}
		}
		return false;
	}

	private static Map<String, String> inputs(String html) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		// Null html gives an empty map. A repeated name keeps its last value in its first
		// position.
		Matcher m = INPUT.matcher(html != null ? html : "");
		while (m.find()) {
			map.put(m.group(1), m.group(2));
		}
		return map;
	}

	private static String join(Map<String, String> fields) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// Keys and values are appended as they are, without URL encoding.
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	public int getCmccresCode(boolean ui) {
		return cmccresCode;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public String getPassword() {
		return password;
	}

	public String getCookie() {
		return http.getCookie();
	}

	public void setCookie(String cookie) {
		http.setCookie(cookie);
	}

	public String getLogoutUrl() {
		return logoutUrl;
	}

	public String getLogoutReq() {
		return logoutReq;
	}

	public String getWlanServiceUrl() {
		return wlanServiceUrl;
	}
}
