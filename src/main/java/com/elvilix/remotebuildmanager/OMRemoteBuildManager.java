package com.elvilix.remotebuildmanager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class OMRemoteBuildManager implements Runnable {
	private boolean Debug = false;
	private RemoteBuildLogManager remoteLog;
	
	private ServerSocket server = null;

	protected OMRemoteBuildManager(RemoteBuildLogManager r, ServerSocket server) {
		remoteLog = r;

		this.server = server;
		
		Debug = remoteLog.getConfig().getDebug();

		newListener();
	}

	public void run() {
        Socket socket;
        try {
            socket = server.accept();
        } catch (IOException e) {
        	remoteLog.printex(RemoteBuildLogConstants.OUT, e, "OMRemoteBuildManager died: " + e.getMessage());
            return;
        }

		newListener();

		String message;
		String data;
		int type = 0; 
		
		try {
			try {
				// Create an output stream writer to send information to the client.
				DataOutputStream outputStream = new DataOutputStream(socket.getOutputStream());
				
				try {
					// get streams
					BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					message = "";
					
					try {
						message = getMessage(reader);
						int streamBegin = message.indexOf("|");
						if (streamBegin > 0) {
						
							remoteLog.println(message);
							remoteLog.println(streamBegin + "\n\n");
							
							String typeText = message.substring(0, streamBegin); 
							
							data = message.substring(streamBegin+1); 
							
							remoteLog.println(typeText + "\n");
							remoteLog.println(data);
						
							try {
								type = Integer.parseInt(typeText);
							} catch (NumberFormatException e) {
								remoteLog.printex(RemoteBuildLogConstants.OUT, e, "Exception caught while parsing the message type String, " + typeText + ": " + e.getMessage());
							}
							
							message = data;
						}						
						
						// log the received message in if debug
						if (Debug)
							remoteLog.println(message);
						
						// Send OK Response.
						try {
							String marker = "!!!";
							
							// Set the response type to INFO
							String okResponse = marker + "Begin:OMHEADER" + "\n";
							okResponse 	+= marker + "OMMessageType:INFO" + "\n";
							okResponse 	+= marker + "End:OMHEADER" + "\n";
			    			okResponse 	+= marker + "Begin:OMMESSAGE" + "\n";
			    			okResponse 	+= marker + "Receipt:OMOK" + "\n";
			    			okResponse 	+= marker + "End:OMMESSAGE" + "\n";
			    			
			    			outputStream.writeBytes(okResponse);
			    			outputStream.flush();
			    			outputStream.close();							
						} catch (IOException e) {
							remoteLog.printex(RemoteBuildLogConstants.OUT, e, "Exception caught while sending Remote Build Server response: " + e.getMessage());
						}						

						ScriptExecutionManager scriptManager = new ScriptExecutionManager(remoteLog);

						// Create the script to be executed
						scriptManager.setScriptText(type, message);
						// Run the script
						scriptManager.runScriptText();						
					} catch (IOException e) {
						remoteLog.printex(RemoteBuildLogConstants.OUT, e, "Exception caught while retrieving the script to be executed: " + e.getMessage());
						
						String marker = "!!!";
						// Set the response type to error
						String errorResponse = marker + "Begin:OMHEADER" + "\n";
						errorResponse 	+= marker + "OMMessageType:ERROR" + "\n";
						errorResponse 	+= marker + "End:OMHEADER" + "\n";
						errorResponse 	+= marker + "Begin:OMMESSAGE" + "\n";
						errorResponse 	+= marker + "Receipt:OMNOTOK" + "\n";
						errorResponse 	+= marker + "End:OMMESSAGE" + "\n";
		    			
						outputStream.writeBytes(errorResponse);
						outputStream.flush();
						outputStream.close();
					}
				} catch (Exception e) {
					remoteLog.printex(RemoteBuildLogConstants.OUT, e, "Error executin Remote Build Server build: " + e.getMessage());
				}				
			} catch (IOException e) {
				remoteLog.printex(RemoteBuildLogConstants.OUT, e, "Error writing Remote Build Server response: " + e.getMessage());
			}
		} catch( Throwable t )
        {
            try { socket.close(); } catch( IOException ignore ){}
            throw t;
        }
        try { socket.close(); } catch( IOException ignore ){}		
	}
	
	private void newListener() {
	(new Thread(this)).start();
	}

	private static String getMessage(BufferedReader in) throws IOException {
		String message = "";
		int type = 0;
		String header;
		String body = "";
		boolean done = false;
		boolean receivingMessage = false;
		// parse state: 1 = header begun, 2 = type read, 3 = header ended, 4 = message begun, 5 = body read
		int line = 0;

		header = in.readLine();
		if( header == null || !header.startsWith("!!!Begin:OMHEADER")) {
			throw new IOException("Malformed om Message");
		}

		boolean receivingHeader = true;
		line++;

		do {
			header = in.readLine();

			if (done) {
				header = null;
			}

			if( header != null ) {

				if (receivingHeader) {
					if( header.startsWith("!!!OMMessageType:")) {
						if (line != 1) {
							throw new IOException("Malformed om Message");
						}
						String messageType = header.substring("!!!OMMessageType:".length());
						if (messageType.startsWith("SCRIPT")) {
							type = ScriptExecutionManager.SCRIPT;
						} else if (messageType.startsWith("RSP")) {	
							type = ScriptExecutionManager.RSP;
						}
						line++;
					}
					else if( header.startsWith("!!!End:OMHEADER")) {
						receivingHeader = false;
						line++;
					}
				} else {
					if( header.startsWith("!!!Begin:OMMESSAGE") ) {
						if (line != 3) {
							throw new IOException("Malformed om Message");
						}
						receivingMessage = true;
						line = 4;
					}
					else if( receivingMessage ) {
						if (line < 4) {
							throw new IOException("Malformed om Message");
						}
						line = 5;
						if( header.startsWith("!!!End:OMMESSAGE") ) {
							done = true;
						}
						else {
							body += header;
							body += System.getProperty("line.separator");
						}
					}
				}
			}
		}
		while( header != null && !done );

		if (done == false){
			throw new IOException("Incomplete om Message");
		}

		if( body.length() != 0 && line == 5 ){
			message = "";
			message += type;
			message += "|";
			message += body;
		}
		else{
			throw new IOException("Incomplete om Message");
		}

		return message;
	}
}
