/*
 * Holds one PN message, carrying a protocol version and a display type. ehGprot uses it in both
 * directions while the two sides negotiate.
 */
package com.eh.gprot;

import java.util.StringTokenizer;

public class PNMsg extends ehGprotMsg
{
    private int gprotVersion;
    private int displayType;

    public int getGprotVersion()
    {
        return gprotVersion;
    }

    public int getDisplayType()
    {
        return displayType;
    }

    public String toString()
    {
        return super.toString() + " "
               + gprotVersion + " " + displayType;
    }

    public static PNMsg parse(StringTokenizer tokenizer)
    {
        // Both tokens are taken before any parsing. A line with fewer than two values throws
        // NoSuchElementException, which this method does not catch; only non-numeric values give
        // null.
        String versionString = tokenizer.nextToken();
        String displayTypeString = tokenizer.nextToken();

        try
        {
            int gprotVersion = Integer.parseInt(versionString);
            int displayType = Integer.parseInt(displayTypeString);

            return new PNMsg(gprotVersion, displayType);
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    public PNMsg(int gprotVersion, int displayType)
    {
        super(MsgID.PN_MSGID);

        this.gprotVersion = gprotVersion;
        this.displayType = displayType;
    }
}
