/*
 * Thread that reads one graphics client's socket line by line and passes each line to a graphics
 * handler. Before login, lines go to the unconnected-input callback, and afterwards to the regular
 * one. The connection handler hears once that the connection is ready and once that it ended.
 */
package com.eh.gprot;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public
class GraphicsConnection extends Connection {

	protected GraphicsConnectionHandler graphicsConnectionHandler;

	/* protocol version and display type last sent */
	protected int lastGprotVersionSent,
		      lastDisplayTypeSent;

	protected int gprotDisplayType;

	public void handleInput (String str) {
		this.graphicsConnectionHandler.onGraphicsInput(str, this);
	}

	public void handleUnconnectedInput (String str) {
		this.graphicsConnectionHandler.onUnconnectedGraphicsInput(str, this);
	}

	public void run() {
		try {
			BufferedReader in = new BufferedReader (
				new InputStreamReader (
				this.socket.getInputStream()
				));
			// The writer auto-flushes, and it is created before connectionReady so the handler can
			// send at once.
			this.out = new PrintWriter (
				this.socket.getOutputStream(), true);

			this.connectionHandler.connectionReady(this);

			while (!terminate) {
				String str = in.readLine();
				// A null line means the peer closed the stream, which ends the loop.
				if (str == null) {
					terminate = true;
					break;
				}

				if (!loggedIn)
					handleUnconnectedInput (str);
				else
					handleInput (str);
			}
			socket.close();
			this.connectionHandler.connectionTerminated(this);
		} catch (Exception e) {
			// On any exception the handler is still told, though the socket is not closed here.
			this.connectionHandler.connectionTerminated(this);
			System.out.println(e);
		}
	}

	public int getGprotDisplayType () { return gprotDisplayType; }

	public int getLastGprotVersionSent () { return lastGprotVersionSent; }
	public void setLastGprotVersionSent (int x) { lastGprotVersionSent = x; }
	public int getLastDisplayTypeSent () { return lastDisplayTypeSent; }
	public void setLastDisplayTypeSent (int x) { lastDisplayTypeSent = x; }

	public GraphicsConnection (Socket socket,
			   ConnectionHandler connectionHandler, GraphicsConnectionHandler graphicsConnectionHandler,
			   int gprotDisplayType) {
		super (socket, connectionHandler);
		this.graphicsConnectionHandler = graphicsConnectionHandler;
		this.gprotDisplayType = gprotDisplayType;
	}

}
