/*
 * Pairs each graphics-protocol message kind's integer id with its lower-case text token; the
 * shared instances below are handed to message constructors.
 */
package com.eh.gprot;

public
class MsgID {
	static public final int PN=1;
	static public final int OS=2;
	static public final int OC=3;
	static public final int OKU=4;
	static public final int OI=5;
	static public final int OT=6;
	static public final int OD=7;

	/**
	 * Each instance repeats a numeric constant above with its token, e.g. OC (3) with "oc".
	 */
	static public final MsgID PN_MSGID = new MsgID(PN,"pn");
	static public final MsgID OS_MSGID = new MsgID(OS,"os");
	static public final MsgID OC_MSGID = new MsgID(OC,"oc");
	static public final MsgID OKU_MSGID = new MsgID(OKU,"oku");
	static public final MsgID OI_MSGID = new MsgID(OI,"oi");
	static public final MsgID OT_MSGID = new MsgID(OT,"ot");
	static public final MsgID OD_MSGID = new MsgID(OD,"od");

	protected int ID;
	protected String IDToken;

	public int getID () { return ID; }
	public String getIDToken () { return IDToken; }

	public MsgID(int ID, String IDToken) { this.ID = ID; this.IDToken = IDToken; } 
}
