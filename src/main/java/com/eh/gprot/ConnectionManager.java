package com.eh.gprot;

import java.net.ServerSocket;
import java.net.Socket;

public
class ConnectionManager extends Thread {

	/**
	 * Static, so one count is shared by all managers. It counts only sockets whose handler call
	 * returned without throwing.
	 */
	private static int connectionCount = 0;

	protected int port; 
	protected ConnectionHandler connectionHandler;

	/* runs in a separate thread, used to handle connection attempts from
	   GraphicsConnection and TextConnection objects */

	public void run() {
		/* first thing we do is create a new ServerSocket for this
		   port, than use an accept on the socket to allow new
		   connections when they come in. */

		try {
			ServerSocket listenSocket;

			// If binding fails, the outer catch prints the error and the listener thread ends.
			listenSocket = new ServerSocket (port);

			while (true) {
				/* one failed connection doesn't end the listener */
				try {
					Socket connectionSocket =
						listenSocket.accept();

					this.connectionHandler.onNewConnection(
						port, connectionSocket);

					connectionCount++;
				} catch(Exception e) { System.out.println(e); }
			}
		} catch(Exception e) { System.out.println(e); }
	}

	public ConnectionManager(int port, ConnectionHandler connectionHandler) {
		this.port = port;
		this.connectionHandler = connectionHandler;
	}
}
