package com.elvilix.remotebuildmanager;

public interface RemoteBuildLogConstants
{
	final String OUT_LBL = "RemoteBuildOut.log";
	final int OUT = 1;
	final String ERR_LBL = "RemoteBuildErr.log";
 	final int ERR = 2;
 	final int EMPTY = -1;
 	
 	final String START_LBL = "RemoteBuildStartup.log";
 	final int START = 3;
 	
 	final int HEADER = 1;
 	final int BODY = 2;
 	final int FOOTER = 3;
}
