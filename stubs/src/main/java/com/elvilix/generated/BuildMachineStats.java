/*
 * STAND-IN for the Knowledge Base server's generated type: a build machine's stats.
 */
package com.elvilix.generated;

public class BuildMachineStats {
	public String HostName;
	public Float IdleCPU;
	public boolean localMode;
	public boolean Online;
	public String OSType;
	public int PortNumber;
	public String[] ProcessData;
	public String LastUpdate;
}
