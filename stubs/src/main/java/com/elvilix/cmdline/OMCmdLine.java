/*
 * STAND-IN for the Knowledge Base server's command line: "-BUILD <workflow> -SYNC" sends a build
 * request for the workflow to the server at kbURL's host and port and waits for its answer.
 */
package com.elvilix.cmdline;

import com.elvilix.integration.KBRequest;

import java.io.IOException;
import java.net.URL;

public class OMCmdLine {

	/** The first argument is not used by this stand-in. */
	public void run(boolean flag, String[] args, String kbURL) {
		String workflow = null;
		for (int i = 0; i + 1 < args.length; i++) {
			if (args[i].equalsIgnoreCase("-BUILD")) {
				workflow = args[i + 1];
			}
		}
		try {
			URL kb = new URL(kbURL);
			String answer = KBRequest.post("http://" + kb.getHost() + ":" + kb.getPort() + "/soap/servlet/openmakeserver",
					"build", null, "workflow", workflow).getProperty("status");
			System.out.println("Build " + workflow + ": " + answer);
		} catch (IOException e) {
			System.out.println("Build " + workflow + " failed: " + e);
		}
	}
}
