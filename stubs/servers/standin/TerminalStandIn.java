/*
 * 替身：终端信息服务器 portal.example:8080（net/UploadTerminalInfo 的 upload_terminal_info.php、user_login.php、
 * user_logout.php）。终端记录取自 stubs/data/terminals.txt；上传时按 imei+imsi 找到或新建记录并答复其 user_id，
 * 登录/注销按 user_id 记下在线与否。
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Records are rows split on '|' with user_id first, and every access to the rows goes through the
 * class lock. An upload replaces the row that matches both IMEI and IMSI and keeps its id;
 * otherwise it appends a row numbered one past the highest id seen. Session calls answer 404 for
 * unknown ids.
 */
public class TerminalStandIn {
	private static final String[] FIELDS = { "user_id", "imei", "imsi", "mobile_no", "terminal_info",
			"software_version", "os_platform", "os_version", "screen" };
	private static final List<String[]> terminals = new ArrayList<String[]>();
	private static final Set<String> online = new HashSet<String>();

	public static void register(HttpServer port80, HttpServer port8080) {
		for (String line : Http.lines("terminals.txt")) {
			terminals.add(line.split("\\|", -1));
		}
		port8080.createContext("/interface/upload_terminal_info.php", TerminalStandIn::upload);
		port8080.createContext("/interface/user_login.php", ex -> session(ex, true));
		port8080.createContext("/interface/user_logout.php", ex -> session(ex, false));
	}

	/** The user id kept for the terminal with this IMEI, or null. */
	public static synchronized String userIdOf(String imei) {
		for (String[] t : terminals) {
			if (t[1].equals(imei)) {
				return t[0];
			}
		}
		return null;
	}

	/** Whether this user id has logged in (terminal upload or user_login) and not out since. */
	public static synchronized boolean isOnline(String userId) {
		return online.contains(userId);
	}

	private static void upload(HttpExchange ex) throws IOException {
		Element req = Http.xml(Http.body(ex, "UTF-8"));
		if (req == null) {
			Http.reply(ex, 400, "not xml", "UTF-8");
			return;
		}
		String[] sent = new String[FIELDS.length];
		for (int i = 1; i < FIELDS.length; i++) {
			sent[i] = Http.text(req, FIELDS[i]);
		}
		synchronized (TerminalStandIn.class) {
			int max = 0;
			for (String[] t : terminals) {
				max = Math.max(max, Integer.parseInt(t[0]));
				if (t[1].equals(sent[1]) && t[2].equals(sent[2])) {
					sent[0] = t[0];
					terminals.remove(t);
					break;
				}
			}
			if (sent[0] == null) {
				sent[0] = String.valueOf(max + 1);
			}
			terminals.add(sent);
			// action_type 1：登录后上传
			if ("1".equals(Http.text(req, "action_type"))) {
				online.add(sent[0]);
			}
		}
		Http.reply(ex, 200, row(sent[0]), "UTF-8");
	}

	private static void session(HttpExchange ex, boolean login) throws IOException {
		Element req = Http.xml(Http.body(ex, "UTF-8"));
		String userId = req == null ? "" : Http.text(req, "user_id");
		synchronized (TerminalStandIn.class) {
			boolean known = false;
			for (String[] t : terminals) {
				known |= t[0].equals(userId);
			}
			if (!known) {
				Http.reply(ex, 404, "no such user_id", "UTF-8");
				return;
			}
			if (login) {
				online.add(userId);
			} else {
				online.remove(userId);
			}
		}
		Http.reply(ex, 200, row(userId), "UTF-8");
	}

	private static String row(String userId) {
		return "<g3quay><body><row><user_id>" + userId + "</user_id></row></body></g3quay>";
	}
}
