/*
 * Holds the protocol constants, the fixed-point conversions and the static dispatch that turns a
 * text line into the matching message object. It also holds the PN negotiation. startNegotiation
 * sends an opening offer and records it on the connection, and handleNegotiation answers each PN
 * reply against that record until the peer echoes the last pair.
 */
package com.eh.gprot;

import java.util.StringTokenizer;

public class ehGprot
{
    // Constants

    public final static int
        OCDT_OBJECT_CREATE   = 1;

    /**
     * Version offered first, and the highest version this side will ever propose back.
     */
    public static final int
        GPROT_VERSION        = 1;

    /**
     * Display type proposed whenever the peer's display type differs from the last one sent.
     */
    public static final int
        EHWT_DISPLAY_TYPE    = 4;

    // Methods

    // number type conversions

    public static int float_to_fixed(double val)
    {
        // The cast truncates toward zero, so 0.99999 becomes 65535 rather than 65536.
        return (int)(val * 65536.0);
    }

    public static double fixed_to_float(int val)
    {
        // Inverse of float_to_fixed, exact for any int: 98304 gives 1.5.
        return val / 65536.0;
    }

    // parse graphics input

    public static ehGprotMsg parseGraphicsInput(String msg)
    {
        ehGprotMsg gprotMsg = null;

        // tokenize the line

        StringTokenizer tokenizer = new StringTokenizer(msg);

        // a blank line has no msgid

        if(!tokenizer.hasMoreTokens())
            return null;

        // the first token identifies the msgid

        String msgidString = tokenizer.nextToken();

        // The first token must match an id token exactly. A token that matches none leaves
        // gprotMsg null.
        if(msgidString.equals(MsgID.PN_MSGID.getIDToken()))
        {
            gprotMsg = PNMsg.parse(tokenizer);
        }
        else if(msgidString.equals(MsgID.OS_MSGID.getIDToken()))
        {
            gprotMsg = OSMsg.parse(tokenizer);
        }
        else if(msgidString.equals(MsgID.OI_MSGID.getIDToken()))
        {
            gprotMsg = OIMsg.parse(tokenizer);
        }
        else if(msgidString.equals(MsgID.OT_MSGID.getIDToken()))
        {
            gprotMsg = OTMsg.parse(tokenizer);
        }
        else if(msgidString.equals(MsgID.OKU_MSGID.getIDToken()))
        {
            gprotMsg = OKUMsg.parse(tokenizer);
        }
        else if(msgidString.equals(MsgID.OC_MSGID.getIDToken()))
        {
            gprotMsg = OCMsg.parse(tokenizer);
        }

        // Null means a blank line, an unknown id or a parse failure.
        return gprotMsg;
    }

    // protocol negotiation state machine

    public static void startNegotiation(
        GraphicsConnection graphicsConnection)
    {
        // build the PNMsg
        PNMsg pnMsg = new PNMsg(
                                     GPROT_VERSION,
                                     graphicsConnection.getGprotDisplayType());

        // set connection message state variables
        graphicsConnection.setLastGprotVersionSent(
            GPROT_VERSION);
        graphicsConnection.setLastDisplayTypeSent(
            graphicsConnection.getGprotDisplayType());

        // send the msg
        graphicsConnection.send(pnMsg.toString());
    }

    /**
     * A reply that echoes the last version and display type ends negotiation with nothing sent.
     * Otherwise this side proposes a version no higher than GPROT_VERSION and a display type,
     * records both and sends them. Example: after sending (1, 4), a reply of (2, 4) gives version
     * 1 and display 4, so (1, 4) is sent again.
     */
    public static void handleNegotiation(
        PNMsg pnMsg,
        GraphicsConnection graphicsConnection)
    {
        // declarations

        int pnGprotVersion = 0;
        int pnDisplayType = 0;

        int proposedGprotVersion =
            GPROT_VERSION;

        int proposedDisplayType =
            EHWT_DISPLAY_TYPE;

        // determine the proposed protocol and
        // display type

        pnGprotVersion = pnMsg.getGprotVersion();

        pnDisplayType = pnMsg.getDisplayType();

        if(pnGprotVersion == graphicsConnection.
                                 getLastGprotVersionSent())
        {
            if(pnDisplayType == graphicsConnection.
                                    getLastDisplayTypeSent())
            {
                // negotiation is complete
                return;
            }
            else
                proposedGprotVersion = pnGprotVersion;
        }
        else
        {
            if(pnGprotVersion > GPROT_VERSION)
                proposedGprotVersion = GPROT_VERSION;
            else if(pnGprotVersion <= GPROT_VERSION)
                proposedGprotVersion = pnGprotVersion;
        }

        // A display type differing from the last one sent is replaced by EHWT_DISPLAY_TYPE.
        if(pnDisplayType == graphicsConnection.
                                getLastDisplayTypeSent())
            proposedDisplayType = pnDisplayType;

        // make and send the response

        PNMsg response = new PNMsg(
                                      proposedGprotVersion,
                                      proposedDisplayType);

        // set connection message state variables
        graphicsConnection.setLastGprotVersionSent(
        	    proposedGprotVersion);
        graphicsConnection.setLastDisplayTypeSent(
            proposedDisplayType);

        graphicsConnection.send(response.toString());
    }

    // build outgoing messages

    public String makeODString(String objid)
    {
        // Builds an OD line as its id token followed by the object id text.
        return MsgID.OD_MSGID.getIDToken() + " "
               + objid;
    }
}
