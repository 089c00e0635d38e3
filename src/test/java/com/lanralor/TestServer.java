/*
 * Manages one server child process shared by all tests in the JVM. start does nothing while the
 * process is alive and refuses a port that something else already holds. Otherwise it launches the
 * server with the current JVM's java binary in single-file source mode and polls the port until it
 * accepts connections. A shutdown hook calls stop, so the child is destroyed when the test JVM
 * exits.
 */
package com.lanralor;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Starts the stand-in server (stubs/server) on 127.0.0.1:8180, where config.json points the app,
 * with a fresh folder for what it receives, and stops it again. Tests that talk to the server
 * call start() first.
 */
public final class TestServer
{
	public static final int PORT = 8180;
	private static Process process;
	/** Where the running server saves what it receives. */
	public static File received;

	private TestServer()
	{
	}

	public static synchronized void start() throws Exception
	{
		if (process != null && process.isAlive()) {
			return;
		}
		// Reached only when this class has no live process, so an open port means another program
		// holds it.
		if (isUp()) {
			throw new IllegalStateException("Port " + PORT + " is taken: stop the server running there first");
		}
		received = Files.createTempDirectory("standin-received").toFile();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder(java, "stubs/server/StandInServer.java", "--port=" + PORT, "--https-port=0",
				"--received=" + received.getAbsolutePath()).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(TestServer::stop));
		// Polls every 100 ms for at most 300 tries, about 30 seconds, and fails early if the child
		// process exits.
		for (int i = 0; i < 300 && !isUp(); i++) {
			if (!process.isAlive()) {
				throw new IllegalStateException("The stand-in server stopped: exit " + process.exitValue());
			}
			Thread.sleep(100);
		}
		if (!isUp()) {
			throw new IllegalStateException("The stand-in server did not start");
		}
	}

	public static synchronized void stop()
	{
		if (process != null) {
			process.destroy();
			try {
				process.waitFor();
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			process = null;
		}
	}

	static boolean isUp()
	{
		try (Socket socket = new Socket("127.0.0.1", PORT)) {
			return true;
		}
		catch (IOException e) {
			return false;
		}
	}
}
