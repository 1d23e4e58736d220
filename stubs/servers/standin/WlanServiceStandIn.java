/*
 * 替身：WLAN 套餐服务 WlanService（portal.example:8080/wlan/WlanService，门户登录时交给客户端；biz/WLANBusinessHelper
 * 的 WlanGetAllPackageReq）。套餐取自 stubs/data/wlan_packages.txt（每行 account|slot|PkgCode|PkgName|PkgDesc|EffDate|ExpDate|FreeRes）；
 * 按请求的 Account 答复其 CurPackage/NextPackage，没有套餐或请求不认识时答复 ErrorCode/ErrorDesc。
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Each line's first column selects the account and its second becomes the wrapping element's name,
 * so an account's lines appear in file order. The next six columns fill FIELDS in order and are
 * escaped.
 */
public class WlanServiceStandIn {
	private static final String[] FIELDS = { "PkgCode", "PkgName", "PkgDesc", "EffDate", "ExpDate", "FreeRes" };
	private static final List<String[]> packages = new ArrayList<String[]>();

	public static void register(HttpServer port80, HttpServer port8080) {
		for (String line : Http.lines("wlan_packages.txt")) {
			packages.add(line.split("\\|", -1));
		}
		port8080.createContext("/wlan/WlanService", WlanServiceStandIn::service);
	}

	private static void service(HttpExchange ex) throws IOException {
		// 客户端以 StringEntity 默认的 ISO-8859-1 发出请求
		Element req = Http.xml(Http.body(ex, "ISO-8859-1"));
		if (req == null || !req.getTagName().equals("WlanGetAllPackageReq")) {
			Http.reply(ex, 200, error("9000", "不支持的请求"), "UTF-8");
			return;
		}
		String account = Http.text(req, "Account");
		StringBuilder pkgs = new StringBuilder();
		for (String[] p : packages) {
			if (p[0].equals(account)) {
				pkgs.append('<').append(p[1]).append('>');
				for (int i = 0; i < FIELDS.length; i++) {
					pkgs.append('<').append(FIELDS[i]).append('>').append(Http.esc(p[i + 2])).append("</").append(FIELDS[i]).append('>');
				}
				pkgs.append("</").append(p[1]).append('>');
			}
		}
		if (pkgs.length() == 0) {
			Http.reply(ex, 200, error("2001", "该账号没有WLAN套餐"), "UTF-8");
		} else {
			Http.reply(ex, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><WlanGetAllPackageResp><ResultCode>0</ResultCode>"
					+ "<ResultDesc>成功</ResultDesc>" + pkgs + "</WlanGetAllPackageResp>", "UTF-8");
		}
	}

	private static String error(String code, String desc) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><WlanGetAllPackageResp><ErrorCode>" + code + "</ErrorCode><ErrorDesc>"
				+ desc + "</ErrorDesc></WlanGetAllPackageResp>";
	}
}
