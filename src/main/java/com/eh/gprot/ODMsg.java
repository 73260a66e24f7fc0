/*
 * Message carrying only an object id; toString appends it after the superclass text.
 */
package com.eh.gprot;

public
class ODMsg extends ehGprotMsg {

	private int objid;

	public int getObjid () { return objid; }

	public String toString () {
		return super.toString() + " " + objid;
	}

	public ODMsg (int objid) {
		super (MsgID.OD_MSGID);
		this.objid = objid;
	}

}
