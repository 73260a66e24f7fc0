package com.eh.gprot;

import java.net.Socket;

public
interface ConnectionHandler {

	/**
	 * Called on the listener thread for every accepted socket, with the port it came in on.
	 */
	public void onNewConnection (int port, Socket socket);

	/* let the handler know that a connection is ready to be used */
	public void connectionReady (Connection c);
	/* and, of course, when a connection is terminating... */
	public void connectionTerminated (Connection c);
}
