package com.fenvavel.testing;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/**
 * Runs the replacement cloud backend and WiFi reader, stubs/server/CloudServer.java, as a separate
 * process (the test JVM's own java, from the project root) on 127.0.0.1 ports 80, 443 and 23. Each
 * start is a fresh process with an empty store; the process also ends when the test JVM does.
 */
public class StubServer {

	private static final int[] PORTS = {80, 443, 23};
	/** The loopback address it binds; stubs/hosts (or the file jdk.net.hosts.file names) points there. */
	private static final String ADDRESS = System.getProperty("fenvavel.stub.address", "127.0.0.1");

	private final String readerTagFile;
	private Process process;
	private File log;

	private StubServer(String readerTagFile) {
		this.readerTagFile = readerTagFile;
	}

	/** Starts a server whose reader answers with the tags of the file fenvavel.reader.tags names. */
	public static StubServer start() {
		return start(System.getProperty("fenvavel.reader.tags", "stubs/reader-tags.txt"));
	}

	/** Starts a server whose reader answers with the tags of the given file. */
	public static StubServer start(String readerTagFile) {
		StubServer server = new StubServer(readerTagFile);
		server.launch();
		return server;
	}

	/** Stops the server and starts a fresh one: everything pushed to it is gone. */
	public void restart() {
		stop();
		launch();
	}

	private void launch() {
		for (int port : PORTS) {
			if (answers(port)) {
				throw new IllegalStateException(ADDRESS + ":" + port + " is already taken (another server running?)");
			}
		}
		try {
			log = File.createTempFile("stub-server", ".log");
			log.deleteOnExit();
			String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
			// The two flags make the launcher's compile of the source about twice as fast.
			process = new ProcessBuilder(java, "-XX:TieredStopAtLevel=1", "-XX:+UseSerialGC", "stubs/server/CloudServer.java",
					"--reader-tags=" + readerTagFile, "--bind=" + ADDRESS, "--exit-on-stdin-eof=true").redirectErrorStream(true).redirectOutput(log).start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		long deadline = System.currentTimeMillis() + 60000;
		for (int port : PORTS) {
			while (!answers(port)) {
				if (!process.isAlive() || System.currentTimeMillis() > deadline) {
					stop();
					throw new IllegalStateException("the stub server did not start:\n" + readLog());
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/** Stops the server; until the next start every request to it fails to connect. */
	public void stop() {
		if (process == null) {
			return;
		}
		process.destroy();
		try {
			if (!process.waitFor(10, TimeUnit.SECONDS)) {
				process.destroyForcibly().waitFor();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		process = null;
	}

	/** What the server printed so far: one line a request. */
	public String readLog() {
		try {
			return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Sends a request to the server as the app would (its host names resolve here through
	 * stubs/hosts) and returns the answer's body, e.g. to make rows on the server or read what the
	 * app pushed. A status other than 2xx throws.
	 */
	public static String call(String method, String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = connection.getResponseCode();
		if (status < 200 || status >= 300) {
			throw new IOException(method + " " + url + " answered " + status);
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static boolean answers(int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(ADDRESS, port), 200);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
