/*
 * STAND-IN for the Knowledge Base server's generated type: a build machine's definition.
 */
package com.elvilix.generated;

public class BuildMachine {
	private String Name;
	private String OSType;
	private String URLString;
	private String LogDirectory;
	private boolean LocalMode;

	public void setName(String name) {
		Name = name;
	}

	public void setOSType(String osType) {
		OSType = osType;
	}

	public void setURLString(String url) {
		URLString = url;
	}

	public void setLogDirectory(String logDirectory) {
		LogDirectory = logDirectory;
	}

	public void setLocalMode(boolean localMode) {
		LocalMode = localMode;
	}
}
