/*
 * Object-change message: an object id, a remote handle, a duration and a typed data payload. parse
 * reads these fields from space-separated tokens, and toString writes them back in the same order
 * after the superclass text. The payload's meaning is chosen by an OCDataType instance, whose
 * integer id travels on the wire. Only the object-facing edit type is parsed here; any other type
 * yields null.
 */
package com.eh.gprot;

import java.util.StringTokenizer;

public
class OCMsg extends ehGprotMsg {
	/**
	 * Ids follow declaration order from the shared counter, so OCDT_NONE gets 0 and
	 * OCDT_EDIT_OBJECT_FACING gets 7, provided no OCDataType was built earlier.
	 */
	static public OCDataType OCDT_NONE = new OCDataType();
	static public OCDataType OCDT_OBJECT_CREATE = new OCDataType();
	static public OCDataType OCDT_OBJECT_FACING = new OCDataType();
	static public OCDataType OCDT_EDIT_BOT_CREATE = new OCDataType();
	static public OCDataType OCDT_EDIT_ROOM_CREATE = new OCDataType();
	static public OCDataType OCDT_EDIT_EXIT_CREATE = new OCDataType();
	static public OCDataType OCDT_EDIT_OBJECT_CREATE = new OCDataType();
	static public OCDataType OCDT_EDIT_OBJECT_FACING = new OCDataType();
	static public OCDataType OCDT_EDIT_PORTAL_CREATE = new OCDataType();
	static public OCDataType OCDT_EDIT_ROOM_DRAWING_INFO = new OCDataType();
	static public OCDataType OCDT_EDIT_ROOM_PERSISTENT_SUBSCRIBER_LIST = new OCDataType();
	static public OCDataType OCDT_EDIT_ROOM_DESCRIPTION = new OCDataType();
	static public OCDataType OCDT_EDIT_ROOM_NAME = new OCDataType();

	static public String OBJECT_TYPESTR = "object";
	static public String AVATAR_TYPESTR = "avatar";
	static public String ROOM_TYPESTR = "room";
	static public String EXIT_TYPESTR = "exit";

	private int 	    objid;
	private int	    handle;
	private int	    duration;
	private OCDataType  dataType;
	private Object      data;

	public int getObjid () { return objid; }
	public OCDataType getDataType () { return dataType; }

	public Object getData () { return data; }

	static public class CreationData {
		protected String typeString;
		protected String data = null;

		/**
		 * For example, ("room", "x") gives "room x", and ("room") alone gives "room".
		 */
		public String toString () {
			String outString = typeString;

			if (data != null) {
				outString += " " + data;
			}
			return outString;
		}

		public CreationData (String typeStr) {
			typeString = typeStr;
			data = null;
		}

		public CreationData (String typeStr, String data) {
			typeString = typeStr;
			this.data = data;
		}
	}

	static public class ObjectFacing {
		protected int		angle;
		protected String	url;

		public int getAngle () { return angle; }
		public String getURL () { return url; }

		public String toString () {
			return angle + " " + url;
		}

		/**
		 * Reads an angle and then one URL token, so the URL cannot contain spaces; missing tokens
		 * leave angle 0 and url null, and a non-numeric angle returns null.
		 */
		static public ObjectFacing parse (StringTokenizer txi) {
			try {
				int angle = 0;
				String url = null;

				// angle
				if (txi.hasMoreTokens())
					angle = Integer.parseInt (txi.nextToken());
				// URL
				if (txi.hasMoreTokens())
					url = txi.nextToken();

				return new ObjectFacing (angle, url);
			} catch (NumberFormatException nfe) {
				return null;
			}
		}
		public ObjectFacing (int angle, String url) {
			this.angle = angle;
			this.url = url;
		}
	}

	/**
	 * data must be non-null here, and the data type is written as its numeric id.
	 */
	public String toString () {
		return super.toString() + " " + objid + " "
		+ handle + " " + duration + " " + dataType.getID()
		+ " " + data.toString();
	}

	/**
	 * Each missing token leaves its field at 0, and any non-integer among the first four returns
	 * null. For example, "12 0 0 7 90 pic" yields objid 12 with facing angle 90 and URL "pic",
	 * given that 7 is the facing type's id. A bad angle still yields a message, but its data is
	 * null.
	 */
	static public OCMsg parse (StringTokenizer txi) {
		try {

			int objid = 0,
			    handle = 0,
			    duration = 0,
			    dt = 0;
			ObjectFacing objectfacing = null;

			/* string is as follows:
			   target_objid remote_handle duration_micros data_type data

			 target_objid is an integer specifying the objid of the target of the command, generally an object, room ("here"),avatar ("mybot"), exit ("door@here" - just an object), or object ("greengrocer@shop") ...

			 remote_handle is an integer specifying the remote handle associated with the transaction or 0 if none
			 duration is an integer representing the duration in microseconds or 0 if none.
			 data content which depends on the data type
			 */

			if (txi.hasMoreTokens())
				objid = Integer.parseInt (txi.nextToken());
			if (txi.hasMoreTokens())
				handle = Integer.parseInt (txi.nextToken());
			if (txi.hasMoreTokens())
				duration = Integer.parseInt (txi.nextToken());
			if (txi.hasMoreTokens())
				dt = Integer.parseInt (txi.nextToken());
			if (dt == OCDT_EDIT_OBJECT_FACING.getID()) {
				objectfacing = ObjectFacing.parse (txi);
				return new OCMsg (objid, handle,
					duration,
					OCDT_EDIT_OBJECT_FACING,
					objectfacing);
			} else return null;

		} catch (NumberFormatException nfe) {
			return null;
		}
	}

	/**
	 * Instances are compared by id, not by reference, when matching a parsed type.
	 */
	static public class OCDataType {
		static private int currID = 0;

		private int id;

		public int getID () { return id; }

		public OCDataType () { id = currID++; }
	}

	public OCMsg (int objid, int handle, int duration, OCDataType dataType, Object data) {
		super (MsgID.OC_MSGID);
		this.objid = objid;
		this.handle = handle;
		this.duration = duration;
		this.dataType = dataType;
		this.data = data;
	}
}
