/*
 * Each test gets a fresh KBServer serving a temporary folder and an OMCacheManager whose cache
 * directory lies under that folder, pointed at the server's /elvilix URL. Tests write jars with a
 * chosen Specification-Version and one marker entry, either into the served folder or into the
 * cache, then call GetURL. They open the file it returns to see which copy it points at. The
 * assertions expect the cached file URL once a copy is cached, and the remote URL when nothing
 * usable is cached.
 */
package com.elvilix.remotebuildmanager;

import com.elvilix.kbserver.KBServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static com.elvilix.remotebuildmanager.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** OMCacheManager caching jars from the KB server stand-in's /elvilix/ folder. */
public class OMCacheManagerTest {

	private KBServer kb;
	private File dir;
	private File cache;
	private OMCacheManager manager;

	@Before
	public void startServer() throws Exception {
		dir = tempDir();
		kb = startKB(dir);
		cache = new File(dir, "cache");
		cache.mkdirs();
		manager = new OMCacheManager(new RemoteBuildLogManager(new Config(dir.getPath())),
				"http://localhost:" + kb.getPort() + "/elvilix");
		manager.setCacheDir(cache.getPath());
	}

	@After
	public void stopServer() {
		kb.stop();
	}

	/** Writes a jar with the given Specification-Version and one entry named entry. */
	private static void jar(File file, String version, String entry) throws Exception {
		Manifest m = new Manifest();
		m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		m.getMainAttributes().putValue(OMCacheManager.TITLE, "omlib");
		m.getMainAttributes().putValue(OMCacheManager.SPEC_VERSION, version);
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), m)) {
			out.putNextEntry(new JarEntry(entry));
			// The entry is empty; only its name matters, as the marker cachedEntry looks for.
			out.closeEntry();
		}
	}

	private static String cachedEntry(URL url) throws Exception {
		try (JarFile jar = new JarFile(new File(url.toURI()))) {
			// The "server" marker is checked first; a jar with neither marker gives "".
			return jar.getJarEntry("server") != null ? "server" : jar.getJarEntry("local") != null ? "local" : "";
		}
	}

	@Test
	public void cachesThenReusesUntilTheServersVersionChanges() throws Exception {
		File served = new File(dir, "elvilix/omlib.jar");
		jar(served, "1", "server");
		URL url = manager.GetURL("omlib.jar");
		assertEquals(new File(cache, "omlib.jar").toURI().toURL(), url);
		assertEquals("server", cachedEntry(url));

		// The cached copy is overwritten with the same version "1" but a different marker. The
		// next call keeps it, so reuse is decided by version, not by content.
		jar(new File(cache, "omlib.jar"), "1", "local");
		assertEquals(url, manager.GetURL("omlib.jar"));
		assertEquals("local", cachedEntry(url));

		// Version 2 on the server makes GetURL fetch again, and the marker returns to "server".
		jar(served, "2", "server");
		assertEquals(url, manager.GetURL("omlib.jar"));
		assertEquals("server", cachedEntry(url));
	}

	/** A server that answers each request with the first chunk of a body, then closes the connection. */
	private static ServerSocket cutShortServer() throws IOException {
		ServerSocket server = new ServerSocket(0);
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					String line;
					// The request headers are read up to the blank line before answering.
					while ((line = in.readLine()) != null && !line.isEmpty()) {
					}
					// The body is declared chunked and only one 4-byte chunk is sent, with no
					// terminating zero-length chunk. Closing the socket then cuts the body short.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\nPK\3\4\r\n".getBytes());
				} catch (IOException e) {
					// Any IOException ends the loop, including accept failing once the test closes
					// the ServerSocket. The daemon flag keeps the thread from holding the JVM
					// open.
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return server;
	}

	@Test
	public void aDownloadCutShortIsNotUsed() throws Exception {
		try (ServerSocket server = cutShortServer()) {
			URL remote = new URL("http://localhost:" + server.getLocalPort() + "/elvilix/omlib.jar");
			// Replaces the manager from @Before with one pointed at the cut-short server.
			manager = new OMCacheManager(new RemoteBuildLogManager(new Config(dir.getPath())),
					"http://localhost:" + server.getLocalPort() + "/elvilix");
			manager.setCacheDir(cache.getPath());
			assertEquals(remote, manager.GetURL("omlib.jar"));
			// A partial download leaves no file in the cache, and the remote URL is returned
			// instead.
			assertFalse(new File(cache, "omlib.jar").exists());

			jar(new File(cache, "omlib.jar"), "1", "local");
			// Even with a version 1 copy in the cache, the failed check against the server still
			// yields the remote URL.
			assertEquals(remote, manager.GetURL("omlib.jar"));
		}
	}

	@Test
	public void localOnlyKeepsAnOutdatedCopyAndAnUncachedJarStaysRemote() throws Exception {
		jar(new File(dir, "elvilix/omlib.jar"), "2", "server");
		jar(new File(cache, "omlib.jar"), "1", "local");
		// In local-only mode the cached version 1 is returned, although the server holds version
		// 2.
		manager.setLocalOnly(true);
		URL url = manager.GetURL("omlib.jar");
		assertEquals(new File(cache, "omlib.jar").toURI().toURL(), url);
		assertEquals("local", cachedEntry(url));

		manager.setLocalOnly(false);
		// absent.jar is neither cached nor served, since the KBServer answers 404, so the result
		// is the base URL plus the name.
		assertEquals(new URL("http://localhost:" + kb.getPort() + "/elvilix/absent.jar"), manager.GetURL("absent.jar"));
	}
}
