/*
 * Runs ProcessCI threads inside the test JVM against a fresh KBServer per test, using the
 * temporary folder as home. The KBServer's builds list records each build request. Tests wait for
 * a count and then pause to show that no extra builds follow. Every test calls start, which sets
 * the thread field that @After interrupts and stops.
 */
package com.elvilix.remotebuildmanager;

import com.elvilix.generated.ContinuousIntegration;
import com.elvilix.kbserver.KBServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

import static com.elvilix.remotebuildmanager.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** ProcessCI threads started as Main starts them, requesting builds from the KB server stand-in. */
public class ProcessCITest {

	private KBServer kb;
	private File dir;
	private ProcessCI thread;

	@Before
	public void startServer() throws Exception {
		dir = tempDir();
		kb = startKB(dir);
	}

	@After
	@SuppressWarnings("deprecation")
	public void stopThreadAndServer() {
		thread.interrupt();
		thread.stop();
		kb.stop();
	}

	private void start(ContinuousIntegration wf) throws Exception {
		thread = new ProcessCI("http://localhost:" + kb.getPort() + "/elvilix", dir.getPath(), "0",
				new ThreadGroup("test"), wf, new HashMap<Object, Object>(), new HashMap<Object, ContinuousIntegration>());
		thread.setLogMgr(new RemoteBuildLogManager(new Config(dir.getPath())));
		thread.start();
	}

	private static ContinuousIntegration workflow(String name, String type) {
		ContinuousIntegration wf = new ContinuousIntegration();
		wf.WorkflowName = name;
		wf.CIType = type;
		// The tests rely on a CIMinutes of "0" to see a build within their 10-second waits.
		wf.CIMinutes = "0";
		return wf;
	}

	@Test
	public void quietperiodBuildsOnceAfterEachChangeThenQuiet() throws Exception {
		File build = new File(dir, "build");
		File pom = new File(build, "pom.xml");
		write(pom, "<project/>");
		write(new File(build, "notes.txt"), "not a source");
		File extra = new File(build, "extra.xml");
		write(extra, "<extra/>");
		ContinuousIntegration wf = workflow("quiet", "quietperiod");
		wf.BuildDirectory = build.getPath();
		// With this filter pom.xml and extra.xml count as sources, but notes.txt does not.
		wf.SourceFilter = ".xml,pom.xml";
		wf.Command = "pwd > ran.txt";
		start(wf);

		waitUntil(10000, () -> kb.builds.size() == 1);
		// pwd writes the working directory, so the command ran in BuildDirectory. The canonical
		// path is compared because pwd may print the path with symbolic links resolved.
		assertEquals(build.getCanonicalPath() + "\n", read(new File(build, "ran.txt")));
		Thread.sleep(500);
		assertEquals(1, kb.builds.size());

		File edited = new File(dir, "pom.xml.new");
		write(edited, "<project><version>2</version></project>");
		// The atomic move replaces pom.xml in one step, so no scan sees it missing or half
		// written.
		Files.move(edited.toPath(), pom.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		waitUntil(10000, () -> kb.builds.size() == 2);
		Thread.sleep(500);
		assertEquals(2, kb.builds.size());
		assertEquals("quiet", kb.builds.get(1));
		String log = read(new File(dir, "logs/RemoteBuildOut.log"));
		// The log must never show a nonzero "Change Cnt:" line directly followed by the workflow
		// execution line. That is, the build comes on a later scan that found no change.
		assertFalse("built on the scan that saw the change", log.matches("(?s).*Change Cnt:[1-9]\\d*\n\\* WORKFLOW EXECUTION.*"));

		// a deleted source is a change too, and then the sources are quiet again
		extra.delete();
		// extra.xml's deletion must yield exactly one more build, making three.
		waitUntil(10000, () -> kb.builds.size() == 3);
		Thread.sleep(500);
		assertEquals(3, kb.builds.size());
	}

	@Test
	public void timerRequestsABuild() throws Exception {
		start(workflow("nightly", "timer"));
		waitUntil(10000, () -> !kb.builds.isEmpty());
		assertEquals("nightly", kb.builds.get(0));
	}

	@Test
	public void threadEndsOnABadCIMinutesOrAnInterrupt() throws Exception {
		ContinuousIntegration timer = workflow("nightly", "timer");
		// "hourly" is not a number of minutes; the thread is expected to end within 5 s.
		timer.CIMinutes = "hourly";
		start(timer);
		thread.join(5000);
		assertFalse(thread.isAlive());

		ContinuousIntegration quiet = workflow("quiet", "quietperiod");
		quiet.BuildDirectory = dir.getPath();
		quiet.SourceFilter = ".xml";
		quiet.Command = "true";
		quiet.CIMinutes = "1";
		start(quiet);
		// Interrupting right after start, with a one-minute period, must end the thread without a
		// build; builds stays empty for both threads.
		thread.interrupt();
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertTrue(kb.builds.isEmpty());
	}
}
