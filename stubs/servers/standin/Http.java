/*
 * 服务器替身共用的 HTTP 管道（不替代任何服务器）：读请求体、写应答、读 XML 请求、读 stubs/data/ 下的数据文件。
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;

/**
 * Gives the handlers shared helpers: bodies are read and written whole in the caller's charset, a
 * reply with an empty body sends length -1 so no body follows, unparsable XML yields null, and
 * data files resolve against the stubs.dir property, with a missing file raising
 * IllegalStateException.
 */
public final class Http {
	private Http() {
	}

	/** The request body decoded with charset. */
	public static String body(HttpExchange ex, String charset) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), charset);
	}

	/** Answers status with body encoded in charset, as text/xml. */
	public static void reply(HttpExchange ex, int status, String body, String charset) throws IOException {
		reply(ex, status, body.getBytes(charset), "text/xml; charset=" + charset);
	}

	public static void reply(HttpExchange ex, int status, byte[] body, String contentType) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The root element of an XML text, or null when the text is not XML. */
	public static Element xml(String text) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(text.trim().getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		} catch (Exception e) {
			return null;
		}
	}

	/** The trimmed text of the first element named tag under parent, "" when there is none. */
	public static String text(Element parent, String tag) {
		NodeList list = parent.getElementsByTagName(tag);
		return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
	}

	/** Text made safe inside an XML element. */
	public static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The current time as the app writes it: yyyy-MM-dd HH:mm:ss. */
	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
	}

	/** A file under stubs/data/ (-Dstubs.dir names stubs/, default ./stubs). */
	public static File data(String name) {
		return new File(System.getProperty("stubs.dir", "stubs"), "data/" + name);
	}

	/** The lines of a data file (UTF-8), leaving out blank lines and lines starting with '#'. */
	public static List<String> lines(String name) {
		List<String> out = new ArrayList<String>();
		try {
			for (String line : Files.readAllLines(data(name).toPath(), StandardCharsets.UTF_8)) {
				if (line.trim().length() > 0 && !line.startsWith("#")) {
					out.add(line);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("stand-in data file missing: " + data(name), e);
		}
		return out;
	}
}
