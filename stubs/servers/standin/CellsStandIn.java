/*
 * 替身：基站库服务器 cells.example:8080（biz/WLANCellsManager 的基站上传 upload_cell_location_info.php 与分页查询
 * query_cell_location_info.php）。基站库取自 stubs/data/cells.txt（每行 "cid lac 加入时间"），上传的新基站以当时时间加入；
 * 查询答复加入时间晚于 last_down_time 的基站（空则全部）中 [startIndex, endIndex) 这一页，total 为符合条件的总数。
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CellsStandIn {
	/** {cid, lac, 加入时间} */
	private static final List<String[]> store = new ArrayList<String[]>();

	public static void register(HttpServer port80, HttpServer port8080) {
		for (String line : Http.lines("cells.txt")) {
			store.add(line.trim().split("\\s+", 3));
		}
		port8080.createContext("/interface/upload_cell_location_info.php", CellsStandIn::upload);
		port8080.createContext("/interface/query_cell_location_info.php", CellsStandIn::query);
	}

	/** Whether the store holds this cell. */
	public static synchronized boolean holds(String cid, String lac) {
		for (String[] c : store) {
			if (c[0].equals(cid) && c[1].equals(lac)) {
				return true;
			}
		}
		return false;
	}

	private static void upload(HttpExchange ex) throws IOException {
		Element req = Http.xml(Http.body(ex, "ISO-8859-1"));
		if (req == null) {
			Http.reply(ex, 400, "not xml", "GB2312");
			return;
		}
		// 多个基站在 locationList/location 下；单个基站的 cid、lac 直接在根下
		List<Element> locs = new ArrayList<Element>();
		NodeList list = req.getElementsByTagName("location");
		for (int i = 0; i < list.getLength(); i++) {
			locs.add((Element) list.item(i));
		}
		if (locs.isEmpty() && Http.text(req, "cid").length() > 0) {
			locs.add(req);
		}
		int added = 0;
		synchronized (CellsStandIn.class) {
			for (Element loc : locs) {
				String cid = Http.text(loc, "cid"), lac = Http.text(loc, "lac");
				if (cid.length() > 0 && lac.length() > 0 && !holds(cid, lac)) {
					store.add(new String[] { cid, lac, Http.now() });
					added++;
				}
			}
		}
		if (locs.isEmpty()) {
			Http.reply(ex, 200, answer(1, "no location", ""), "GB2312");
		} else {
			Http.reply(ex, 200, answer(0, "ok", "<body><total>" + added + "</total></body>"), "GB2312");
		}
	}

	private static void query(HttpExchange ex) throws IOException {
		Element req = Http.xml(Http.body(ex, "ISO-8859-1"));
		int start, end;
		try {
			start = Integer.parseInt(Http.text(req, "startIndex"));
			end = Integer.parseInt(Http.text(req, "endIndex"));
		} catch (RuntimeException e) {
			Http.reply(ex, 400, "bad request", "GB2312");
			return;
		}
		String since = Http.text(req, "last_down_time");
		List<String[]> hits = new ArrayList<String[]>();
		synchronized (CellsStandIn.class) {
			for (String[] c : store) {
				// 库里只有有 WLAN 的基站（type 0）
				if ("0".equals(Http.text(req, "type")) && c[2].compareTo(since) > 0) {
					hits.add(c);
				}
			}
		}
		StringBuilder page = new StringBuilder();
		int from = Math.min(Math.max(start, 0), hits.size());
		List<String[]> part = hits.subList(from, Math.min(Math.max(end, from), hits.size()));
		for (String[] c : part) {
			page.append("<location><cid>").append(c[0]).append("</cid><lac>").append(c[1]).append("</lac></location>");
		}
		Http.reply(ex, 200, answer(0, "ok", "<body><total>" + hits.size() + "</total><curtTotal>" + part.size()
				+ "</curtTotal><locationList>" + page + "</locationList></body>"), "GB2312");
	}

	private static String answer(int code, String message, String body) {
		return "<g3quay><header><returnCode>" + code + "</returnCode><errorMessage>" + message + "</errorMessage></header>"
				+ body + "</g3quay>";
	}
}
