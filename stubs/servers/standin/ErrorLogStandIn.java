/*
 * 替身：登录错误日志服务器 portal.example（端口 80）/iss/interface/uploadErrorLog.service（net/UploadErrorLogInfo）。
 * 已存日志取自 stubs/data/error_logs.txt；每次上传的 errorLog 连同请求头的 mobileNo、imsi 存入 logs，答复 returnCode 0。
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ErrorLogStandIn {
	private static final String[] FIELDS = { "logTime", "mobileNo", "imsi", "errorCode", "errorMessage", "signSize",
			"account", "accountType", "wlanSsid" };
	/** Every stored log, field name to value. */
	public static final List<Map<String, String>> logs = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public static void register(HttpServer port80, HttpServer port8080) {
		for (String line : Http.lines("error_logs.txt")) {
			String[] f = line.split("\\|", -1);
			Map<String, String> log = new LinkedHashMap<String, String>();
			for (int i = 0; i < FIELDS.length; i++) {
				log.put(FIELDS[i], f[i]);
			}
			logs.add(log);
		}
		port80.createContext("/iss/interface/uploadErrorLog.service", ErrorLogStandIn::upload);
	}

	private static void upload(HttpExchange ex) throws IOException {
		Element req = Http.xml(Http.body(ex, "UTF-8"));
		if (req == null || req.getElementsByTagName("requestHeader").getLength() == 0) {
			Http.reply(ex, 400, "bad request", "UTF-8");
			return;
		}
		Element header = (Element) req.getElementsByTagName("requestHeader").item(0);
		NodeList list = req.getElementsByTagName("errorLog");
		for (int i = 0; i < list.getLength(); i++) {
			Map<String, String> log = new LinkedHashMap<String, String>();
			for (String field : FIELDS) {
				log.put(field, Http.text(field.equals("mobileNo") || field.equals("imsi") ? header : (Element) list.item(i), field));
			}
			logs.add(log);
		}
		Http.reply(ex, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><responseHeader><returnCode>0</returnCode><timestamp>"
				+ Http.now() + "</timestamp></responseHeader></root>", "UTF-8");
	}
}
