/*
 * Holds one OT message: an object id, a timestamp and three torque components that travel as
 * fixed-point integers. parse reads them in that order and toString writes them back the same way.
 */
package com.eh.gprot;

import java.util.StringTokenizer;

public class OTMsg extends ehGprotMsg
{
    private int objid;
    /**
     * Only the constructor assigns this, always to 0, so toString always emits 0 here.
     */
    private int timestamp;

    private double xtorque;
    private double ytorque;
    private double ztorque;

    public int getObjid()
    {
        return objid;
    }

    public void setObjid(int objid)
    {
        this.objid = objid;
    }

    public String toString()
    {
        return super.toString() + " " + objid + " "
               + timestamp + " "
               + ehGprot.float_to_fixed(xtorque) + " "
               + ehGprot.float_to_fixed(ytorque) + " "
               + ehGprot.float_to_fixed(ztorque);
    }

    public static OTMsg parse(StringTokenizer tokenizer)
    {
        // Each field is read only if a token remains, so a short line leaves the trailing values
        // at 0 and still yields a message. For "3 0 131072" the message has id 3, xtorque 2.0 and
        // the other torques 0.0.
        try
        {
            int objid = 0;
            int timestamp = 0;
            double xtorque = 0.0D;
            double ytorque = 0.0D;
            double ztorque = 0.0D;

            if(tokenizer.hasMoreTokens())
                objid = Integer.parseInt(
                            tokenizer.nextToken());

            if(tokenizer.hasMoreTokens())
                timestamp = Integer.parseInt(
                                tokenizer.nextToken());

            if(tokenizer.hasMoreTokens())
                xtorque = ehGprot.fixed_to_float(
                              Integer.parseInt(
                                  tokenizer.nextToken()));

            if(tokenizer.hasMoreTokens())
                ytorque = ehGprot.fixed_to_float(
                              Integer.parseInt(
                                  tokenizer.nextToken()));

            if(tokenizer.hasMoreTokens())
                ztorque = ehGprot.fixed_to_float(
                              Integer.parseInt(
                                  tokenizer.nextToken()));

            // The parsed timestamp is not passed on; the constructor sets it to 0.
            return new OTMsg(objid,
                             xtorque,ytorque,ztorque);
        }
        catch (NumberFormatException e)
        {
            // A single non-numeric token discards the whole message.
            return null;
        }
    }

    public OTMsg(int objid,
                 double xtorque, double ytorque, double ztorque)
    {
        super(MsgID.OT_MSGID);

        this.objid = objid;
        this.timestamp = 0;

        this.xtorque = xtorque;
        this.ytorque = ytorque;
        this.ztorque = ztorque;
    }
}
