/*
 * Base of every protocol message: it stores the message id, and its toString gives the leading
 * token that subclasses extend.
 */
package com.eh.gprot;

public class ehGprotMsg
{
    protected MsgID msgID;

    public MsgID getMsgID()
    {
        return msgID;
    }

    public String toString()
    {
        return msgID.getIDToken();
    }

    public ehGprotMsg(MsgID msgID)
    {
        this.msgID = msgID;
    }
}
