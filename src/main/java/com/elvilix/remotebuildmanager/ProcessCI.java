package com.elvilix.remotebuildmanager;

import com.elvilix.cmdline.OMCmdLine;
import com.elvilix.generated.ContinuousIntegration;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;

public class ProcessCI extends Thread {
	private ContinuousIntegration ciConfig = null;	
	private String Home = "";
	private String kbURL = "";
	
	Properties prop = new Properties();
	RemoteBuildLogManager rblm;
	
	public ProcessCI(String kbURL, String Home, String name, ThreadGroup tG, ContinuousIntegration ciConfig, HashMap<Object, Object> threadIds, HashMap<Object, ContinuousIntegration> currentConfigs) {
		super(tG, name);		
		this.ciConfig = ciConfig;
		
		this.Home = Home;
		this.kbURL = kbURL;
	}
	
	public void setLogMgr(RemoteBuildLogManager r) {
		this.rblm = r;
	}

	public void run() {
		
		if (ciConfig.CIType.equals("quietperiod")) {
			executeQuietModeProcess();
		}
		
		if (ciConfig.CIType.equals("timer")) {
			executeTimedModeProcess();			
		}
	}

	private void executeQuietModeProcess() {
		
		int changed = 0;
		int stable = 0;		
		
		while (true) {
			String[] filters = ciConfig.SourceFilter.split(",");
			
			final File[] files = IOUtils.getMatchingFiles(ciConfig.BuildDirectory, filters);
			
			try {
		
				com.elvilix.integration.ScriptExecutionManager scriptManager = new com.elvilix.integration.ScriptExecutionManager();

				String script = "";

				String osname = System.getProperty("os.name");
				if (osname.toLowerCase().indexOf("windows") >= 0) {
					script = "cd /d \"" + ciConfig.BuildDirectory + "\"\n" + ciConfig.Command + "\n";
				} else {
					script = "cd \"" + ciConfig.BuildDirectory + "\"\n" + ciConfig.Command + "\n";
				}
				
				rblm.println("Running: '"+script+"'");
				
				scriptManager.setScript(1, script);

				scriptManager.runScript();
				
				int fileCount = 0;
				if (prop.size() != files.length) {
					changed = 1;
					fileCount++;
					// forget the digests of files that are gone
					prop.clear();
				}
				
				for (int a=0;a<files.length;a++) {
					String digest = CryptUtils.generateDigest(files[a]);
					if (digest == null) {
						// deleted since it was listed
						continue;
					}
					
					if (prop.containsKey(files[a].getAbsolutePath())) {
						if (!CryptUtils.matches(prop.get(files[a].getAbsolutePath()).toString().getBytes(),digest.getBytes())) {
							changed = 1;
							fileCount++;
						}
					}
					else {
						changed = 1;
						fileCount++;
					}
					
					prop.put(files[a].getAbsolutePath(),digest);
				}
				
				rblm.println("Change Cnt:"+fileCount);
				
				if (fileCount == 0) {
					stable = 1;
				} else {
					stable = 0;
				}
				
				if (changed == 1) {
					if (stable == 1) {
						rblm.println("WORKFLOW EXECUTION " + ciConfig.WorkflowName + " <<QUIET>>");
						stable = 0;
						changed = 0;
						executeBuildJob(ciConfig.WorkflowName);
						// check again right after the build, without waiting
						continue;
					}
				}
				Thread.sleep(Long.parseLong(ciConfig.CIMinutes)*60000);
			}
			
			catch (Exception e) {
				rblm.println("Thread terminated");
				return;
			}
		}
	}

	private void executeTimedModeProcess() {
		
		while (true) {
			try {
				rblm.println("WORKFLOW EXECUTION " + ciConfig.WorkflowName + " <<TIMED>>");
				Thread.sleep(Long.parseLong(ciConfig.CIMinutes)*60000);
				executeBuildJob(ciConfig.WorkflowName);
			} catch (Exception e) {
				System.out.println("Thread terminated");
				return;
			}
		}
		
	}
	
	public void executeBuildJob(String workflowName) {
		rblm.println("\n\n############## Executing Build Job #############");
		
		String[] args = new String[3];
		
		OMCmdLine om = new OMCmdLine();

		args[0] = "-BUILD";
		args[1] = workflowName;
		args[2] = "-SYNC";
		
		rblm.println("Execute:"+workflowName);
		
		om.run(false,args,this.kbURL);
	}	
}
