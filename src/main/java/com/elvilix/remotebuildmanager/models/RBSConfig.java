/*
 * Reads the remote build server's settings once, in the constructor, from a properties file under
 * a home folder, and hands them out through getters; only Host and HostAlias can be replaced
 * afterwards.
 */
package com.elvilix.remotebuildmanager.models;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 *  Settings of the Remote Build Server, read from rbs.properties in the home folder.
 *  A missing file or key leaves the value null (LocalMode false).
 */
public class RBSConfig {

	public static final String FILE_NAME = "rbs.properties";

	private String Port;
	private String Host;
	private String HostAlias;
	private String KbHost;
	private String KbPort;
	private boolean LocalMode = false;

	/**
	 * A null home falls back to the elvilix.home system property; if that is null too, File(null,
	 * FILE_NAME) resolves the name against the working directory. A file that cannot be read is
	 * treated like an empty one.
	 */
	public RBSConfig(String home) {
		if (home == null) {
			home = System.getProperty("elvilix.home");
		}
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(new File(home, FILE_NAME))) {
			p.load(in);
		} catch (IOException e) {
		}
		Port = p.getProperty("Port");
		Host = p.getProperty("Host");
		HostAlias = p.getProperty("HostAlias");
		KbHost = p.getProperty("KbHost");
		KbPort = p.getProperty("KbPort");
		// parseBoolean gives true only for "true" in any letter case, so "yes", "1" or a missing
		// key all give false.
		LocalMode = Boolean.parseBoolean(p.getProperty("LocalMode"));
	}

	public String getPort() {
		return Port;
	}

	public String getHost() {
		return Host;
	}

	public void setHost(String host) {
		Host = host;
	}

	public String getHostAlias() {
		return HostAlias;
	}

	public void setHostAlias(String hostAlias) {
		HostAlias = hostAlias;
	}

	public String getKbHost() {
		return KbHost;
	}

	public String getKbPort() {
		return KbPort;
	}

	public boolean getLocalMode() {
		return LocalMode;
	}
}
