/*
 * Base for a socket-backed peer thread that shares login state, a termination flag and the handler
 * to notify with its subclasses, which read lines and route them to handleUnconnectedInput or
 * handleInput.
 */
package com.eh.gprot;

import java.io.PrintWriter;
import java.net.Socket;

public abstract
class Connection extends Thread {

	protected PrintWriter out;
	protected Socket socket;
	protected ConnectionHandler connectionHandler;
	protected int loginAttemptCount = 0;
	protected boolean loggedIn = false;
	protected boolean terminate = false;

	/* sends a line to the peer */
	public void send (String txt) {
		// out is assigned by the subclass when its thread starts, so sending before then fails.
		out.println (txt);
		out.flush();
	}

	public int getLoginAttemptCount () { return loginAttemptCount; }
	public void incrementLoginAttemptCount () { loginAttemptCount++; }
	public void loggedIn () { loggedIn = true; }
	/**
	 * Only sets a flag; a read loop sees it after the next line arrives.
	 */
	public void terminate () { terminate = true; }

	public abstract void handleInput (String str);
	public abstract void handleUnconnectedInput (String str);

	public Connection (Socket socket, ConnectionHandler connectionHandler) {
		this.socket = socket;
		this.connectionHandler = connectionHandler;
	}
}
