/*
 * STAND-IN for the Knowledge Base server's generated client: fetches a host's workflows from the
 * server's address over HTTP (see com.elvilix.integration.KBRequest). The answer holds
 * <WorkflowName>.<field>=value lines.
 */
package com.elvilix.generated;

import com.elvilix.integration.KBRequest;

import java.io.IOException;
import java.util.Properties;
import java.util.TreeMap;

public class TaskListManager {

	private String address;

	public void setAddress(String address) {
		this.address = address;
	}

	public ContinuousIntegration[] getCIList(String host) throws IOException {
		Properties answer = KBRequest.post(address, "getCIList", null, "host", host);
		TreeMap<String, ContinuousIntegration> workflows = new TreeMap<String, ContinuousIntegration>();
		try {
			for (String key : answer.stringPropertyNames()) {
				String name = key.substring(0, key.lastIndexOf('.'));
				ContinuousIntegration ci = workflows.computeIfAbsent(name, n -> new ContinuousIntegration());
				ci.WorkflowName = name;
				ContinuousIntegration.class.getField(key.substring(name.length() + 1)).set(ci, answer.getProperty(key));
			}
		} catch (ReflectiveOperationException e) {
			throw new IOException("Unexpected workflow list entry: " + e.getMessage(), e);
		}
		return workflows.values().toArray(new ContinuousIntegration[0]);
	}
}
