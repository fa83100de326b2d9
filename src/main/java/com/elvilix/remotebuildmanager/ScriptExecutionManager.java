package com.elvilix.remotebuildmanager;

import com.elvilix.integration.OMEnvironment;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 *  Used to execute scripts sent from the ElviLix Remote Build Server.<br>
 *
 */
public class ScriptExecutionManager
{
	public static final int WINDOWS = 1;
	public static final int UNIX = 2;

	// message types: a script, or a response file for omsubmit
	public static final int SCRIPT = 1;
	public static final int RSP = 8;

	final static String TEMP_PREFIX = "omtemp_rbs_";
	final static int WRITE_TEXT_CHUNK = 1024;
	// write chunk size for file functions
	final static int WRITE_BYTE_CHUNK = 1024;

	// script platform
	int platform;

	// script type
	int scriptType;

	// script text
	String scriptText;
	
	private RemoteBuildLogManager remoteLog;
	
	/**
	 *  Constructor for the ScriptExecutionManager object
	 */
	public ScriptExecutionManager(RemoteBuildLogManager r)
	{
		setPlatform();
		scriptText = null;
		remoteLog = r;
	}

	/**
	 *  Gets the scriptText attribute of the ScriptExecutionManager object
	 *
	 * @return    The scriptText value
	 */
	public String getScriptText()
	{
		return scriptText;
	}

	/**
	 *  Sets the scriptText attribute of the ScriptExecutionManager object
	 *
	 * @param type  The message type of the script
	 * @param s  The new scriptText value
	 */
	public void setScriptText(int type, String s)
	{
		scriptType = type;
		scriptText = s;
	}

	/**
	 *  Writes the script text to a temporary file and executes it.
	 *
	 */
	public void runScriptText()
	{
		File tempFile = null;
		BufferedReader reader = null;
		String output = "";
		Runtime thisapplication = Runtime.getRuntime();
		Process theprocess = null;
		String extension = "";

		// if the script isn't set, don't try to run it
		if (scriptText == null)
		{
			remoteLog.println(RemoteBuildLogConstants.ERR,"Script has not been defined.");
			return;
		}

		// assign extension based on platform
		switch (getPlatform())
		{
			case WINDOWS:
				extension = ".bat";
				break;
			case UNIX:
				extension = ".sh";
				break;
		}

		//Create a temporary file to hold the script.
		try
		{
			tempFile = File.createTempFile(TEMP_PREFIX, extension, new File(remoteLog.getConfig().ElvilixTask));
		}
		catch (IOException e)
		{
			remoteLog.println(RemoteBuildLogConstants.ERR, "Error creating " + tempFile + " " + e.getMessage());
			return;
		}

		String tempFileName = tempFile.toString();

		try
		{
			String[] command = new String[3];
			String environment = OMEnvironment.getExportEnvVarString();
			// now check the platform and set the proper command settings and make the environment
			switch (getPlatform())
			{
				case WINDOWS:
					if(scriptText.indexOf("ELVILIX_REMOTE=YES") < 0){
						if(environment.indexOf("ELVILIX_REMOTE=YES") < 0){
							environment += "set ELVILIX_REMOTE=YES\n\n";
						}
					}
					String svr = remoteLog.getConfig().getElvilixServer();
					if(!svr.equals("")){
						environment += "set ELVILIX_SERVER=" + svr + "\n";
					}					
					if(scriptType == SCRIPT){
						environment += scriptText;
					} else if(scriptType == RSP){
						// response file passed to omsubmit
						File rsp = null;
						String extension2 = ".rsp";
						if(scriptText.contains("UPDATE TARGETS")){
							extension2 = ".cntl";
						}						
						try
						{
							rsp = File.createTempFile(TEMP_PREFIX, extension2, new File(remoteLog.getConfig().ElvilixTask));
						}
						catch (IOException e)
						{
							remoteLog.println(RemoteBuildLogConstants.ERR, "Error creating " + rsp + " " + e.getMessage());
							return;
						}							
						if (putFile(rsp, scriptText.getBytes()) < 0)
						{
							remoteLog.println(RemoteBuildLogConstants.ERR, "Error writing " + rsp);
							return;
						}						
						environment += "omsubmit @\"" + rsp.toString() + "\"\n";
					}
					command[0] = "cmd.exe";
					command[1] = "/C";
					if (putFile(tempFile, environment.getBytes()) < 0)
					{
						remoteLog.println(RemoteBuildLogConstants.ERR, "Error writing " + tempFileName);
						return;
					}
					command[2] = "start /min /wait cmd.exe /C " + "\"" + tempFileName + "\"";
					break;
				case UNIX:
					String extension2 = ".sh";
					if(scriptText.indexOf("ELVILIX_REMOTE=YES") < 0){
						if(environment.indexOf("ELVILIX_REMOTE=YES") < 0){
							environment += "ELVILIX_REMOTE=YES\n export ELVILIX_REMOTE\n\n";
						}
					}
					svr = remoteLog.getConfig().getElvilixServer();
					if(!svr.equals("")){
						environment += "ELVILIX_SERVER=" + svr + "\n export ELVILIX_SERVER\n\n";
					}						
					if(scriptType == SCRIPT){
						environment += scriptText;
						environment += OMEnvironment.getExportEnvVarString();
					} else if(scriptType == RSP){
						// response file passed to omsubmit
						File rsp = null;
						extension2 = ".rsp";
						if(scriptText.contains("UPDATE TARGETS")){
							extension2 = ".cntl";
						}
						
						try
						{
							rsp = File.createTempFile(TEMP_PREFIX, extension2, new File(remoteLog.getConfig().ElvilixTask));
						}
						catch (IOException e)
						{
							remoteLog.println(RemoteBuildLogConstants.ERR, "Error creating " + rsp + " " + e.getMessage());
							return;
						}	
						if (putFile(rsp, scriptText.getBytes()) < 0)
						{
							remoteLog.println(RemoteBuildLogConstants.ERR, "Error writing " + rsp);
							return;
						}
						environment += "omsubmit @\"" + rsp.toString() + "\"\n";
					}						
					command[0] = "/bin/sh";
					command[1] = "-c";
					if (putFile(tempFile, environment.getBytes()) < 0)
					{
						remoteLog.println(RemoteBuildLogConstants.ERR, "Error writing " + tempFileName);
						return;
					}
					command[2] = "chmod 700 " + tempFileName + ";" + "/bin/sh " + "\"" + tempFileName + "\" 1>/dev/null 2>&1" + ";" + "rm " + "\"" + tempFileName + "\"";
					break;
			}
			
			remoteLog.println(command[2]);
			
			//Execute the file.
			theprocess = thisapplication.exec(command);

			theprocess.getOutputStream().close();

			//Drain the output of running the file.
			reader = new BufferedReader(new InputStreamReader(theprocess.getInputStream()));
			while (reader.readLine() != null)
			{
			}
			reader.close();

			//Drain the error output of running the file.
			reader = new BufferedReader(new InputStreamReader(theprocess.getErrorStream()));
			while (reader.readLine() != null)
			{
			}
			reader.close();
			theprocess.waitFor();
		}
		catch (IOException e)
		{
			remoteLog.println(RemoteBuildLogConstants.ERR, "Error executing " + tempFileName + " " + e.getMessage());
		}
		catch (SecurityException | InterruptedException e)
		{
			remoteLog.println(RemoteBuildLogConstants.ERR, "Error executing " + tempFileName + " " + e.getMessage());
		}
		// the script file is kept for debugging only
		if (!remoteLog.getConfig().getDebug())
		{
			try
			{
				tempFile.delete();
			}
			catch (SecurityException e)
			{
				remoteLog.println(RemoteBuildLogConstants.ERR, "Error deleting " + tempFileName + " " + e.getMessage());
			}
		}
	}

	/**
	 *  If the passed file does not exist, this file sets up empty parent folders as well.<br>
	 *  then the file just writes the bytes to that file path.<br>
	 *
	 * @param file         The file to write
	 * @param bytesToSend  The bytes to write into the file
	 * @return             The number of bytes written, or -1 on error
	 */
	protected int putFile(File file, byte[] bytesToSend)
	{
		/*
		*	Make sure if putFile exists
		*
		*/

		if (!file.exists())
		{
			File dirs = new File(file.getParent());
			try
			{
				if (!dirs.exists())
				{
					if (!dirs.mkdirs())
					{
						System.out.println("Couldn't create directory " + dirs.toString());
						return -1;
					}
				}

				file.createNewFile();
			}
			catch (IOException e)
			{
				System.out.println("Error writing file " + file.getName());
				return -1;
			}
			catch (SecurityException e)
			{
				System.out.println("Write access denied for " + file.getName());
				return -1;
			}
		}
		else if (file.isDirectory())
		{
			System.out.println("Can't convert directory to file");
			return -1;
		}

		/*
		*
		*	Write to the file if necessary
		*
		*/
		if (bytesToSend == null)
		{
			return -1;
		}

		FileOutputStream fos = null;
		BufferedOutputStream out = null;
		try
		{
			fos = new FileOutputStream(file);
			out = new BufferedOutputStream(fos);

			/*
			*
			*	Write the data to the file in chunk bites to avoid huge I/O blocks
			*
			*
			*/
			int index = 0;

			do
			{
				int blocksize = (bytesToSend.length - index) >= WRITE_BYTE_CHUNK ? WRITE_BYTE_CHUNK : (bytesToSend.length - index);
				out.write(bytesToSend, index, blocksize);
				index += blocksize;
			} while (index < bytesToSend.length);

			/*
			*
			*	Flush and close the output streams
			*
			*/
			out.flush();
			out.close();
			fos.close();
		}
		catch (FileNotFoundException e)
		{
			System.out.println("Error writing file " + file.getName());
			return -1;
		}
		catch (IOException e)
		{
			System.out.println("Error writing file " + file.getName());
			return -1;
		}

		/*
		*
		*	success! return number of bytes written
		*
		*/
		return bytesToSend.length;
	}

	/**
	 *  Sets the platform attribute of the ScriptExecutionManager object depending on the value of property 'os.name'
	 */
	protected void setPlatform()
	{
		String osname = System.getProperty("os.name");
		if (osname.toLowerCase().indexOf("windows") >= 0)
		{
			this.platform = WINDOWS;
		}
		else
		{
			this.platform = UNIX;
		}
	}

	/**
	 *  Gets the platform attribute of the ScriptExecutionManager object
	 *
	 * @return    The platform value
	 */
	protected int getPlatform()
	{
		return this.platform;
	}
}
