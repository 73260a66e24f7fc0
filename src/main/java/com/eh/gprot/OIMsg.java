/*
 * Object-position message carrying an object id, a timestamp and three coordinates. The
 * coordinates are sent as fixed-point integers converted through ehGprot.
 */
package com.eh.gprot;

import java.util.StringTokenizer;

public
class OIMsg extends ehGprotMsg {

	private	int	objid;
	private	int	timestamp;
	private	double	fx, fy, fz;

	public int getObjid () { return objid; }
	public void setObjid (int objectID) { objid = objectID; }

	public String toString () {
		return super.toString() + " " + objid + " "
		       + timestamp + " "
		       + ehGprot.float_to_fixed (fx) + " "
		       + ehGprot.float_to_fixed (fy) + " "
		       + ehGprot.float_to_fixed (fz);
	}

	/**
	 * Tokens come in the order objid, timestamp, x, y, z; missing ones default to 0, and any
	 * non-integer token returns null.
	 */
	static public OIMsg parse (StringTokenizer txi) {
		try {
			int	objid = 0,
				timestamp = 0;
			double	fx = 0.0, fy = 0.0, fz = 0.0;

			if (txi.hasMoreTokens())
				objid = Integer.parseInt (txi.nextToken());
			if (txi.hasMoreTokens())
				timestamp = Integer.parseInt (txi.nextToken());
			if (txi.hasMoreTokens())
				fx = ehGprot.fixed_to_float (Integer.parseInt (txi.nextToken()));
			if (txi.hasMoreTokens())
				fy = ehGprot.fixed_to_float (Integer.parseInt (txi.nextToken()));
			if (txi.hasMoreTokens())
				fz = ehGprot.fixed_to_float (Integer.parseInt (txi.nextToken()));
			return new OIMsg (objid, fx, fy, fz);
		} catch (NumberFormatException nfe) {
			return null;
		}
	}


	public OIMsg (int objectID, double fx, double fy, double fz) {
		super (MsgID.OI_MSGID);
		this.objid = objectID;
		// The timestamp always starts at 0, whatever the constructor's caller or parse supplies.
		this.timestamp = 0;
		this.fx = fx;
		this.fy = fy;
		this.fz = fz;
	}
}
