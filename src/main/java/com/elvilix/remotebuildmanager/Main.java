/*
 * Starts a remote build server and keeps it running. It takes the home directory from the command
 * line, reads the log and RBS settings there, and waits for the knowledge base server to answer.
 * It then connects a client, checks the host's license unless local mode is set, starts a
 * statistics thread, and opens the listening socket. It then polls the continuous integration list
 * for this host forever. Each workflow gets its own ProcessCI thread in one thread group, and two
 * maps shared with those threads track which thread and which definition belong to each workflow.
 */
package com.elvilix.remotebuildmanager;

import com.elvilix.generated.BuildMachine;
import com.elvilix.generated.BuildMachinesManager;
import com.elvilix.generated.ContinuousIntegration;
import com.elvilix.generated.TaskListManager;
import com.elvilix.integration.OMClient;
import com.elvilix.remotebuildmanager.models.RBSConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This Class consumes a commandline and reads the Remote Build Server
 * configuration. It validates the connection to the Knowledge Base Server and
 * the build server license, opens the listening port of the remote build
 * manager and then keeps polling the Knowledge Base Server for the continuous
 * integration workflows of this host.
 */

public class Main
{
	/**
	 * Platform codes stored in platform by setPlatform and returned by getPlatform.
	 */
	public static final int WINDOWS = 1;
	public static final int UNIX = 2;
	final static String SERVER_ENV = "ELVILIX_SERVER";
	/**
	 * -1 means the platform has not been detected yet; getPlatform fills it in on first use.
	 */
	static int platform = -1;

	final static String[] libraries =
	{
		"omint.jar", 
		"xerces.jar", 
		"log4j.jar", 
		"castor.jar",
		"IdooXoap.jar",
		"flexlm.jar",
		"EccpressoAll.jar",
		"mlclient.jar"
	};
	
	final static String  KEYS_FILE_NAME = "om_rbs_server.jks";

	/**
	 * The listening port keeps this value only if reading the RBS settings fails before the port
	 * string is parsed.
	 */
	final static int DEFAULT_PORT = 52001;


	/**
	 * Created once by connectToKBServer and reused on later calls; validateMachineLicense returns
	 * false while it is still null.
	 */
	private OMClient omClient;
	private Config config;
	private RemoteBuildLogManager rblm; //remote build log manager

	public static final String CLASS = "Main";
	public static final String CVS_HEADER = "$Header: /CVS/elvilix7/src/java/com.elvilix.remotebuildmanager/src/com/elvilix/remotebuildmanager/Main.java,v 1.17 2011/05/19 20:22:25 devuser Exp $";

	String Home;
	String Host;
	String strPort;
	String kbHost;
	String kbPort;
	boolean isLocalMode = false;
	String hostAlias;
	/**
	 * Together with TIME_OUT this allows at most 30 attempts in validateServerConnection, made at
	 * wait totals of 0, 20000, … 580000 ms before 600000 is reached.
	 */
	private static final int SLEEP_TIME = 1000 * 20;
	private static final int TIME_OUT = 1000 * 60 * 10;
	/**
	 * Fetched under the server base URL only to prove that the server answers.
	 */
	private static final String VALIDATE_FILE = "version.properties";
	public Main(String[] args)
	{
		int port = DEFAULT_PORT;
		
		final String methodName = "Constructor";

		try
		{

			//set the var Home from the -home argument
			Properties p = System.getProperties();
			
			System.out.println("Checking args");
			
			for (int index = 0; index < args.length; index++)
			{
					// A -home with no value after it is ignored, and if -home appears more than
					// once the last one wins. Without it, Home stays null and null is passed to
					// Config and RBSConfig.
					if (args[index].compareToIgnoreCase("-home") == 0 && index + 1 < args.length)
					{
						p.put("elvilix.home", args[index + 1]);
						// The live system properties object is reinstalled so that elvilix.home is
						// visible to any code that reads system properties.
						System.setProperties(p);
						Home = args[index+1];
					}
			}			
			// Config must be built first because the log manager is constructed from it.
			this.config = new Config(Home);
			// Start the Remote Build Log Manager
			rblm = new RemoteBuildLogManager(this.config);
			System.out.println("Getting RBS object");
			RBSConfig rbs = new RBSConfig(Home);
			if(rbs!=null){
				System.out.println("RBS not null");
				strPort = rbs.getPort();
				// A missing or non-numeric port throws NumberFormatException here and jumps to the
				// catch below, leaving the later RBS fields unread.
				port = Integer.parseInt(strPort);
				kbHost = rbs.getKbHost();
				kbPort = rbs.getKbPort();
				isLocalMode = rbs.getLocalMode();
				Host = rbs.getHost();
				hostAlias = rbs.getHostAlias();
			}
			
						

			// print the copyright message and version info
			rblm.println(RemoteBuildLogConstants.START, RemoteBuildLogConstants.HEADER,
				"  Elvilix Version 7.00, Copyright 1995-2007 Example Software");
			rblm.println(RemoteBuildLogConstants.START, RemoteBuildLogConstants.BODY, "  Build Server");
			rblm.println(RemoteBuildLogConstants.START, RemoteBuildLogConstants.BODY, " ");
			
			rblm.printdebug(CLASS, methodName, "RunMode = BUILD_SERVER.");




		}
		catch (Exception ex)
		{
			// Before the log manager exists, the only outlet is the console, so the process exits
			// with code 1. After that point the error is logged and startup goes on to the host
			// and port check.
			if (rblm == null)
			{
				Exit("Error while starting the Remote Build Server. " + ex, 1);
			}
			rblm.printex(RemoteBuildLogConstants.START, ex,
				"Error while starting the Remote Build Server.");

		}

		String strServerURL = null;
		
		//Check for a valid kb host and port
		if(kbHost== null || kbHost.equals("") || kbPort == null || kbPort.equals("")){
			
			rblm.println(RemoteBuildLogConstants.START, RemoteBuildLogConstants.BODY, "Unable to retrieve the server location. The kbHost or kbPort parameters are null or empty.");
			Exit("Unable to retrieve the server location. The kbHost or kbPort parameters are null or empty.",1);
		
		}else{
			
			rblm.println(RemoteBuildLogConstants.START, RemoteBuildLogConstants.BODY, "KBHost: " + kbHost);
			rblm.println(RemoteBuildLogConstants.START, RemoteBuildLogConstants.BODY, "KBPort: " + kbPort);
			
			// The base URL is the KB host and port followed by the /elvilix path;
			// validateServerConnection probes it and Config records it.
			strServerURL = "http://" + kbHost + ":" + kbPort + "/elvilix";
					
			config.setElvilixServer(strServerURL);
			
			// GenerateBuildMachineXML reads these two properties back rather than the fields.
			Properties p = System.getProperties();
			p.put("OM.KBHostName", kbHost);
			p.put("OM.KBPort", kbPort);
			System.setProperties(p);
			
			
		}
		
		rblm.println(RemoteBuildLogConstants.START, RemoteBuildLogConstants.BODY, "");
		
		// This can block for up to ten minutes while the server is retried every 20 seconds.
		if(!validateServerConnection(strServerURL) ){
			Exit(1);
		}
		
		rblm.println(RemoteBuildLogConstants.START, RemoteBuildLogConstants.BODY, "");

		try
		{
			// Returning here ends the constructor before the listener and the polling loop are
			// started.
			if(hostAlias == null || hostAlias.equals("") || strPort == null || strPort.equals("")){
				
				rblm.printdebug(CLASS, methodName, "Host and/or Port are null or empty");
				rblm.println(RemoteBuildLogConstants.START, RemoteBuildLogConstants.BODY, "- Errors occurred while generating the Build Machine Defintion XML file. OM.HostName and OM.Port values were returned empty.");
				return;
			}
			
			rblm.println(RemoteBuildLogConstants.START, RemoteBuildLogConstants.HEADER,"  Contacting Knowledge Base Server.\tHost: " + kbHost + "\tPort: " + kbPort );	
			
		
			// This call has to come before the license check, because it is what creates omClient.
			if(this.connectToKBServer(kbHost, kbPort)){
				rblm.println(RemoteBuildLogConstants.START, RemoteBuildLogConstants.BODY, "Connected to Knowledge Base Server");
			}else{
				rblm.println(RemoteBuildLogConstants.START, RemoteBuildLogConstants.BODY, "  Failed Knowledge Base Server. Exiting Remote Build Server.");

				Exit(1);
				return;
			}
			
			String strMsgExt = "";
			
			rblm.println(RemoteBuildLogConstants.START, RemoteBuildLogConstants.HEADER,"  Validating Remote Build Server license.\tHost: " + hostAlias );
			
			// Local mode skips the license lookup entirely but still marks the license as valid
			// below.
			if(!this.isLocalMode){
			
				if(!this.validateMachineLicense(hostAlias)){
					rblm.println(RemoteBuildLogConstants.START, RemoteBuildLogConstants.BODY, hostAlias + " failed Remote Build Server license validation. Exiting Remote Build Server.");
					Exit(1);
					return;
				}
				
			}else{
				
				strMsgExt = "Remote Build Server licensed to run in LOCAL mode.";
				
			}
			
			//set that the license has been validated
			System.setProperty("OMValidLicense","true");

			rblm.println(RemoteBuildLogConstants.START, RemoteBuildLogConstants.BODY, hostAlias + " passed Remote Build Server license validation.  " + strMsgExt);
			
			BuildMachinesManager builds = new BuildMachinesManager();
			
			builds.setAddress("http://" + kbHost + ":" + kbPort +
				"/soap/servlet/openmakeserver");
		
			// Runs with the RBS host and port, not with hostAlias, which is used only for the
			// license check.
			GetStats machineThread = new GetStats(builds, Host, Integer.parseInt(strPort), isLocalMode);

			machineThread.start();
			rblm.println(RemoteBuildLogConstants.START, " ");
		
		
			//start a server process

			rblm.println(RemoteBuildLogConstants.START, "Starting Remote Build Manager on port " + port);
			rblm.println(RemoteBuildLogConstants.START, RemoteBuildLogConstants.FOOTER, "");
			
			// If the port cannot be bound, the process exits with code 1 inside this call.
			createRemoteBuildManager(rblm, port);
			// Every ProcessCI thread is created in this group, so a running workflow thread can
			// later be found by enumerating the group and matching ids.
			ThreadGroup g=new ThreadGroup("Group A");
			//Get the Workflows to execute
			TaskListManager taskmgr = new TaskListManager();

			taskmgr.setAddress("http://" + kbHost + ":" + kbPort +
			"/soap/servlet/openmakeserver");

			rblm.println("KBS URL for CI:" + "http://" + kbHost + ":" + kbPort +
					"/soap/servlet/openmakeserver");
			// workflow name + owner -> id of the thread running it
			HashMap threadIds = new HashMap();
			// workflow name + owner -> workflow definition it was started with
			HashMap currentConfigs = new HashMap();
			// This loop never ends, so the constructor, and with it main, does not return normally
			// once polling starts. The pass interval is the 10 seconds slept below, not
			// SLEEP_TIME.
			while (true)
			{
				// a failed poll is logged, and the next one follows as usual
				try
				{
				// A null result skips the whole pass, and the existing threads keep running.
				ContinuousIntegration[] wfs = taskmgr.getCIList(Host);
				rblm.println("Fetch CI List for " + Host);
				if (wfs != null)
				{	
					rblm.println("CI Count=" +wfs.length);

					for (int x = 0; x < wfs.length; x++)
					{
						 // Workflows are keyed by WorkflowName followed directly by Owner. A known
						 // key is restarted only when its definition has changed. An unknown key
						 // gets a new thread unless its CIType is "disabled".
						 if(threadIds.containsKey(wfs[x].WorkflowName + wfs[x].Owner))
						 {
							 
							 
							 // Compares the definition the thread was started with against the one
							 // just fetched.
							 if (!equals((ContinuousIntegration) currentConfigs.get(wfs[x].WorkflowName + wfs[x].Owner), wfs[x])){
								 rblm.println("WF Changed " + wfs[x].WorkflowName);
								 g.list();		
								 // activeCount is only an estimate, so the loop is bounded by the
								 // count that enumerate actually copied.
								 Thread threadlist[] = new Thread[g.activeCount()];
								 int numThreads = g.enumerate(threadlist);
								 for(int loop=0;loop < numThreads;loop++)
								 {
										 // threadIds holds the Long returned by getId, and it is
										 // compared with the autoboxed id of each live thread.
										 if(threadIds.get(wfs[x].WorkflowName + wfs[x].Owner).equals(threadlist[loop].getId()))
										 {
											 threadlist[loop].interrupt();
											 threadlist[loop].stop();
											 rblm.println("WF Killed " + wfs[x].WorkflowName);
										 }
								 }
								 // Both entries are dropped even if no matching thread was found.
								 // If the new definition is disabled, the key stays absent, and
								 // later passes treat it as new and skip it again.
								 threadIds.remove(wfs[x].WorkflowName + wfs[x].Owner);
								 currentConfigs.remove(wfs[x].WorkflowName + wfs[x].Owner);
								 rblm.println("WF Removed " + wfs[x].WorkflowName);
								//Start process CI if not disabled
								if(!(wfs[x].CIType.equals("disabled")))
								{
									// The thread is given the shared maps and the thread group,
									// plus the workflow's position in this pass as a string.
									ProcessCI t1 = new ProcessCI("http://" + kbHost + ":" + kbPort + "/elvilix", Home,
		   							 		String.valueOf(x), g,wfs[x],threadIds,currentConfigs);
									t1.setLogMgr(rblm);
									t1.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
										public void uncaughtException(Thread t, Throwable e) {
											rblm.println(t + " threw exception: " + e);
											}
									});		   							 		
									// The maps are filled before start, so the thread's id is
									// already recorded by the time it runs.
									threadIds.put(wfs[x].WorkflowName + wfs[x].Owner, t1.getId());
									currentConfigs.put(wfs[x].WorkflowName + wfs[x].Owner, wfs[x]);
									rblm.println("WF Started " + wfs[x].WorkflowName + " Type=" + wfs[x].CIType);

				        			t1.start();
								}
							 }	
		
						 }
						 else
						 {
							//Start process CI if not disabled
							if(!(wfs[x].CIType.equals("disabled")))
							{
								// First sighting of this key: same start sequence as for a changed
								// workflow.
								ProcessCI t1 = new ProcessCI("http://" + kbHost + ":" + kbPort + "/elvilix", Home,
								String.valueOf(x), g,wfs[x],threadIds,currentConfigs);
								t1.setLogMgr(rblm);
								t1.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
									public void uncaughtException(Thread t, Throwable e) {
										rblm.println(t + " threw exception: " + e);
									   }
								});		   							 		
								threadIds.put(wfs[x].WorkflowName + wfs[x].Owner, t1.getId());
								currentConfigs.put(wfs[x].WorkflowName + wfs[x].Owner, wfs[x]);
								rblm.println("WF Started " + wfs[x].WorkflowName + " Type=" + wfs[x].CIType);

								t1.start();
							}
						 }

						
					}
					
					// Set when one of the first workflows, up to the smaller of the map size and
					// the list length, has no thread entry.
					boolean missingCIs = false;
					for (int i=0; i < threadIds.size() && i < wfs.length; i++)
					{
						if (threadIds.containsKey(wfs[i].WorkflowName + wfs[i].Owner))
						{
							continue;
						}
						else
						{
							missingCIs = true;
							break;
						}
					}
					
				}
				}
				catch (Exception ex)
				{
					// A failed poll only logs; the sleep and the next pass still follow.
					rblm.printex(RemoteBuildLogConstants.OUT, ex, "Errors occurred while polling the CI list: " + ex.getMessage());
				}
				try
				{
					Thread.sleep(10000);
				}
				catch (InterruptedException ie)
				{
				}

			}
			
		}
		catch (Exception ex)
		{
			
			// Any failure outside the polling loop is written to the log as a full stack trace,
			// and the constructor then returns.
			final StringWriter result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			ex.printStackTrace(printWriter);
			rblm.println(result.toString());
		}
	}
	
	/**
	 * Ten string fields are compared with null-safe equality, and WorkflowName is not among them.
	 * Both arguments must be non-null, or a NullPointerException is thrown.
	 */
	boolean equals(ContinuousIntegration wf1, ContinuousIntegration wf2)
	{
		if (!StringEquals(wf1.Adapter, wf2.Adapter))
		{
			return false;
		}
		
		if (!StringEquals(wf1.BuildDirectory, wf2.BuildDirectory))
		{
			return false;
		}
		
		if (!StringEquals(wf1.CIMinutes, wf2.CIMinutes))
		{
			return false;
		}
		
		if (!StringEquals(wf1.CIType, wf2.CIType))
		{
			return false;
		}
		
		if (!StringEquals(wf1.Command, wf2.Command))
		{
			return false;
		}

		if (!StringEquals(wf1.Machine, wf2.Machine))
		{
			return false;
		}
		
		if (!StringEquals(wf1.Owner, wf2.Owner))
		{
			return false;
		}
		
		if (!StringEquals(wf1.PublicBuild, wf2.PublicBuild))
		{
			return false;
		}
		
		if (!StringEquals(wf1.SourceFilter, wf2.SourceFilter))
		{
			return false;
		}
		
		if (!StringEquals(wf1.Type, wf2.Type))
		{
			return false;
		}

		return true;

	}
	
	/**
	 * Two nulls count as equal, and a null never equals a non-null string; otherwise String.equals
	 * decides.
	 */
	boolean StringEquals(String s1, String s2)
	{
		
		if (s1 == null && s2 != null)
		{
			return false;
		}
		
		if (s1 != null && s2 == null)
		{
			return false;

		}
		
		if (s1 != null && s2 != null)
		{
			return s1.equals(s2);
		}
		
		if (s1 == null && s2 == null)
		{
			return true;
		}
		
		return false;
		
		
	}
/* Start the remote build manager listening on the given port. */
	private static void createRemoteBuildManager(RemoteBuildLogManager rblm, int port)
	{

		try
		{
			// Binding happens here, and the bound socket is handed to OMRemoteBuildManager
			// together with the log manager.
			ServerSocket s = new ServerSocket(port);
			new OMRemoteBuildManager(rblm, s);

		}
		catch (IOException e)
		{
			rblm.printex(RemoteBuildLogConstants.ERR, e,
				"Unable to start OMRemoteBuildManager: " + e.getMessage());
			Exit(1);
		}
	}

	protected static void setPlatform()
	{

		// Any os.name containing "windows", in any case, is treated as Windows; every other name
		// counts as UNIX.
		if (System.getProperty("os.name").toLowerCase().indexOf("windows")>=0)
		{
			platform = WINDOWS;
		}
		else
		{
			platform = UNIX;
		}
	}

	public static int getPlatform()
	{
		if (platform < 0)
		{
			setPlatform();
		}
		return platform;
	}

	/*
	 * Get the server based on name-value pair in the Environment Variable. If
	 * we encounter an Exception, log it and return null.
	 */
	protected static String getServer(RemoteBuildLogManager logMgr)
	{
		// Looks for a line of the form ELVILIX_SERVER=value in the output of a platform-specific
		// command. On UNIX the command is env.
		String retval = null;
		logMgr.println(RemoteBuildLogConstants.START,"Retrieving Server location");
		try
		{
			String[] cmd;
			if (getPlatform() == UNIX)
			{
				cmd = new String[1];

				cmd[0] = "env";
			}
			else // WINDOWS
			{
				cmd = new String[4];

				cmd[0] = "cmd.exe /C";

				cmd[1] = "perl.exe ";

				cmd[2] = "-v ";

				cmd[3] = ">D:\\tmp\\perl.log";
			}
			Process p = Runtime.getRuntime().exec(cmd);

			BufferedReader input = new BufferedReader(new InputStreamReader(
				p.getInputStream()));

			String line;
			String key;
			StringTokenizer tok;

			while ((line = input.readLine()) != null)
			{
				// Lines that start with "=" carry no key and are skipped.
				if (line.startsWith("="))
				{
					continue;
				}

				// Only the text up to the next "=" is returned, so "ELVILIX_SERVER=a=b" yields
				// "a". An empty line makes nextToken throw, and the outer catch then logs the
				// error and returns null.
				tok = new StringTokenizer(line, "=");

				key = tok.nextToken().trim();

				if (key.compareTo(SERVER_ENV) == 0)
				{
					try
					{
						return tok.nextToken().trim();
					}
					catch (NoSuchElementException e)
					{
						// The key is present but has no value.
						return null;
					}
				}
			}
		}
		catch (Exception e)
		{
			retval = null;
		
			logMgr.printex(RemoteBuildLogConstants.OUT,e,
					"Errors occured while retrieving the Server location.");
		}
		// Still null here when no line carried the key.
		return retval;
	}

	/*
	 * Method: validateServerConnection
	 *  Attempts to open a stream to the specified elvilix kb server location.
	 * If the program can not establish a connection to the specified location,
	 * is will wait for a specific amount of time and retry the connection.
	 * Retry connection every 20 seconds for 10 minutes. If the server can
	 * not be reached within 10 minutes, the system will not be able to startup.
	 */
	protected boolean validateServerConnection(String validateURL)
	{

		rblm.println(RemoteBuildLogConstants.START,RemoteBuildLogConstants.BODY,"Attempting to validate the Knowledge Base Server connection for the server located at: " +validateURL);
		int waitTime = 0;
		InputStream stream = null;
		// Elapsed time is counted only in SLEEP_TIME steps, so time spent inside a slow openStream
		// is not added.
		while (waitTime < TIME_OUT)
		{
			try
			{
				URL url = new URL(validateURL + "/" + VALIDATE_FILE);
				stream = url.openStream();
				stream.close();
				rblm.println(RemoteBuildLogConstants.START,RemoteBuildLogConstants.BODY,"The Knowledge Base Server connection passed validation");
				return true;
				
			}
			catch (Exception e)
			{
				// After the first failure, waitTime is 20000, which leaves 580000 ms, or 580 s;
				// that gives 0 hours, then 9 minutes, then 40 seconds, printed as "9 minute(s) 40
				// second(s)".
				waitTime += SLEEP_TIME;
				int timeLeft = TIME_OUT - waitTime;
				timeLeft = timeLeft / 1000;
				int hours = timeLeft / 3600;
				timeLeft = timeLeft - (hours * 3600);
				int minutes = timeLeft / 60;
				timeLeft = timeLeft - (minutes * 60);
				rblm.println(RemoteBuildLogConstants.START,RemoteBuildLogConstants.BODY,"\tConnection attempt failed. Attempt to reconnect in " + SLEEP_TIME / 1000 + " seconds...");

				rblm.println(RemoteBuildLogConstants.START,RemoteBuildLogConstants.BODY,"\t\t" + minutes + " minute(s) " + timeLeft + " second(s) left before validation time out.");
				try
				{
					// An interrupt cuts the pause short, and the next attempt follows at once.
					Thread.sleep(SLEEP_TIME);
				}
				catch (InterruptedException ie)
				{
				}
			}
		}
		rblm.println(RemoteBuildLogConstants.START,RemoteBuildLogConstants.BODY,"The Knowledge Base Server connection failed validation. Please confirm that the Knowledge Base Server is started and running properly.");
		return false;
	}


	/**
	 * Each Exit overload prints its message, if it has one, and then calls System.exit. The
	 * variants without a code exit with 0.
	 */
	static void Exit(String msg, boolean a)
	{
		System.out.println("\n\n" + msg);
		Exit(""); 
	}
	
	static void Exit(String msg)
	{
		System.out.println(msg);
		System.exit(0); 
	}
	
	static void Exit(String msg, int code)
	{
		System.out.println(msg);
		System.exit(code); 
	}
	
	static void Exit(int code)
	{
		System.exit(code); 
	}
	

	public static void main(String args[])
	{
		// All startup and the endless polling happen inside the constructor.
		new Main(args); 
		
	}


	/**
	 * Builds the SOAP endpoint and base URLs from the host and port, sets the address and connects
	 * on every call. Any exception is logged and turned into false.
	 */
	boolean connectToKBServer(String hostName, String Port){
		
		//Creates a OMClient object
		try{
			
		String kbAddress = "http://" + hostName + ":" + Port + "/soap/servlet/openmakeserver";//NON-NLS-1
		String strServer =  "http://" + hostName + ":" + Port + "/elvilix";//NON-NLS-1
			
			
			//create a new OMClient using the above args
			if(this.omClient == null){
				omClient = new OMClient(kbAddress,strServer);
			}
			
			//new connection
			omClient.setKBAddress(kbAddress);
			omClient.connect();
			
			
			
			return true;
			
		}catch(Exception ex){
			this.rblm.println(RemoteBuildLogConstants.START,RemoteBuildLogConstants.BODY,"Caught ServerInterfaceException while connecting to the KB Server: " + ex.getMessage());
			ex.printStackTrace();
			return false;
			
		}
		
		
	}

	/**
	 * Returns false until connectToKBServer has created the client; errors from the license query
	 * are logged and also give false.
	 */
	boolean validateMachineLicense(String hostName){
		
		
		if(this.omClient == null){
			return false;
		}else{
		
		try{
			return omClient.getServerInterface().isLicensedBuildServer(hostName);
		}catch(Exception ex){
			this.rblm.println(RemoteBuildLogConstants.START,RemoteBuildLogConstants.BODY,"Caught ServerInterfaceException while connecting to the KB Server: " + ex.getMessage());
			ex.printStackTrace();
			return false;
		}
		
		}
	}
	
	
	/**
	 * Registers this host as a build machine with the server, using the OM.KBHostName and
	 * OM.KBPort properties that the constructor set, and then starts its own GetStats thread.
	 * Empty arguments or empty properties return without registering.
	 */
	void GenerateBuildMachineXML(String hostName, String strPort, boolean isLocalMode){
		
		
		if(hostName == null || hostName.equals("") || strPort == null || strPort.equals("")){
			
			return;
		
		}

		
		String strOS = "";
		
	
	
		
		
		
		String strKBHostName = System.getProperty("OM.KBHostName");
		String strKBPort = System.getProperty("OM.KBPort");
		
		
		if(strKBHostName == null || strKBHostName.equals("") || strKBPort == null || strKBPort.equals("") ){

		rblm.println(RemoteBuildLogConstants.START,RemoteBuildLogConstants.BODY,"GenerateBuildMachineXML - Errors occurred while generating the Build Machine Defintion XML file. OM.KBHostName and OM.KBPort values were returned empty.");
		return;
		}

			
			BuildMachinesManager builds = new BuildMachinesManager();
	
			builds.setAddress("http://" + strKBHostName + ":" + strKBPort + "/soap/servlet/openmakeserver");
			BuildMachine build = new BuildMachine();
			build.setName(hostName); 
			
			if(getPlatform() == WINDOWS){
				
				strOS  = "Windows";
				
			}else{
				
				strOS  = "Unix";
				
			}
			
			build.setOSType(strOS); 
			// The machine's own SOAP address uses the given host and port, so callers must pass
			// the port this server listens on.
			build.setURLString("http://" + hostName + ":" + strPort + "/soap/servlet/openmakeserver"); //NON-NLS-1
			build.setLogDirectory("");
			build.setLocalMode(isLocalMode);
			try
			{
				// A registration failure is only logged, and the statistics thread is still
				// started below.
				builds.setBuildMachine(build);
			}
			catch (Exception e)
			{

				rblm.printex(RemoteBuildLogConstants.START, e,"A communication error occurred while attempting to generate the Build Machine Definition XML file."
						+ e.getMessage());

			}

		
			try{
			GetStats machineThread = new GetStats(builds, hostName, Integer.parseInt(strPort), isLocalMode);
			
			machineThread.start();
			}catch (Exception ex){
				
				rblm.printex(RemoteBuildLogConstants.START,ex,"An error occured starting the stats thread. " + ex.getMessage());
				
			}

	}
	
}
