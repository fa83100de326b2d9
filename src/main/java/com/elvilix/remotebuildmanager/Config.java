/*
 * Derives the build agent's working paths from a home directory, taken from the argument or else
 * from the elvilix.home system property, with the jobs, logs and license folders placed beneath
 * it. It also records the local host name and its short form, and can replace the shared OS list
 * from oslist.properties. The three shorter constructors delegate to the full one with debug off.
 */
package com.elvilix.remotebuildmanager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.util.StringTokenizer;

/**
 *  Simple locator for the default path of the remote build agent.
 */
public class Config {

	public String ElvilixHome = null;
	public String ElvilixTask = null;
	public String ElvilixLog = null;
	/**
	 * Static, so a constructor that finds oslist.properties replaces the list for every instance;
	 * an empty file sets it to null.
	 */
	public static String OSList = "Windows Java AIX HP-UX Solaris Linux zOS USS";
	public String ElvilixLicense = null;
	public String ElvilixHost = "";
	public String ElvilixHostShort = "";
	private String ElvilixServer = "";
	public String RemoteBuildLog = null;
	private boolean Debug = false;
	
	public Config() {
		this(null, false, null);
	}
	
	public Config(String home) {
		this(home, false, null);
	}

	public Config(String home, String openmakeserver) {
		this(home, false, openmakeserver);
	}
	
	/**
	 * Any exception here, including an unset elvilix.home when home is null, leaves host and
	 * server empty; paths already derived keep their values.
	 */
	public Config(String home, boolean debug, String openmakeserver) {

		try {
			if (home == null) {
				ElvilixHome = System.getProperty("elvilix.home");
			} else {
				ElvilixHome = home;
			}

			// A home ending in either separator is kept; otherwise "/" is appended, so "/opt/elx"
			// becomes "/opt/elx/" and the jobs path becomes "/opt/elx/jobs/".
			if (ElvilixHome.endsWith("\\") || ElvilixHome.endsWith("/")) {

			} else {
				ElvilixHome = ElvilixHome + "/";
			}

			ElvilixTask = ElvilixHome + "jobs/";
			ElvilixLog = ElvilixHome + "logs/";
			ElvilixLicense = ElvilixHome + "license/";
			RemoteBuildLog = ElvilixHome + "logs/";
			Debug = debug;

			ElvilixHost = InetAddress.getLocalHost().getHostName();
			// Keeps the first dot-separated label, so "build01.corp.local" gives "build01".
			ElvilixHostShort = new StringTokenizer(ElvilixHost, ".").nextToken();
			File oslistProps = new File(ElvilixHome + "oslist.properties");
			if (oslistProps.exists()) {
				try (BufferedReader reader = new BufferedReader(new FileReader(oslistProps))) {
					OSList = reader.readLine();
				}
			}
			// A null server leaves the empty default.
			if (openmakeserver != null)
				setElvilixServer(openmakeserver);

		}catch (Exception e) {

			ElvilixHost = "";
			ElvilixHostShort = "";
			ElvilixServer = "";
		}

	}

	public boolean getDebug() {
		return Debug;
	}
	
	void setDebug(boolean b) {
		Debug = b;
	}

	public String getElvilixServer() {
		return ElvilixServer;
	}

	void setElvilixServer(String oms) {
		ElvilixServer = oms;
	}
}
