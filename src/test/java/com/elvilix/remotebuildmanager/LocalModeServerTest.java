/*
 * Starts a KBServer on a temporary folder holding a workflows file, then runs Main in a child JVM
 * in local mode with a home that points at it. Tests talk to Main's listener over sockets, read
 * Main's output log and inspect what the KBServer kept. All of this state is static and set up
 * once in @BeforeClass, so every test runs against the same process and the same growing log.
 */
package com.elvilix.remotebuildmanager;

import com.elvilix.kbserver.KBServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import static com.elvilix.remotebuildmanager.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A local-mode Main in a child JVM: its script listener, its stats and its workflow poll. */
public class LocalModeServerTest {

	/**
	 * HOST is both the Host in rbs.properties and the Machine of three of the four workflows; the
	 * fourth belongs to otherhost.
	 */
	private static final String HOST = "testhost.example";
	private static KBServer kb;
	private static File kbFolder;
	private static File home;
	private static File buildDir;
	private static int port;
	private static Process server;

	/**
	 * Only the timer workflow's CIMinutes is a parameter, so rewriting the file with a new value
	 * changes that one workflow and no other.
	 */
	private static String workflows(String timerMinutes) {
		return "quiet.Machine=" + HOST + "\nquiet.Owner=admin\nquiet.CIType=quietperiod\nquiet.CIMinutes=1\n"
				+ "quiet.SourceFilter=.xml\nquiet.Command=true\nquiet.BuildDirectory=" + buildDir + "\n"
				+ "timer.Machine=" + HOST + "\ntimer.Owner=admin\ntimer.CIType=timer\ntimer.CIMinutes=" + timerMinutes + "\n"
				+ "off.Machine=" + HOST + "\noff.Owner=admin\noff.CIType=disabled\noff.CIMinutes=1\n"
				+ "other.Machine=otherhost\nother.Owner=admin\nother.CIType=timer\nother.CIMinutes=1\n";
	}

	@BeforeClass
	public static void startServer() throws Exception {
		kbFolder = tempDir();
		buildDir = tempDir();
		write(new File(kbFolder, KBServer.WORKFLOWS_FILE), workflows("5"));
		kb = startKB(kbFolder);
		port = freePort();
		home = home(String.valueOf(port), HOST, "localhost", kb.getPort(), true);
		server = startJava(Main.class, home);
		// The log line shows that Main has fetched the workflow list at least once before any test
		// runs.
		waitUntil(30000, () -> log().contains("WF Started timer"));
	}

	@AfterClass
	public static void stopServer() {
		// The child JVM is killed without a clean shutdown.
		server.destroyForcibly();
		kb.stop();
	}

	private static String log() throws Exception {
		return read(new File(home, "logs/RemoteBuildOut.log"));
	}

	private static String send(String type, String body) throws Exception {
		// With a null type the header carries no OMMessageType line at all, only its Begin and End
		// markers.
		String header = type == null ? "" : "!!!OMMessageType:" + type + "\n";
		// the connection stays open while the receipt is awaited
		try (Socket s = new Socket("localhost", port)) {
			// readAllBytes returns only when Main closes the connection; the timeout makes it
			// throw if Main does neither within 10 s.
			s.setSoTimeout(10000);
			OutputStream out = s.getOutputStream();
			out.write(("!!!Begin:OMHEADER\n" + header + "!!!End:OMHEADER\n!!!Begin:OMMESSAGE\n" + body
					+ "!!!End:OMMESSAGE\n").getBytes(StandardCharsets.UTF_8));
			InputStream in = s.getInputStream();
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void scriptMessageRunsWithTheServersEnvironment() throws Exception {
		File out = new File(home, "script-out.txt");
		// $0 is the script file itself, so cut -c1-10 keeps the permission column of its ls -l
		// line. Output goes to a file so that it can be checked after the receipt arrives.
		String reply = send("SCRIPT", "echo \"$ELVILIX_REMOTE $ELVILIX_SERVER $(ls -l \"$0\" | cut -c1-10)\" > " + out + "\n");
		assertTrue(reply, reply.contains("!!!Receipt:OMOK"));
		// The receipt can arrive before the script has written its file, hence the polling.
		waitUntil(10000, () -> read(out).length() > 0);
		// the script file is open to its owner alone
		assertEquals("YES http://localhost:" + kb.getPort() + "/elvilix -rwx------\n", read(out));
	}

	@Test
	public void rspMessageIsWrittenToJobsAndSubmitted() throws Exception {
		File submitted = new File(home, "jobs/omsubmit.log");
		assertTrue(send("RSP", "-build one\n").contains("!!!Receipt:OMOK"));
		waitUntil(10000, () -> read(submitted).contains("-build one"));
		assertTrue(send("RSP", "UPDATE TARGETS\n").contains("!!!Receipt:OMOK"));
		waitUntil(10000, () -> read(submitted).contains("UPDATE TARGETS"));
		String log = read(submitted);
		// (?s) lets .* cross line breaks. The log must show omsubmit called with @ and a
		// jobs/omtemp_rbs_<digits> file, ending in .rsp for the first body and .cntl for UPDATE
		// TARGETS, each followed by that file's content.
		assertTrue(log, log.matches("(?s).*omsubmit @.*/jobs/omtemp_rbs_\\d+\\.rsp\n-build one\n.*"));
		assertTrue(log, log.matches("(?s).*omsubmit @.*/jobs/omtemp_rbs_\\d+\\.cntl\nUPDATE TARGETS\n.*"));
	}

	@Test
	public void messageWithoutTypeIsRefusedAndNotRun() throws Exception {
		File out = new File(home, "refused.txt");
		String reply = send(null, "touch " + out + "\n");
		assertTrue(reply, reply.contains("!!!Receipt:OMNOTOK"));
		// The pause gives a script that was wrongly accepted time to run, so an absent file means
		// it did not run.
		Thread.sleep(1000);
		assertFalse(out.exists());
	}

	@Test
	public void statsReachTheServer() throws Exception {
		// Stats are posted on Main's own schedule, so the test waits until one carrying LastUpdate
		// has arrived.
		waitUntil(20000, () -> kb.stats.containsKey(HOST) && kb.stats.get(HOST).getProperty("LastUpdate") != null);
		Properties stats = kb.stats.get(HOST);
		assertEquals(String.valueOf(port), stats.getProperty("PortNumber"));
		assertEquals("true", stats.getProperty("localMode"));
		assertTrue(stats.getProperty("LastUpdate"), stats.getProperty("LastUpdate").contains("-"));
		// KBRequest sends a String[] field as its length under the field name plus entries .0 to
		// .n-1, so ProcessData is a count and ProcessData.0 is the first line.
		assertTrue(Integer.parseInt(stats.getProperty("ProcessData")) > 0);
		assertTrue(stats.getProperty("ProcessData.0"), stats.getProperty("ProcessData.0").startsWith("top"));
	}

	@Test
	public void pollSkipsDisabledAndRestartsChangedWorkflows() throws Exception {
		waitUntil(10000, () -> log().contains("WF Started quiet"));
		// a poll that fails is followed by the next one
		new File(kbFolder, KBServer.WORKFLOWS_FILE).delete();
		// With the file gone, the KBServer cannot answer getCIList, so that poll fails.
		waitUntil(15000, () -> log().contains("Errors occurred while polling the CI list"));
		write(new File(kbFolder, KBServer.WORKFLOWS_FILE), workflows("6"));
		// split with limit -1 yields one piece more than there are matches, so a length of 3 means
		// timer started exactly twice: at startup, and again after its CIMinutes went from 5 to 6.
		waitUntil(30000, () -> log().split("WF Started timer", -1).length == 3);
		String log = log();
		assertTrue(log, log.contains("WF Changed timer"));
		assertTrue(log, log.contains("WF Killed timer"));
		// quiet is identical in both versions of the file; off is disabled; other is never
		// returned for HOST.
		assertFalse(log, log.contains("WF Changed quiet"));
		assertFalse(log, log.contains("WF Started off"));
		assertFalse(log, log.contains("WF Started other"));
	}
}
