/*
 * Checks a remote build server setup from the command line. It reads the server settings from a
 * home directory, builds the Knowledge Base server address and waits until that server answers. It
 * then connects, checks the machine licence unless in local mode, and prints the continuous
 * integration list for the host. All of this runs inside the constructor, and main only creates
 * the object. connectToKBServer must run before validateMachineLicense, because the licence check
 * returns false while omClient is still null.
 */
package com.elvilix.remotebuildmanager;

import com.elvilix.generated.BuildMachinesManager;
import com.elvilix.generated.ContinuousIntegration;
import com.elvilix.generated.TaskListManager;
import com.elvilix.integration.OMClient;
import com.elvilix.remotebuildmanager.models.RBSConfig;

import java.net.URL;
import java.util.Properties;

public class CITest {
    public static final int WINDOWS = 1;
    public static final int UNIX = 2;
    final static String SERVER_ENV = "ELVILIX_SERVER";
    static int platform = -1;
    static final String[] libraries = {"omint.jar", "xerces.jar", "log4j.jar", "castor.jar", "IdooXoap.jar", "flexlm.jar", "EccpressoAll.jar", "mlclient.jar"};
    final static String KEYS_FILE_NAME = "om_rbs_server.jks";

    final static int DEFAULT_PORT = 52001;
    private OMClient omClient;
    int port = DEFAULT_PORT;
    String Home = null;
    String methodName = "Constructor";
    Config config;
    String Host;
    String strPort;
    String kbHost;
    String kbPort;
    boolean isLocalMode = false;
    String hostAlias;
    
    /**
     * Failed attempts are spaced 20,000 ms apart within a 600,000 ms budget, so
     * validateServerConnection tries at most 30 times.
     */
    int SLEEP_TIME = 20 * 1000;
    int TIME_OUT = 1000 * 60 * 10;
    String VALIDATE_FILE = "version.properties";
    private RemoteBuildLogManager rblm;

    public static void main(String[] args) {
        new CITest(args);
    }

    public CITest(String[] args) {

        try {
        	
            Properties props = System.getProperties();
            
            System.out.println("Checking args");
    		// Only a -home that is followed by a value counts, and if it is repeated the last one
    		// wins; it is also published as the elvilix.home system property.
    		for (int i = 0; i < args.length; i++) {
    			if(args[i].compareToIgnoreCase("-home")==0 && (i+1)<args.length) {
    				props.put("elvilix.home", args[i+1]);
    				System.setProperties(props);
    				Home = args[i+1];
    			}
    		}
        	System.out.println("Getting RBS object");
            // Home stays null when no -home argument was given, and that null is passed on as is.
            RBSConfig rbs = new RBSConfig(Home);
            if(rbs!=null) {
            	System.out.println("RBS not null");
            	strPort = rbs.getPort();
            	// A non-numeric port throws here, before kbHost and kbPort are read; the exception
            	// is printed and the kbHost check below then ends the process with status 1.
            	port = Integer.parseInt(strPort);
            	kbHost = rbs.getKbHost();
            	kbPort = rbs.getKbPort();
            	isLocalMode = rbs.getLocalMode();
            	// The test always runs against a fixed build host
            	rbs.setHost("buildhost01.example");
            	rbs.setHostAlias("buildhost01.example");
            	// Host and hostAlias are read back after the override, so both hold the fixed
            	// build host.
            	this.Host = rbs.getHost();
            	this.hostAlias = rbs.getHostAlias();
            	
            }
            config = new Config(Home);
            // The log manager is built from the same Config, and later logging in
            // validateServerConnection and the KB methods goes through it.
            this.rblm = new RemoteBuildLogManager(config);
            
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        String server = null;
        // Both KB host and port must be non-null and non-empty, otherwise the process exits with
        // status 1.
        if (kbHost != null && !kbHost.equals("") && kbPort != null && !kbPort.equals("")) {
            System.out.println("KBHost: " + kbHost);
            System.out.println("KBPort: " + kbPort);
            server = "http://" + kbHost + ":" +kbPort + "/elvilix";
            config.setElvilixServer(server);

			// The KB host and port are also exposed as the system properties OM.KBHostName and
			// OM.KBPort.
			Properties props = System.getProperties();
			props.put("OM.KBHostName", kbHost);
    		props.put("OM.KBPort", kbPort);
			System.setProperties(props);

        } else {
            System.out.println("Unable to retrieve the server location. The kbHost or kbPort parameters are null or empty.");
            System.exit(1);
        }

        // This can block for up to ten minutes while the server is polled.
        if (!validateServerConnection(server)) {
            System.exit(1);
        }

        try {

            // The host alias and the port string from the config are both required, otherwise only
            // an error message is printed.
            if (hostAlias != null && !hostAlias.equals("") && strPort != null && !strPort.equals("")) {


                // Validate the machine licence
                System.out.println("  Contacting Knowledge Base Server.\t" + "Host: " + kbHost + "\tPort: " + kbPort );
                boolean connected = connectToKBServer(kbHost, kbPort);
                if (!connected) {
                    System.out.println("  Failed Knowledge Base Server. Exiting Remote Build Server.");
                    System.exit(1);
                    return;
                }
                System.out.println("Connected to Knowledge Base Server");


                System.out.println("  Validating Remote Build Server license.\t" + "Host: " + hostAlias);


                String passedMsg = "";
                // Local mode skips the remote licence call and records why the check passed; in
                // remote mode passedMsg stays empty.
                if (!isLocalMode) {
                    boolean validLicense = validateMachineLicense(hostAlias);
                    if (!validLicense) {
                        System.out.println(hostAlias + " failed Remote Build Server license validation. Exiting Remote Build Server.");
                        System.exit(1);
                        return;
                    }
                } else {
                    passedMsg = "Remote Build Server licensed to run in LOCAL mode.";
                }

                // The property is set to "true" on both the remote-validated path and the
                // local-mode path.
                System.setProperty("OMValidLicense","true");
                System.out.println(hostAlias + " passed Remote Build Server license validation.  " + passedMsg);

                BuildMachinesManager bmm = new BuildMachinesManager();
                bmm.setAddress("http://" + kbHost + ":" + kbPort + "/soap/servlet/openmakeserver");
                

                System.out.println(" ");
	        	System.out.println("Starting Remote Build Manager on port " + port);
                

				TaskListManager taskListMgr = new TaskListManager();
				taskListMgr.setAddress("http://" + kbHost + ":" + kbPort + "/soap/servlet/openmakeserver");
				System.out.println("KBS URL for CI:" + "http://" + kbHost + ":" + kbPort + "/soap/servlet/openmakeserver");

                // A failure while fetching the CI list only prints a stack trace, so the
                // constructor still returns normally.
                try {
                	System.out.println("Fetch CI List for "+Host);
					// The list is requested by Host rather than hostAlias; both were set to the
					// same value above.
					ContinuousIntegration[] ci = taskListMgr.getCIList(Host);
					if (ci!=null) {
						System.out.println("CI Count="+ci.length);
						for (int ciCnt = 0; ciCnt < ci.length; ciCnt++) {
							System.out.println(ci[ciCnt].WorkflowName+" "+ci[ciCnt].Owner);
	                    }
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
                
            } else {
                System.out.println("Errors occurred while generating the Build Machine Defintion XML file. OM.HostName and OM.Port values were returned empty.");
            }
        } catch (Exception e){
        	e.printStackTrace();
        }

    }
    
	/**
	 * Polls the validation file under the server URL until it can be opened or the time budget is
	 * spent, and reports whether the connection passed.
	 */
	protected boolean validateServerConnection(String server) {
		
		rblm.println(RemoteBuildLogConstants.START, RemoteBuildLogConstants.BODY,"Attempting to validate the Knowledge Base Server connection for the server located at: " + server);
		
		int sleepCounter = 0;
		URL url = null;
		
		while (sleepCounter < TIME_OUT) {
			
			// The connection is valid once the validation file can be opened on the server
			try {
				url = new URL(server + "/" + VALIDATE_FILE);
				// Opening and closing the stream is the whole test, and any exception, including a
				// bad URL, counts as a failed attempt.
				url.openStream().close();
				
				rblm.println(RemoteBuildLogConstants.START, RemoteBuildLogConstants.BODY,"The Knowledge Base Server connection passed validation");
				return true;
			} catch (Exception e) {
				sleepCounter += SLEEP_TIME;
				// After the first failure sleepCounter is 20000, so (600000 - 20000) / 1000 = 580
				// seconds, which is logged as 9 minute(s) 40 second(s).
				int remainingTime = (TIME_OUT - sleepCounter) / 1000;
				int hours = remainingTime / 3600;
				remainingTime -= (hours * 3600);
				int minutes = remainingTime / 60;
				remainingTime -= (minutes * 60);
				int seconds = remainingTime;
				rblm.println(RemoteBuildLogConstants.START, RemoteBuildLogConstants.BODY,"\tConnection attempt failed. Attempt to reconnect in 20 seconds...");
				rblm.println(RemoteBuildLogConstants.START, RemoteBuildLogConstants.BODY,"\t\t" + minutes + " minute(s) " + seconds + " second(s) left before validation time out.");

				// Wait 20 seconds before trying to reconnect
				try {
					// An interrupt is ignored and the loop simply moves on to the next attempt.
					Thread.sleep(SLEEP_TIME);
				} catch (InterruptedException e1) {
				}
			}
		}
		rblm.println(RemoteBuildLogConstants.START, RemoteBuildLogConstants.BODY,"The Knowledge Base Server connection failed validation. Please confirm that the Knowledge Base Server is started and running properly.");
		
		return false;
	}

    /**
     * Connects to the KB server's SOAP endpoint, creating the client only on first use and setting
     * the address on every call. Returns false if any exception is thrown, true otherwise.
     */
    boolean connectToKBServer(String host,String port) {
        try {

            String kbAddress = "http://" + host + ":" + port + "/soap/servlet/openmakeserver";
            String htmlAddress = "http://" + host + ":" + port + "/elvilix";
            
            if (omClient == null) {
                omClient = new OMClient(kbAddress, htmlAddress);
            }
            
            omClient.setKBAddress(kbAddress);
            omClient.connect();

        } catch (Exception sie) {
            rblm.println(RemoteBuildLogConstants.START, RemoteBuildLogConstants.BODY,"Caught ServerInterfaceException while connecting to the KB Server: " + sie.getMessage());
            sie.printStackTrace();
            return false;
        }
        return true;
    }
    

    /**
     * Validate the machine licence.
     *
     * @return - True if the license it valid and false of it it is invalid.
     */
    boolean validateMachineLicense(String host) {
        // Returns false when no client has been created yet or when the server call throws;
        // otherwise it returns the server's answer.
        try {
            if (omClient == null)
                return false;
            return omClient.getServerInterface().isLicensedBuildServer(host);
        }catch (Exception sie) {
            rblm.println(RemoteBuildLogConstants.START, RemoteBuildLogConstants.BODY,"Caught ServerInterfaceException while connecting to the KB Server: " + sie.getMessage());
            sie.printStackTrace();
        }
        return false;
    }
    

}
