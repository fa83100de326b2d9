package com.elvilix.remotebuildmanager;

/**
 *  Used to manage the LogFiles in the Remote Build Server.<br>
 *
 */
public class RemoteBuildLogManager implements RemoteBuildLogConstants
{
	private java.io.File outFile;
	private java.io.PrintWriter outPW;
	
	private java.io.File errFile;
	private java.io.PrintWriter errPW;
	
	private java.io.File startFile;
	private java.io.PrintWriter startPW;
	
	static final String HEAD_START_LBL = "\n************************************************************************\n* ";
	static final String HEAD_END_LBL = "\n*";

	static final String BODY_START_LBL = "* ";
	static final String BODY_END_LBL = "";
	
	static final String FOOT_START_LBL = "*";
	static final String FOOT_END_LBL = "\n************************************************************************\n";


	private com.elvilix.remotebuildmanager.Config config;
	static final String VERSION_FILE = "version.properties";

	public RemoteBuildLogManager(com.elvilix.remotebuildmanager.Config c) throws java.io.IOException
	{
		if( c == null )
		{
			throw new java.io.IOException("An error occurred while attepmting to construct RemoteBuildLogManager: Config class is NULL." );
		}
		config = c;

		try
		{
			(new java.io.File(config.ElvilixTask) ).mkdirs();
			(new java.io.File(config.RemoteBuildLog) ).mkdirs();
			
			outFile = new java.io.File(config.RemoteBuildLog + RemoteBuildLogConstants.OUT_LBL);
			if (outFile.exists()){
				outFile.delete();
			}
			java.io.FileOutputStream out = new java.io.FileOutputStream(config.RemoteBuildLog + RemoteBuildLogConstants.OUT_LBL,true);
			java.io.OutputStreamWriter outW = new java.io.OutputStreamWriter(out);
			outPW = new java.io.PrintWriter( new java.io.BufferedWriter( outW ), true);
			
			errFile = new java.io.File(config.RemoteBuildLog + RemoteBuildLogConstants.ERR_LBL);
			if (errFile.exists()){
				errFile.delete();
			}
			java.io.FileOutputStream err = new java.io.FileOutputStream(config.RemoteBuildLog + RemoteBuildLogConstants.ERR_LBL,true);
			java.io.OutputStreamWriter errW = new java.io.OutputStreamWriter(err);
			errPW = new java.io.PrintWriter( new java.io.BufferedWriter(errW), true);
			
			startFile = new java.io.File(config.RemoteBuildLog + RemoteBuildLogConstants.START_LBL);
			if (startFile.exists()){
				startFile.delete();
			}
			java.io.FileOutputStream start = new java.io.FileOutputStream(config.RemoteBuildLog + RemoteBuildLogConstants.START_LBL,true);
			java.io.OutputStreamWriter startW = new java.io.OutputStreamWriter(start);
			startPW = new java.io.PrintWriter( new java.io.BufferedWriter( startW), true);
		}
		catch (java.io.IOException e){
			throw new java.io.IOException("Error constructing the log writers: IOException. " + e.getMessage() );
		}
	}

	public void printdebug(String s)
	{
		if(config.getDebug()){
			println(OUT, BODY, s);
		}
	}

	public void printdebug(String header, String label, String value)
	{
		if(config.getDebug()){
			println(OUT, BODY, header + (":\t") + label + (":\t\t") + value);
		}
	}
	
	public void println()
	{
		println(OUT, EMPTY, "");
	}

	public void println(String s)
	{
		println(OUT, BODY, s);
	}

	public void println(int stream, String s)
	{
		println(stream, BODY, s);
	}

	public void println(int stream, int msgType, String s)
	{
		if (msgType == HEADER){
		s = new StringBuilder()
			.append(HEAD_START_LBL).append(s)
			.append(HEAD_END_LBL).toString();
		} else if (msgType == FOOTER){
			s = new StringBuilder()
				.append(FOOT_START_LBL).append(s)
				.append(FOOT_END_LBL).toString();
		} else if (msgType == BODY){
		s = new StringBuilder()
			.append(BODY_START_LBL).append(s)
			.append(BODY_END_LBL).toString(); 
		}
		if (stream == OUT){
			append(outPW, s);
		} else if (stream == ERR){
			append(errPW, s);
		} else if (stream == START){
			append(startPW, s);
		} else {
			append(outPW, s);
		}
	}

	public void printex(Exception e)
	{
		append(outPW, e.getMessage());
		e.printStackTrace(outPW);
	}
	
	public void printex(int stream, Exception e, String s)
	{
		println(stream, HEADER,s);
		println(stream, BODY, e.getMessage());
		println(stream, BODY, "StackTrace found in: " + com.elvilix.remotebuildmanager.RemoteBuildLogConstants.ERR_LBL);
		println(stream, FOOTER,"");
		println(ERR, BODY, e.getMessage());
		e.printStackTrace(errPW);
	}

	private void append(java.io.PrintWriter pw, String s)
	{
		pw.println(s);	
	}

	public java.io.PrintWriter getPrintWriter(int stream)
	{
		if (stream == OUT) {
			return outPW;
		} else if (stream == ERR) {
			return errPW;
		} else if (stream == START) {
			return startPW;
		}else {
			return outPW;
		}
	}

	public com.elvilix.remotebuildmanager.Config getConfig()
	{
		return config;
	}
}
