/*
 * STAND-IN for the Knowledge Base server's generated type: one continuous-integration workflow.
 */
package com.elvilix.generated;

public class ContinuousIntegration {
	public String Adapter;
	public String BuildDirectory;
	public String CIMinutes;
	public String CIType;
	public String Command;
	public String Machine;
	public String Owner;
	public String PublicBuild;
	public String SourceFilter;
	public String Type;
	public String WorkflowName;
}
