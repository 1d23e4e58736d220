/*
 * Stand-in servers: starts, on this machine, every server the app talks to (portal, update, cells, terminal, config,
 * error log, WlanService, macbpss), one HTTP server on port 80 and one on 8080. stubs/hosts points the app's host
 * names here. `main` runs them on their own until the process ends.
 */
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

/**
 * Both servers bind to loopback only, so other machines cannot reach them; main joins its own
 * thread, which blocks until the process is killed.
 */
public class StandIns {
	private static HttpServer port80, port8080;

	/** Starts both ports once with every stand-in registered; later calls do nothing. */
	public static synchronized void start() {
		if (port80 != null) {
			return;
		}
		try {
			port80 = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
			port8080 = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 50);
		} catch (IOException e) {
			throw new IllegalStateException("stand-ins can't listen on 127.0.0.1:80/8080", e);
		}
		PortalStandIn.register(port80, port8080);
		UpdateStandIn.register(port80, port8080);
		CellsStandIn.register(port80, port8080);
		TerminalStandIn.register(port80, port8080);
		ConfigStandIn.register(port80, port8080);
		ErrorLogStandIn.register(port80, port8080);
		WlanServiceStandIn.register(port80, port8080);
		MacbpssStandIn.register(port80, port8080);
		port80.setExecutor(Executors.newCachedThreadPool());
		port8080.setExecutor(Executors.newCachedThreadPool());
		port80.start();
		port8080.start();
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stand-ins listening on 127.0.0.1:80 and 127.0.0.1:8080");
		Thread.currentThread().join();
	}
}
