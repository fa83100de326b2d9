/*
 * STAND-IN for the Knowledge Base (KB) server; not the real server, which commands other
 * machines and is not rebuilt here. It serves just what the remote build server calls, on
 * localhost, and prints one line per request:
 *   GET  /elvilix/<file>                   the files under <folder>/elvilix/, 404 when absent
 *   GET  /elvilix/reports/gettime.jsp      its current time
 *   POST /soap/servlet/openmakeserver      a Properties body whose "method" is connect,
 *        isLicensedBuildServer (always false), getCIList (the workflows of
 *        <folder>/workflows.properties whose Machine is the host, re-read on each call),
 *        setBuildMachine, setBuildMachineStats or build; what is sent is kept.
 * Start: java -cp target/remotebuildmanager.jar com.elvilix.kbserver.KBServer <port> <folder>
 */
package com.elvilix.kbserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class KBServer {

	public static final String WORKFLOWS_FILE = "workflows.properties";

	/** Workflow names of the build requests, in order. */
	public final List<String> builds = Collections.synchronizedList(new ArrayList<String>());
	/** Last build machine definition and last stats, by host name. */
	public final Map<String, Properties> machines = new ConcurrentHashMap<String, Properties>();
	public final Map<String, Properties> stats = new ConcurrentHashMap<String, Properties>();

	private final File folder;
	private final HttpServer server;

	public KBServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/elvilix/", this::file);
		server.createContext("/elvilix/reports/gettime.jsp", ex -> reply(ex, 200,
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\n", "gettime"));
		server.createContext("/soap/servlet/openmakeserver", this::call);
	}

	public static void main(String[] args) throws IOException {
		KBServer kb = new KBServer(Integer.parseInt(args[0]), new File(args[1]));
		kb.start();
		System.out.println("KB server stand-in on http://localhost:" + kb.getPort() + " serving " + args[1]);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void file(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		File f = new File(folder, path);
		if (!f.isFile()) {
			reply(ex, 404, "Not found\n", "GET " + path + " 404");
			return;
		}
		ex.sendResponseHeaders(200, f.length());
		try (OutputStream out = ex.getResponseBody()) {
			Files.copy(f.toPath(), out);
		}
		System.out.println("KB GET " + path + " 200");
	}

	private void call(HttpExchange ex) throws IOException {
		Properties in = new Properties();
		try (InputStream body = ex.getRequestBody()) {
			in.load(body);
		}
		String method = in.getProperty("method", "");
		Properties out = new Properties();
		String line;
		switch (method) {
			case "connect":
				out.setProperty("status", "connected");
				line = "connect";
				break;
			case "isLicensedBuildServer":
				out.setProperty("licensed", "false");
				line = "isLicensedBuildServer " + in.getProperty("host") + ": refused";
				break;
			case "getCIList":
				line = "getCIList " + in.getProperty("host") + ": " + workflows(in.getProperty("host"), out) + " workflow(s)";
				break;
			case "setBuildMachine":
				machines.put(in.getProperty("Name"), in);
				line = "setBuildMachine " + in.getProperty("Name") + " OS=" + in.getProperty("OSType")
						+ " URL=" + in.getProperty("URLString") + " localMode=" + in.getProperty("LocalMode");
				break;
			case "setBuildMachineStats":
				stats.put(in.getProperty("HostName"), in);
				line = "setBuildMachineStats " + in.getProperty("HostName") + " port=" + in.getProperty("PortNumber")
						+ " OS=" + in.getProperty("OSType") + " localMode=" + in.getProperty("localMode")
						+ " idleCPU=" + in.getProperty("IdleCPU") + " lastUpdate=" + in.getProperty("LastUpdate")
						+ " processData=" + in.getProperty("ProcessData") + " line(s)";
				break;
			case "build":
				builds.add(in.getProperty("workflow"));
				out.setProperty("status", "done");
				line = "build " + in.getProperty("workflow");
				break;
			default:
				reply(ex, 400, "Unknown method\n", "unknown method " + method);
				return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		out.store(bytes, null);
		reply(ex, 200, bytes.toString(StandardCharsets.ISO_8859_1), line);
	}

	/** Copies the <name>.<field> entries of the host's workflows into out; returns their count. */
	private int workflows(String host, Properties out) throws IOException {
		Properties all = new Properties();
		try (FileInputStream in = new FileInputStream(new File(folder, WORKFLOWS_FILE))) {
			all.load(in);
		}
		List<String> names = new ArrayList<String>();
		for (String key : all.stringPropertyNames()) {
			if (key.endsWith(".Machine") && all.getProperty(key).equals(host)) {
				names.add(key.substring(0, key.length() - ".Machine".length()));
			}
		}
		for (String key : all.stringPropertyNames()) {
			if (key.lastIndexOf('.') > 0 && names.contains(key.substring(0, key.lastIndexOf('.')))) {
				out.setProperty(key, all.getProperty(key));
			}
		}
		return names.size();
	}

	private static void reply(HttpExchange ex, int status, String body, String line) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
		System.out.println("KB " + line);
	}
}
