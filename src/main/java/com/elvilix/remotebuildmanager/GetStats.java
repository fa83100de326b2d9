/*
 * Runs as an endless background thread that samples idle CPU once a minute by running a
 * platform-specific command. It gathers the command's output lines and publishes them, with the
 * CPU figure and a timestamp, to the build machine manager. The timestamp is read from a page on
 * the manager's own host and port.
 */
package com.elvilix.remotebuildmanager;

import com.elvilix.generated.BuildMachineStats;
import com.elvilix.generated.BuildMachinesManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetStats extends Thread {

	BuildMachinesManager bmm;
	String HostName;
	int port;
	boolean isLocalMode;
	public GetStats(BuildMachinesManager _bmm, String _HostName, int _port, boolean _localMode) {
		bmm = _bmm;
		HostName = _HostName;
		port = _port;
		isLocalMode = _localMode;
	}
	public String getTime() {
		// Thirteen zeros are both the fallback and the marker that no line has been taken yet, so
		// only the first line containing "-" is kept; any failure returns the zeros.
		String time = "0000000000000";

		try{
			URL u = new URL(bmm.getAddress());
			// Port comes from the manager address; an address without an explicit port yields -1
			// here.
			String timeAddress = "http://"+u.getHost()+":"+u.getPort()+"/elvilix/reports/gettime.jsp";
			URL getTimeUrl = new URL(timeAddress);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(getTimeUrl.openStream()))) {
	        String line = null;

	        while ((line = reader.readLine()) != null) {
				if (line.contains("-") && time.equals("0000000000000")){
					time = line;
				}
					
	        }
			}
		}catch(Exception e) { }
		return time;
	}
	public void run() {
		String RunCmd="";
		while (true) {
			try {
				// One stats object per outer pass is updated in place and re-sent each minute; any
				// exception waits a minute and rebuilds it.
				BuildMachineStats bms = new BuildMachineStats();
				bms.HostName = HostName;
				bms.IdleCPU = 100.0f;
				bms.localMode = isLocalMode;
				bms.Online = true;
				bms.OSType = System.getProperty("os.name");
				bms.PortNumber = this.port;
				// Captures the number before "% idle", integer or decimal: "87.5% idle" gives
				// 87.5.
				Pattern pattern = Pattern.compile("(\\d+\\.\\d+|\\d+)\\% idle");
				ArrayList<String> lines = new ArrayList<String>();
				// An empty process list is published first, with idle CPU at 100 until a reading
				// arrives.
				bms.ProcessData = new String[0];
				lines.toArray(bms.ProcessData);
				bmm.setBuildMachineStats(bms);
				while (true) {
					bms.LastUpdate = getTime();
					if (System.getProperty("os.name").toLowerCase().indexOf("mac") >= 0) {
						RunCmd = "top -l 1";
					} else if (System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0) {
						String h = System.getProperty("elvilix.home");
						// The Windows probe lives in bin beside elvilix.home's parent, with
						// forward slashes turned into backslashes.
						h=h+"\\..\\bin\\";
						h=h.replace('/', '\\');
						RunCmd=h+"omcpu.exe";
					} else if (System.getProperty("os.name").toLowerCase().indexOf("aix") >= 0) {
						RunCmd="omcpu";
					} else if (System.getProperty("os.name").toLowerCase().indexOf("sunos") >= 0) {
						RunCmd="omcpu";
					} else if (System.getProperty("os.name").toLowerCase().indexOf("hp-ux") >= 0) {
						RunCmd="omcpu";
					} else {
						RunCmd = "top -n 1 -b";
					}
					Process p = Runtime.getRuntime().exec(RunCmd);
					p.getOutputStream().close();

					BufferedReader reader =
							new BufferedReader(new InputStreamReader(p.getInputStream()));
					String line;
					lines.clear();
					while ((line = reader.readLine())!= null) {
						Matcher m = pattern.matcher(line);
						if (m.find()) {
							String idleCPUStr = m.group(1);
							// The last matching line wins; with no match the previous value stays.
							bms.IdleCPU = Float.parseFloat(idleCPUStr);
						}
						lines.add(line);

					}
					// Error-stream lines are read after standard output ends and follow them in
					// ProcessData.
					reader.close();
					reader =
							new BufferedReader(new InputStreamReader(p.getErrorStream()));
					while ((line = reader.readLine())!= null) {
						lines.add(line);

					}
					reader.close();
					bms.ProcessData = new String[lines.size()];
					lines.toArray(bms.ProcessData);
					bmm.setBuildMachineStats(bms);
					Thread.sleep(60*1000);
				}
			} catch (Exception e) {
				System.out.println("RunCmd="+RunCmd);
				System.out.println(e.getMessage());
				e.printStackTrace();
				try {
					Thread.sleep(1*60*1000);
				} catch (Exception e2) {
				}
			}
		}
	}

}
