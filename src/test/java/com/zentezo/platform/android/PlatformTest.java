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
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zentezo.g3wlan.client.smart.TestUtil;
import com.zentezo.g3wlan.client.smart.net.HttpDataTransfer;
import com.zentezo.g3wlan.client.smart.newupdate.Event;
import com.zentezo.g3wlan.client.smart.newupdate.IUpdate.StatusCode;
import com.zentezo.g3wlan.client.smart.newupdate.UpdateInfoRequest;
import com.zentezo.g3wlan.client.smart.newupdate.UpdateProcessor;
import com.zentezo.g3wlan.client.smart.utils.DESede;
import com.zentezo.platform.android.file.FileHandler;
import com.zentezo.platform.android.http.HttpClientHandler;
import com.zentezo.platform.android.http.HttpDownloadHandler;
import com.zentezo.platform.http.IAspHttpCallbackEx;

/**
 * Async HTTP and the file engine, the update download and the XML post of the config and error-log requests against a
 * server on 127.0.0.1; DESede.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
	/**
	 * Scheme, host and the port the OS picked. It is set once the server starts; the /login and
	 * /update answers use it to build absolute URLs.
	 */
	private static String base;
	/**
	 * Holds every /slow request until the cancel test counts it down. Once open it stays open, so
	 * any later /slow request would answer at once.
	 */
	private static final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Written by a server thread and read in a waitFor loop on the test thread, hence volatile.
	 */
	private static volatile boolean slowAnswered;
	/**
	 * 22 << 20 = 23,068,672 bytes. This is a multiple of 1 << 16, so the /big loop writes exactly
	 * BIG bytes in 352 chunks.
	 */
	private static final int BIG = 22 << 20;
	/**
	 * Downloads and FileHandler write under the Robolectric application's files directory.
	 */
	private final File filesDir = RuntimeEnvironment.getApplication().getFilesDir();

	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 lets the OS pick a free port, and a backlog of 0 means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A GET with no body echoes as "GET " with a trailing space, which the tests assert.
		server.createContext("/echo", ex -> answer(ex, ex.getRequestMethod() + " "
				+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		server.createContext("/slow", ex -> {
			try {
				// Blocks a pool thread until the latch opens. An interrupt is swallowed and the
				// handler answers anyway.
				release.await();
			} catch (InterruptedException e) {
			}
			answer(ex, "late");
			// Set only after the body is written. When the test sees the flag, the cancelled
			// request has had its answer sent.
			slowAnswered = true;
		});
		// getFirst gives null for a header that wasn't sent, and concatenation turns that into
		// "null", as the assertions expect.
		server.createContext("/headers", ex -> answer(ex, ex.getRequestHeaders().getFirst("Content-Type") + " "
				+ ex.getRequestHeaders().getFirst("X-Id") + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		// The Location is relative, so the client must resolve it against the request URL.
		server.createContext("/moved", ex -> redirect(ex, "/echo"));
		server.createContext("/login", ex -> {
			ex.getResponseHeaders().set("Set-Cookie", "s=1");
			// The cookie comes with the 302. It reaches /session only if the client stores cookies
			// from a redirect response.
			redirect(ex, base + "/session");
		});
		// String.valueOf makes a missing Cookie header read "null".
		server.createContext("/session", ex -> answer(ex, String.valueOf(ex.getRequestHeaders().getFirst("Cookie"))));
		// One row whose version_url points at /big on this server, so the update test downloads
		// all 22 MiB.
		server.createContext("/update", ex -> answer(ex, "<g3quay><row_count>1</row_count><row><version_url>" + base
				+ "/big</version_url><file_name>big.apk</file_name></row></g3quay>"));
		server.createContext("/big", ex -> {
			// The fixed length gives the client the whole size before any body arrives.
			// downloadReportsProgressAgainstTheWholeSize checks the reported total against it.
			ex.sendResponseHeaders(200, BIG);
			try (OutputStream out = ex.getResponseBody()) {
				for (int i = 0; i < BIG >> 16; i++) {
					out.write(new byte[1 << 16]);
				}
			}
		});
		// A cached pool keeps a /slow handler blocked on the latch from holding up other requests.
		// Without an executor, every exchange would run on the server's single dispatcher thread.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static void answer(HttpExchange ex, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		// The length counts UTF-8 bytes, not characters, so the declared size matches the body.
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		// A length of -1 means no body. close then ends the exchange, since no body stream is
		// written and closed.
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	/** Records what the handlers report; bodies and files are read while they are reported. */
	static class Recorder implements IAspHttpCallbackEx {
		/**
		 * All fields are volatile because handlers call back on their own threads while the test
		 * reads the fields in waitFor.
		 */
		volatile Integer status;
		volatile String body, file;
		volatile boolean error;
		volatile int total;

		public void handleRequestComplete(int id, int code, Hashtable headers, InputStream in, int len) {
			try {
				// Read inside the callback, while the stream is still open. A read error leaves
				// body null, but status is still set.
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException e) {
			}
			// status is written after body. Once a waiting test sees status non-null, the volatile
			// write order guarantees body is already visible.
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
			// Same order here: file is set after the file's contents are read, so body is ready
			// when a test sees file.
			file = path;
		}

		public void handleProgressChanged(int id, int down, int total) {
			// Only the latest total reported is kept.
			this.total = total;
		}

		public void handleRequestHeaders(int id, int len, Hashtable headers) {
		}
	}

	@Test
	public void getAndPostReportStatusAndBodyAndCancelSilences() throws Exception {
		HttpClientHandler http = new HttpClientHandler();
		Recorder get = new Recorder(), post = new Recorder(), cancelled = new Recorder();
		// The calls return at once; results arrive later through the recorders.
		http.get(base + "/echo", null, get);
		http.post(base + "/echo", null, "a=1", 3, post);
		// Cancelled with the id get returns, while the server handler is still blocked at the
		// latch, so the cancel comes before any answer.
		http.cancel(http.get(base + "/slow", null, cancelled));
		// Opening the latch lets the server answer the cancelled request, so the test can show
		// that no callback follows.
		release.countDown();
		// Waiting on slowAnswered makes sure the late answer was sent before the cancelled
		// recorder is checked.
		TestUtil.waitFor(() -> get.status != null && post.status != null && slowAnswered);
		assertEquals(200, (int) get.status);
		assertEquals("GET ", get.body);
		assertEquals(200, (int) post.status);
		assertEquals("POST a=1", post.body);
		// Gives any callback from the cancelled request time to arrive before its fields are
		// asserted empty.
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
	public void headersAndContentTypesReachTheServer() {
		HttpClientHandler http = new HttpClientHandler();
		Hashtable<String, String> id = new Hashtable<String, String>(), form = new Hashtable<String, String>();
		id.put("X-Id", "7");
		form.put("Content-Type", "application/x-www-form-urlencoded");
		Recorder get = new Recorder(), json = new Recorder(), again = new Recorder(), pairs = new Recorder();
		http.get(base + "/headers", id, get);
		// setHeader sets a default for later requests on this handler, so both following posts
		// send the JSON type though they pass no headers.
		http.setHeader("Content-Type", "application/json");
		http.post(base + "/headers", null, "{\"a\":1}", 7, json);
		http.post(base + "/headers", null, "{}", 2, again);
		// The per-request table overrides the default. The body "a&b=1" reaches the server as
		// "a=&b=1", so a form body is re-encoded with every key given a value.
		http.post(base + "/headers", form, "a&b=1", 5, pairs);
		TestUtil.waitFor(() -> get.status != null && json.status != null && again.status != null && pairs.status != null);
		// A GET sends no Content-Type and no body, but the per-request X-Id header arrives.
		assertEquals("null 7 ", get.body);
		assertEquals("application/json null {\"a\":1}", json.body);
		assertEquals("application/json null {}", again.body);
		assertEquals("application/x-www-form-urlencoded null a=&b=1", pairs.body);
		// The handler leaves the Content-Type in the caller's table as it was.
		assertEquals("application/x-www-form-urlencoded", form.get("Content-Type"));
	}

	@Test
	public void downloadReportsProgressAgainstTheWholeSize() {
		Recorder rec = new Recorder();
		new HttpDownloadHandler().downloadFile(base + "/big", null, new File(filesDir, "big.bin").getPath(), rec);
		TestUtil.waitFor(() -> rec.file != null);
		// total must be the full declared length, 23,068,672 bytes, not a chunk size or the
		// remaining bytes.
		assertEquals(BIG, rec.total);
	}

	@Test
	public void largeUpdatePackageProgressStaysWithinHundred() {
		// The value -1 marks "not reported yet" for the check and end statuses. The observer runs
		// on the update's threads, hence the atomics.
		AtomicInteger checked = new AtomicInteger(-1), last = new AtomicInteger(), ended = new AtomicInteger(-1);
		UpdateProcessor update = new UpdateProcessor();
		// Events other than CHECK_UPDATE are split into progress and every other status; the last
		// of those is taken as the end.
		update.addObserver((event, status, percent, data) -> {
			if (event == Event.CHECK_UPDATE) {
				checked.set(status);
			} else if (status == StatusCode.DOWNLOAD_PROGRESS_CHANGE) {
				last.set(percent);
			} else {
				ended.set(status);
			}
		});
		UpdateInfoRequest request = new UpdateInfoRequest();
		request.setUrl(base + "/update");
		update.setUpdateInfo(request);
		update.checkUpdate();
		// The /update document has row_count 1 and one row, which the check must report as an
		// update available.
		TestUtil.waitFor(() -> checked.get() == StatusCode.UPDATE_AVAILABLE);
		update.startUpdate(new File(filesDir, "update").getPath());
		// The test waits on DOWNLOAD_SUCCESS, not on progress, so last holds the final percent
		// reported before success.
		TestUtil.waitFor(() -> ended.get() == StatusCode.DOWNLOAD_SUCCESS);
		// the last chunk reported is the one before the whole file is in
		assertEquals(99, last.get());
	}

	@Test
	public void xmlPostFollowsRelativeRedirectAndKeepsTheSessionCookie() {
		HttpDataTransfer http = new HttpDataTransfer();
		// The body "x" is posted to /moved but comes back as "GET " from /echo: after the 302 the
		// client follows with a GET and drops the body.
		assertEquals("GET ", http.sendDataPost(false, base + "/moved", "x", 5000, 5000, "UTF-8"));
		// /login sets the cookie on its 302 and redirects to an absolute URL; /session echoes the
		// cookie back.
		assertEquals("s=1", http.sendDataPost(false, base + "/login", "x", 5000, 5000, "UTF-8"));
		// A later direct call still sends the cookie, so the session outlasts the call that
		// received it.
		assertEquals("s=1", http.sendDataPost(false, base + "/session", "x", 5000, 5000, "UTF-8"));
	}

	@Test
	public void readFileLeavesNoFileOpen() {
		FileHandler files = new FileHandler();
		files.setFilePath(filesDir.getPath());
		assertTrue(files.createFile("r.txt"));
		// Counts this process's open file descriptors through /proc/self/fd, so the test needs a
		// system with /proc. The slack of 50 against 100 reads allows for other threads opening
		// files meanwhile.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 100; i++) {
			files.readFile("r.txt");
		}
		assertTrue(new File("/proc/self/fd").list().length < open + 50);
	}

	@Test
	public void fileHandlerWritesReadsAndDeletesInItsDirectory() {
		FileHandler files = new FileHandler();
		files.setFilePath(new File(filesDir, "engine").getPath());
		assertTrue(files.createFile("a.txt"));
		// "hello\nwlan" reads back as "hellowlan": readFile joins lines without their line breaks.
		assertTrue(files.writeFile("a.txt", new ByteArrayInputStream("hello\nwlan".getBytes())));
		assertEquals("hellowlan", files.readFile("a.txt"));
		assertTrue(files.deleteFile("a.txt"));
		// Checks the disk directly, so deleteFile removed the file from the directory given to
		// setFilePath.
		assertFalse(new File(filesDir, "engine/a.txt").exists());
	}

	@Test
	public void desedeDecryptGivesTextBack() {
		// The test checks only that encrypt changes the text and that decrypt with the same key
		// restores it exactly.
		String text = "740394460005739873458374", key = "460005739873";
		String secret = DESede.encrypt(key, text);
		assertNotEquals(text, secret);
		assertEquals(text, DESede.decrypt(key, secret));
	}
}
