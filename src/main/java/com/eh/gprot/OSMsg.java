/*
 * Holds one OS message, which carries only an object id, and parses it from the tokens after the
 * message id.
 */
package com.eh.gprot;

import java.util.StringTokenizer;

public class OSMsg extends ehGprotMsg
{
    private int objid;

    public int getObjid()
    {
        return objid;
    }

    public String toString()
    {
        return super.toString() + " " + objid;
    }

    public static OSMsg parse(StringTokenizer tokenizer)
    {
        // If no token follows, nextToken throws NoSuchElementException. Only a non-numeric id
        // yields null.
        String objidString = tokenizer.nextToken();

        try
        {
            int objid = Integer.parseInt(objidString);
            return new OSMsg(objid);
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    public OSMsg(int objid)
    {
        super(MsgID.OS_MSGID);

        this.objid = objid;
    }

}
