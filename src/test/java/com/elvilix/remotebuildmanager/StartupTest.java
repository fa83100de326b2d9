/*
 * Runs Main and CITest as child JVMs against one KBServer that serves the stubs/kb folder for the
 * whole class, then checks exit codes and what the programs wrote to logs or out.txt. The KBServer
 * answers every licence check with false, so only homes with LocalMode true get past it.
 */
package com.elvilix.remotebuildmanager;

import com.elvilix.kbserver.KBServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import static com.elvilix.remotebuildmanager.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Main and CITest started as programs against the KB server stand-in with the shipped data. */
public class StartupTest {

	private static KBServer kb;

	@BeforeClass
	public static void startKB() throws Exception {
		kb = new KBServer(0, new File("stubs/kb"));
		kb.start();
	}

	@AfterClass
	public static void stopKB() {
		kb.stop();
	}

	private static int exitCode(Class<?> mainClass, File home) throws Exception {
		Process p = startJava(mainClass, home);
		// Fails if the program is still running after 30 s; exitValue is only read once the
		// process has ended.
		assertTrue("still running", p.waitFor(30, TimeUnit.SECONDS));
		return p.exitValue();
	}

	@Test
	public void serverIsRefusedAtTheLicence() throws Exception {
		// LocalMode is false here, so the refused licence check must end Main with exit code 1.
		File home = home(String.valueOf(freePort()), "localhost", "localhost", kb.getPort(), false);
		assertEquals(1, exitCode(Main.class, home));
		String log = read(new File(home, "logs/RemoteBuildStartup.log"));
		assertTrue(log, log.contains("Connected to Knowledge Base Server"));
		assertTrue(log, log.contains("localhost failed Remote Build Server license validation"));
	}

	@Test
	public void serverWithoutKbHostOrPortNumberExits() throws Exception {
		for (String port : new String[] {"52001", "not-a-number"}) {
			// First pass: port 52001 with an empty KbHost. Second pass: port "not-a-number" with
			// KbHost localhost. Both must exit 1 with the same message and no
			// NullPointerException.
			String kbHost = port.equals("52001") ? "" : "localhost";
			File home = home(port, "localhost", kbHost, kb.getPort(), true);
			assertEquals(1, exitCode(Main.class, home));
			String out = read(new File(home, "out.txt"));
			assertTrue(out, out.contains("Unable to retrieve the server location"));
			assertFalse(out, out.contains("NullPointerException"));
		}
	}

	@Test
	public void serverWhosePortIsTakenExits() throws Exception {
		// The ServerSocket stays open inside the try, so its port is taken while Main tries to use
		// it.
		try (ServerSocket taken = new ServerSocket(0)) {
			File home = home(String.valueOf(taken.getLocalPort()), "localhost", "localhost", kb.getPort(), true);
			assertEquals(1, exitCode(Main.class, home));
			String log = read(new File(home, "logs/RemoteBuildErr.log"));
			assertTrue(log, log.contains("Unable to start OMRemoteBuildManager"));
		}
	}

	@Test
	public void ciTestListsTheFixedHostsWorkflows() throws Exception {
		File home = home(String.valueOf(freePort()), "localhost", "localhost", kb.getPort(), true);
		assertEquals(0, exitCode(CITest.class, home));
		String out = read(new File(home, "out.txt"));
		// The workflows listed are those of buildhost01.example, although Host in rbs.properties
		// is localhost.
		assertTrue(out, out.contains("Fetch CI List for buildhost01.example\nCI Count=3\n"
				+ "nightly-disabled admin\nnightly-quiet admin\nnightly-timer admin\n"));

		// With LocalMode false, CITest must stop at the licence check with exit code 1.
		home = home(String.valueOf(freePort()), "localhost", "localhost", kb.getPort(), false);
		assertEquals(1, exitCode(CITest.class, home));
		out = read(new File(home, "out.txt"));
		assertTrue(out, out.contains("buildhost01.example failed Remote Build Server license validation"));
	}
}
