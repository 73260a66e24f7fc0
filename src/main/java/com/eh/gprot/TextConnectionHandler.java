/*
 * Callbacks that receive each text line from a TextConnection, split by whether it is logged in.
 */
package com.eh.gprot;

public interface TextConnectionHandler
{
    public void onTextInput(String msg,
                            TextConnection connection);

    public void onUnconnectedTextInput(String msg,
                                       TextConnection connection);
}
