package com.zentezo.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zentezo.g3wlan.client.smart.TestUtil;
import com.zentezo.g3wlan.client.smart.utils.DESede;
import com.zentezo.platform.android.file.FileHandler;
import com.zentezo.platform.android.http.HttpClientHandler;
import com.zentezo.platform.android.http.HttpDownloadHandler;
import com.zentezo.platform.http.IAspHttpCallbackEx;

/** J27 async HTTP and the file engine against a server on 127.0.0.1, J28 DESede. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
	private static String base;
	private static final CountDownLatch release = new CountDownLatch(1);
	private static volatile boolean slowAnswered;
	private final File filesDir = RuntimeEnvironment.getApplication().getFilesDir();

	@BeforeClass
	public static void startServer() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", ex -> answer(ex, ex.getRequestMethod() + " "
				+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		server.createContext("/slow", ex -> {
			try {
				release.await();
			} catch (InterruptedException e) {
			}
			answer(ex, "late");
			slowAnswered = true;
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static void answer(HttpExchange ex, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Records what the handlers report; bodies and files are read while they are reported. */
	static class Recorder implements IAspHttpCallbackEx {
		volatile Integer status;
		volatile String body, file;
		volatile boolean error;

		public void handleRequestComplete(int id, int code, Hashtable headers, InputStream in, int len) {
			try {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException e) {
			}
			status = code;
		}

		public void handleRequestError(int id, int code) {
			error = true;
		}

		public void handleDownloadFileFinish(int id, String path) {
			try {
				body = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
			} catch (IOException e) {
			}
			file = path;
		}

		public void handleProgressChanged(int id, int down, int total) {
		}

		public void handleRequestHeaders(int id, int len, Hashtable headers) {
		}
	}

	@Test
	public void getAndPostReportStatusAndBodyAndCancelSilences() throws Exception {
		HttpClientHandler http = new HttpClientHandler();
		Recorder get = new Recorder(), post = new Recorder(), cancelled = new Recorder();
		http.get(base + "/echo", null, get);
		http.post(base + "/echo", null, "a=1", 3, post);
		http.cancel(http.get(base + "/slow", null, cancelled));
		release.countDown();
		TestUtil.waitFor(() -> get.status != null && post.status != null && slowAnswered);
		assertEquals(200, (int) get.status);
		assertEquals("GET ", get.body);
		assertEquals(200, (int) post.status);
		assertEquals("POST a=1", post.body);
		Thread.sleep(300);
		assertNull(cancelled.status);
		assertFalse(cancelled.error);
	}

	@Test
	public void downloadReportsItsFile() {
		String path = new File(filesDir, "got.txt").getPath();
		Recorder rec = new Recorder();
		new HttpDownloadHandler().downloadFile(base + "/echo", null, path, rec);
		TestUtil.waitFor(() -> rec.file != null);
		assertEquals(path, rec.file);
		assertEquals("GET ", rec.body);
	}

	@Test
	public void fileHandlerWritesReadsAndDeletesInItsDirectory() {
		FileHandler files = new FileHandler();
		files.setFilePath(new File(filesDir, "engine").getPath());
		assertTrue(files.createFile("a.txt"));
		assertTrue(files.writeFile("a.txt", new ByteArrayInputStream("hello\nwlan".getBytes())));
		assertEquals("hellowlan", files.readFile("a.txt"));
		assertTrue(files.deleteFile("a.txt"));
		assertFalse(new File(filesDir, "engine/a.txt").exists());
	}

	@Test
	public void desedeDecryptGivesTextBack() {
		String text = "740394460005739873458374", key = "460005739873";
		String secret = DESede.encrypt(key, text);
		assertNotEquals(text, secret);
		assertEquals(text, DESede.decrypt(key, secret));
	}
}
