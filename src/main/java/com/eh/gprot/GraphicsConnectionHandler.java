package com.eh.gprot;

public
interface GraphicsConnectionHandler {
	/* let the handler know that a completed graphics message is ready */
	public void onGraphicsInput (String str, GraphicsConnection c);
	/**
	 * Receives the lines that arrive before the connection has been marked logged in.
	 */
	public void onUnconnectedGraphicsInput (String str, GraphicsConnection c);
}
