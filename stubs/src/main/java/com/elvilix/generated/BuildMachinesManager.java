/*
 * STAND-IN for the Knowledge Base server's generated client: posts build machines and their
 * stats to the server's address over HTTP (see com.elvilix.integration.KBRequest).
 */
package com.elvilix.generated;

import com.elvilix.integration.KBRequest;

import java.io.IOException;

public class BuildMachinesManager {

	private String address;

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public void setBuildMachine(BuildMachine machine) throws IOException {
		KBRequest.post(address, "setBuildMachine", machine);
	}

	public void setBuildMachineStats(BuildMachineStats stats) throws IOException {
		KBRequest.post(address, "setBuildMachineStats", stats);
	}
}
