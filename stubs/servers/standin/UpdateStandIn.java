/*
 * 替身：升级服务器（easy.update.example:8080 与 portal.service.example:8080 的 /interface/query_wlan_update_info.php，
 * 即 UpdateManul/newupdate 与 net/UpdateHelper 两条升级路径）和安装包下载 /download/<文件名>。
 * 发布信息取自 stubs/data/update/release.properties，安装包是同目录下的 file_name 文件，其大小和 MD5 在应答时由文件算出；
 * 客户端发来的 version 不低于发布版本（或平台不同）时答复 row_count 0。
 */
package standin;

import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The release properties load once at registration, and setRelease and query share the class lock,
 * so a query sees version and is_enforce from the same release. compare pads the shorter version
 * with zeros, so 1.2 equals 1.2.0, and compares numeric parts as numbers, putting 1.10 above 1.9.
 * The package is reread on every query that offers it, so its size and MD5 follow the file on
 * disk.
 */
public class UpdateStandIn {
	private static final Properties release = new Properties();
	/** While true the update server drops every query unanswered, as one that can't be reached. */
	public static volatile boolean stopped;

	public static void register(HttpServer port80, HttpServer port8080) {
		try (Reader in = Files.newBufferedReader(Http.data("update/release.properties").toPath(), StandardCharsets.UTF_8)) {
			release.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		port8080.createContext("/interface/query_wlan_update_info.php", UpdateStandIn::query);
		port8080.createContext("/download/", UpdateStandIn::download);
	}

	/** Publishes another release of the same file: its version and whether it is enforced ("1"). */
	public static synchronized void setRelease(String version, String isEnforce) {
		release.setProperty("version", version);
		release.setProperty("is_enforce", isEnforce);
	}

	private static void query(HttpExchange ex) throws IOException {
		if (stopped) {
			ex.close();
			return;
		}
		// 参数都在查询串里，值未经 URL 编码
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				q.put(pair.substring(0, i), pair.substring(i + 1));
			}
		}
		if (!"g3wlan".equals(q.get("app_name")) || q.get("version") == null) {
			Http.reply(ex, 400, "bad request", "GBK");
			return;
		}
		String answer;
		synchronized (UpdateStandIn.class) {
			if (!release.getProperty("platform").equals(q.get("platform"))
					|| compare(release.getProperty("version"), q.get("version")) <= 0) {
				answer = "<g3quay><row_count>0</row_count></g3quay>";
			} else {
				String name = release.getProperty("file_name");
				byte[] apk = Files.readAllBytes(Http.data("update/" + name).toPath());
				String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/download/" + name;
				answer = "<g3quay><row_count>1</row_count><row><version_id>" + release.getProperty("version_id")
						+ "</version_id><version>" + release.getProperty("version") + "</version><version_info>"
						+ Http.esc(release.getProperty("version_info")) + "</version_info><version_url>" + url
						+ "</version_url><download_url>" + url + "</download_url><file_name>" + name + "</file_name><max_id>"
						+ release.getProperty("max_id") + "</max_id><is_enforce>" + release.getProperty("is_enforce")
						+ "</is_enforce><file_size>" + apk.length + "</file_size><md5>" + md5(apk) + "</md5></row></g3quay>";
			}
		}
		// 客户端按 GBK 解码，不带 XML 声明
		Http.reply(ex, 200, answer, "GBK");
	}

	private static void download(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/download/".length());
		if (!name.equals(release.getProperty("file_name"))) {
			Http.reply(ex, 404, "no such file", "UTF-8");
			return;
		}
		Http.reply(ex, 200, Files.readAllBytes(Http.data("update/" + name).toPath()), "application/vnd.android.package-archive");
	}

	/** Compares dotted versions part by part, numerically where both parts are numbers. */
	private static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0", r = i < y.length ? y[i] : "0";
			int c;
			try {
				c = Integer.compare(Integer.parseInt(p), Integer.parseInt(r));
			} catch (NumberFormatException e) {
				c = p.compareTo(r);
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static String md5(byte[] data) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
