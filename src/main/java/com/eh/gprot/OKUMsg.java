/*
 * Holds one OKU message: an object id, a timestamp, a position and a facing vector, or, in
 * solicitation form, only the id and timestamp. The static parse turns the tokens after the
 * message id into a new instance, converting fixed-point integers to doubles. toString writes the
 * same fields back in the same order, in fixed point, after the base class's id token.
 */
package com.eh.gprot;

import java.util.StringTokenizer;

public class OKUMsg extends ehGprotMsg
{
    // fields

    private int objid;
    /**
     * Both constructors set this to 0 and nothing else assigns it, so toString always writes 0
     * here.
     */
    private int timestamp;

    private double x;
    private double y;
    private double z;

    private double facx;
    private double facy;
    private double facz;

    /**
     * True only when the one-argument constructor built the message; it makes toString leave out
     * position and facing.
     */
    private boolean solicitation;

    // methods

    public int getObjid()
    {
        return objid;
    }

    public void setObjid(int objid)
    {
        this.objid = objid;
    }

    public double getX()
    {
        return x;
    }

    public double getY()
    {
        return y;
    }

    public double getZ()
    {
        return z;
    }

    public double getXFacing()
    {
        return facx;
    }

    public double getYFacing()
    {
        return facy;
    }

    public double getZFacing()
    {
        return facz;
    }

    public boolean isSolicitation()
    {
        return solicitation;
    }

    public String toString()
    {
        if(isSolicitation())
            return super.toString() + " " + objid + " "
               + timestamp;

        // Each double is scaled by 65536 and truncated toward zero, so x = 1.5 is sent as 98304
        // and -0.75 as -49152.
        return super.toString() + " " + objid + " "
               + timestamp + " "
               + ehGprot.float_to_fixed(x) + " "
               + ehGprot.float_to_fixed(y) + " "
               + ehGprot.float_to_fixed(z) + " "
               + ehGprot.float_to_fixed(facx) + " "
               + ehGprot.float_to_fixed(facy) + " "
               + ehGprot.float_to_fixed(facz);
    }

    /**
     * Parse a StringTokenizer for an OKU
     * message.
     */
    public static OKUMsg parse(StringTokenizer tokenizer)
    {
        // Tokens are read in the fixed order id, timestamp, x, y, z, facx, facy, facz, and any
        // later token that is absent leaves its value at 0.0. If no x token follows the timestamp,
        // a solicitation message is returned instead. For "7 0 65536" the result has id 7, x 1.0
        // and every other coordinate 0.0.
        try
        {
            int objid = 0;
            int timestamp = 0;
            double x = 0.0D;
            double y = 0.0D;
            double z = 0.0D;
            double facx = 0.0D;
            double facy = 0.0D;
            double facz = 0.0D;

            // object id

            if(tokenizer.hasMoreTokens())
                objid =
                    Integer.parseInt(
                        tokenizer.nextToken());

            // timestamp

            if(tokenizer.hasMoreTokens())
                timestamp =
                    Integer.parseInt(
                        tokenizer.nextToken());

            // x position

            if(tokenizer.hasMoreTokens())
                x = ehGprot.fixed_to_float(
                        Integer.parseInt(
                            tokenizer.nextToken()));
            else
                return new OKUMsg(objid);

            // y position

            if(tokenizer.hasMoreTokens())
                y = ehGprot.fixed_to_float(
                        Integer.parseInt(
                            tokenizer.nextToken()));

            // z position

            if(tokenizer.hasMoreTokens())
                z = ehGprot.fixed_to_float(
                        Integer.parseInt(
                            tokenizer.nextToken()));

            // x facing

            if(tokenizer.hasMoreTokens())
                facx = ehGprot.fixed_to_float(
                           Integer.parseInt(
                               tokenizer.nextToken()));

            // y facing

            if(tokenizer.hasMoreTokens())
                facy = ehGprot.fixed_to_float(
                           Integer.parseInt(
                               tokenizer.nextToken()));

            // z facing

            if(tokenizer.hasMoreTokens())
                facz = ehGprot.fixed_to_float(
                           Integer.parseInt(
                               tokenizer.nextToken()));

            // The constructor takes only facx, so the other two facing components are written
            // straight into the new object's private fields.
            OKUMsg msg = new OKUMsg(objid,x,y,z,facx);
            msg.facy = facy;
            msg.facz = facz;
            return msg;
        }
        catch (NumberFormatException e)
        {
            // Any token that is not a valid int makes the whole message unparseable, and the
            // caller receives null.
            return null;
        }
    }

    public OKUMsg(int objid,
                  double x, double y, double z, double facx)
    {
        super(MsgID.OKU_MSGID);

	this.solicitation = false;

        this.objid = objid;
        this.timestamp = 0;

        this.x = x;
        this.y = y;
        this.z = z;

        this.facx = facx;
    }

    public OKUMsg(int objid)
    {
        super(MsgID.OKU_MSGID);

	this.solicitation = true;

	this.objid = objid;
	this.timestamp = 0;
    }
}
