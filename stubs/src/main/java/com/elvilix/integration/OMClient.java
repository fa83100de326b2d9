/*
 * STAND-IN for the Knowledge Base server's client: connects to the server and hands out its
 * ServerInterface, over HTTP (see KBRequest).
 */
package com.elvilix.integration;

import java.io.IOException;

public class OMClient {

	private String kbAddress;

	public OMClient(String kbAddress, String htmlAddress) {
		this.kbAddress = kbAddress;
	}

	public void setKBAddress(String kbAddress) {
		this.kbAddress = kbAddress;
	}

	/** Throws when the server does not answer. */
	public void connect() throws IOException {
		KBRequest.post(kbAddress, "connect", null);
	}

	public ServerInterface getServerInterface() {
		return new ServerInterface(kbAddress);
	}
}
