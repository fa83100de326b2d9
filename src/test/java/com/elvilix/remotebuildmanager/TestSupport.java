package com.elvilix.remotebuildmanager;

import com.elvilix.kbserver.KBServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/** Homes, a KB server stand-in and child JVMs for the tests. */
class TestSupport {

	static File tempDir() throws IOException {
		File dir = Files.createTempDirectory("rbs-test").toFile();
		dir.deleteOnExit();
		return dir;
	}

	static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}

	static String read(File file) throws IOException {
		return file.isFile() ? Files.readString(file.toPath()) : "";
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A KB server stand-in on a free port serving folder, which gets a version.properties. */
	static KBServer startKB(File folder) throws IOException {
		write(new File(folder, "elvilix/version.properties"), "version=7.00\n");
		KBServer kb = new KBServer(0, folder);
		kb.start();
		return kb;
	}

	/** A home folder whose rbs.properties holds the given settings. */
	static File home(String port, String host, String kbHost, int kbPort, boolean localMode) throws IOException {
		File home = tempDir();
		write(new File(home, "rbs.properties"), "Port=" + port + "\nHost=" + host + "\nHostAlias=" + host
				+ "\nKbHost=" + kbHost + "\nKbPort=" + kbPort + "\nLocalMode=" + localMode + "\n");
		return home;
	}

	/** Starts mainClass -home home in a child JVM with stubs/bin on PATH; output goes to home/out.txt. */
	static Process startJava(Class<?> mainClass, File home) throws Exception {
		String classes = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes,
				mainClass.getName(), "-home", home.getPath());
		pb.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		return pb.redirectErrorStream(true).redirectOutput(new File(home, "out.txt")).start();
	}

	static void waitUntil(long millis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
