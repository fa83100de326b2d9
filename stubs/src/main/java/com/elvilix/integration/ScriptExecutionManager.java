/*
 * STAND-IN for the client library's script runner: writes the script to a temporary file, runs
 * it with /bin/sh (cmd.exe /C on Windows) and waits for it.
 */
package com.elvilix.integration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class ScriptExecutionManager {

	private String script;

	public void setScript(int type, String script) {
		this.script = script;
	}

	public void runScript() throws IOException, InterruptedException {
		boolean windows = System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0;
		File file = File.createTempFile("omtemp_ci_", windows ? ".bat" : ".sh");
		try {
			Files.writeString(file.toPath(), script);
			ProcessBuilder pb = windows ? new ProcessBuilder("cmd.exe", "/C", file.getPath())
					: new ProcessBuilder("/bin/sh", file.getPath());
			pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
		} finally {
			file.delete();
		}
	}
}
