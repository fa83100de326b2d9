/*
 * STAND-IN for the client library's environment helper: the process's ELVILIX_* variables as
 * script lines, in the form com.elvilix.remotebuildmanager.ScriptExecutionManager writes itself.
 */
package com.elvilix.integration;

import java.util.Map;
import java.util.TreeMap;

public class OMEnvironment {

	/** Unix: NAME='value' then " export NAME"; Windows: set "NAME=value". */
	public static String getExportEnvVarString() {
		boolean windows = System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0;
		StringBuilder lines = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(System.getenv()).entrySet()) {
			if (!e.getKey().startsWith("ELVILIX_")) {
				continue;
			}
			if (windows) {
				lines.append("set \"").append(e.getKey()).append('=').append(e.getValue()).append("\"\n");
			} else {
				lines.append(e.getKey()).append("='").append(e.getValue().replace("'", "'\\''")).append("'\n");
				lines.append(" export ").append(e.getKey()).append('\n');
			}
		}
		return lines.toString();
	}
}
