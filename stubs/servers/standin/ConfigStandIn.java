/*
 * 替身：配置参数服务器 portal.service.example（端口 80）/iss/interface/getConfigParameter.service（net/UpdateConfigParameter）。
 * 配置项取自 stubs/data/config.txt（每行 name|value|updateTime）；答复 updateTime 晚于请求 lastTime 的项（lastTime 空则全部），
 * timestamp 为答复时刻，供客户端下次作 lastTime。
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ConfigStandIn {
	/** {name, value, updateTime} */
	private static final List<String[]> configs = new ArrayList<String[]>();

	public static void register(HttpServer port80, HttpServer port8080) {
		for (String line : Http.lines("config.txt")) {
			int i = line.indexOf('|'), j = line.lastIndexOf('|');
			configs.add(new String[] { line.substring(0, i), line.substring(i + 1, j), line.substring(j + 1).trim() });
		}
		port80.createContext("/iss/interface/getConfigParameter.service", ConfigStandIn::getConfig);
	}

	private static void getConfig(HttpExchange ex) throws IOException {
		Element req = Http.xml(Http.body(ex, "UTF-8"));
		if (req == null || req.getElementsByTagName("requestHeader").getLength() == 0) {
			Http.reply(ex, 400, "bad request", "UTF-8");
			return;
		}
		String lastTime = Http.text(req, "lastTime");
		StringBuilder list = new StringBuilder();
		synchronized (ConfigStandIn.class) {
			for (String[] c : configs) {
				if (c[2].compareTo(lastTime) > 0) {
					list.append("<config><name>").append(Http.esc(c[0])).append("</name><value>").append(Http.esc(c[1]))
							.append("</value><updateTime>").append(c[2]).append("</updateTime></config>");
				}
			}
		}
		Http.reply(ex, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><responseHeader><returnCode>0</returnCode><timestamp>"
				+ Http.now() + "</timestamp></responseHeader><responseBody><configList>" + list
				+ "</configList></responseBody></root>", "UTF-8");
	}
}
