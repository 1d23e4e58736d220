/*
 * 替身：WLAN 门户（认证服务器；简易替身，只为让 AuthenPortal 的登录、下线与在线检测能跑起来）。
 * www.baidu.com:80 的 "/"：本机未登录时 302 到门户页 http://<host>:8080/portal/index.jsp（查询串带 wlanacname、wlanuserip、ssid），
 * 登录后答复含 "www.baidu.com" 的页面。门户在 8080 的 /portal/ 下：GET 答复登录表单；POST actiontype=LOGIN 按
 * stubs/data/portal-accounts.txt 校验手机号/密码（username、password）或 IMSI（sim_imsi），结果页给 cmccres（0 成功，1 账号或密码为空，
 * 2 账号不存在，3 账号或密码错误，17 未开通 WLAN 业务）、wlanparam（"|" 分隔，第 1 个为手机号，第 7 个为 WlanService 地址）和下线表单；
 * POST actiontype=LOGOUT 凭 logonsessid 与登录时 Set-Cookie 的 JSESSIONID 下线（cmccres 0，不在线为 7）。
 * host 为 portal.example 时扮广东门户（Constant.HOST），改为 portal.service.example 扮其他门户。
 */
package standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Accounts are read once at registration, keyed by each line's second column. Login state is the
 * online map from client IP to session id, which the port-80 handler reads to choose between the
 * page and the redirect. Login checks run in the order empty, unknown, wrong password, closed, so
 * the first failure sets cmccres. An IMSI login skips the password and reports the account's third
 * column as the phone. Logout succeeds only when the Cookie header holds JSESSIONID set to that
 * same id and the id is still online.
 */
public class PortalStandIn {
	/** 门户的主机名：portal.example 为广东门户，portal.service.example 为其他门户 */
	public static volatile String host = "portal.example";
	/** 在线的终端：IP → 会话号 logonsessid */
	public static final Map<String, String> online = new ConcurrentHashMap<String, String>();
	/** 门户每次答复前等待的毫秒数（测试在登录途中取消用） */
	public static volatile long delay = 0;

	private static final String AC_NAME = "0020.0755.200.00";
	private static final String WLAN_SERVICE = "http://portal.example:8080/wlan/WlanService";
	/** 账号或 IMSI → 文件中的一行（phone 手机号 密码 / imsi IMSI 手机号 open|closed） */
	private static final Map<String, String[]> accounts = new HashMap<String, String[]>();

	public static void register(HttpServer port80, HttpServer port8080) {
		for (String line : Http.lines("portal-accounts.txt")) {
			String[] a = line.trim().split("\\s+");
			accounts.put(a[1], a);
		}
		port80.createContext("/", PortalStandIn::baidu);
		port8080.createContext("/portal/", PortalStandIn::portal);
	}

	private static void baidu(HttpExchange ex) throws IOException {
		String ip = ex.getRemoteAddress().getAddress().getHostAddress();
		if (online.containsKey(ip)) {
			page(ex, "<title>Baidu</title><a href=\"http://www.baidu.com/\">www.baidu.com</a>", null);
		} else {
			ex.getResponseHeaders().set("Location", "http://" + host + ":8080/portal/index.jsp?wlanacname=" + AC_NAME
					+ "&wlanuserip=" + ip + "&ssid=CMCC");
			ex.sendResponseHeaders(302, -1);
			ex.close();
		}
	}

	private static void portal(HttpExchange ex) throws IOException {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
		}
		String action = "http://" + ex.getRequestHeaders().getFirst("Host") + "/portal/index.jsp";
		if ("GET".equals(ex.getRequestMethod())) {
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			page(ex, "<form name=\"loginform\" method=\"post\" action=\"" + action + "\">" + input("wlanacname", q.get("wlanacname"))
					+ input("wlanuserip", q.get("wlanuserip")) + input("wlanacssid", q.get("ssid")) + input("actiontype", "LOGIN")
					+ input("username", "") + input("password", "") + "</form>", newId());
			return;
		}
		Map<String, String> f = form(Http.body(ex, "ISO-8859-1"));
		String ip = ex.getRemoteAddress().getAddress().getHostAddress();
		if ("LOGOUT".equals(f.get("actiontype"))) {
			String id = f.get("logonsessid");
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			boolean ok = id != null && cookie != null && cookie.contains("JSESSIONID=" + id) && online.values().remove(id);
			page(ex, input("cmccres", ok ? "0" : "7"), newId());
			return;
		}
		String imsi = f.get("sim_imsi");
		String user = imsi != null ? imsi : f.get("username");
		String pwd = f.get("password");
		String[] a = accounts.get(user);
		String code;
		if (user == null || user.length() == 0 || imsi == null && (pwd == null || pwd.length() == 0)) {
			code = "1";
		} else if (a == null || !a[0].equals(imsi != null ? "imsi" : "phone")) {
			code = "2";
		} else if (imsi == null && !a[2].equals(pwd)) {
			code = "3";
		} else if (imsi != null && !"open".equals(a[3])) {
			code = "17";
		} else {
			code = "0";
		}
		if (!code.equals("0")) {
			page(ex, input("cmccres", code), newId());
			return;
		}
		String id = newId();
		online.put(ip, id);
		String value = (imsi != null ? a[2] : user) + "|" + f.get("wlanuserip") + "|" + f.get("wlanacname") + "|"
				+ f.get("wlanacssid") + "|" + id + "|" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "|"
				+ WLAN_SERVICE;
		page(ex, input("cmccres", "0") + input("wlanparam", value) + "<form name=\"logoutform\" method=\"post\" action=\""
				+ action + "\">" + input("wlanacname", f.get("wlanacname")) + input("wlanuserip", f.get("wlanuserip"))
				+ input("actiontype", "LOGOUT") + input("logonsessid", id) + "</form>", id);
	}

	/** 答复 200 的 gb2312 页面；session 不为 null 时带 Set-Cookie */
	private static void page(HttpExchange ex, String body, String session) throws IOException {
		if (session != null) {
			ex.getResponseHeaders().set("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
		}
		Http.reply(ex, 200, ("<html><body>" + body + "</body></html>").getBytes("GB2312"), "text/html; charset=gb2312");
	}

	private static String input(String name, String value) {
		return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + (value != null ? value : "") + "\"/>";
	}

	/** a=b&c=d 解成表（值经 URL 解码） */
	private static Map<String, String> form(String s) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		for (String p : s != null ? s.split("&") : new String[0]) {
			int i = p.indexOf('=');
			if (i > 0) {
				map.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
