/*
 * STAND-IN for the Knowledge Base server's interface: asks the server over HTTP (see KBRequest).
 */
package com.elvilix.integration;

import java.io.IOException;

public class ServerInterface {

	private final String kbAddress;

	ServerInterface(String kbAddress) {
		this.kbAddress = kbAddress;
	}

	public boolean isLicensedBuildServer(String host) throws IOException {
		return Boolean.parseBoolean(KBRequest.post(kbAddress, "isLicensedBuildServer", null, "host", host).getProperty("licensed"));
	}
}
