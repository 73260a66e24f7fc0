/*
 * Runs one socket connection as lines of text on its own thread. Each line goes to the
 * TextConnectionHandler, through the unconnected callback until loggedIn is set and through the
 * normal one after. The superclass handler hears when the connection becomes ready and when it
 * ends.
 */
package com.eh.gprot;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public class TextConnection extends Connection
{
    // fields

    protected TextConnectionHandler
        textConnectionHandler;

    // Connection methods

    public void handleInput(String msg)
    {
        textConnectionHandler.onTextInput(msg,this);
    }

    public void handleUnconnectedInput(String msg)
    {
        textConnectionHandler.onUnconnectedTextInput(
            msg,this);
    }

    /**
     * The writer is built with autoflush on, so each println reaches the peer at once.
     * connectionReady is called only after both streams exist.
     */
    public void run()
    {
        try
        {
            // make the input reader

            BufferedReader in =
                new BufferedReader(
                    new InputStreamReader(
                        socket.getInputStream()));

            // make the output writer

            out = new PrintWriter(
                      socket.getOutputStream(),true);

            // connection accepted

            connectionHandler.connectionReady(this);

            // handle input from the client

            String line;

            while(terminate==false)
            {
                line = in.readLine();

                // readLine returns null at end of stream, meaning the peer closed its side.
                if(line == null)
                {
                    terminate = true;
                    break;
                }

	        // loggedIn comes from Connection, so the same line is routed differently before and
	        // after login.
	        if(loggedIn == false)
	            handleUnconnectedInput(line);
	        else
		    handleInput(line);
            }

            // connection terminated

            socket.close();
            connectionHandler.connectionTerminated(this);

	    // done

	    return;
        }
        catch(Exception e)
        {
            // Any exception ends the loop; the handler is still told the connection terminated.
            connectionHandler.connectionTerminated(this);
            System.out.println(e);
        }
    }

    public TextConnection(
        Socket socket,
        ConnectionHandler connectionHandler,
        TextConnectionHandler textConnectionHandler)
    {
        super(socket,connectionHandler);

        this.textConnectionHandler = textConnectionHandler;
    }
}
