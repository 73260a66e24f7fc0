/*
 * Holds one persistent world object: an id fixed at construction, a name, an owner id, a location
 * id, a description, position and facing coordinates, and up to eight facing image URLs. Identity
 * for equals and hashCode rests on the id together with the name.
 */
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

public
class DBObject implements Serializable {
	public static final int	SYSTEM_OBJECT = 0;

	private int		objid;
	protected String	name = new String ();
	private int		owner;
	private int		location = SYSTEM_OBJECT;
	private Vector		facings = new Vector ();
	private String		description = "You see nothing special.";
	protected double	x = 20.0, y = 20.0, z = 0.0;
	protected double	facx = 0.0, facy = 0.0, facz = 0.0;

	public int getObjid () { return objid; }

	public int getOwner () { return owner; }
	public void setOwner (int owner) { this.owner = owner; }

	public String getName () { return name; }
	public void setName (String name) { this.name = name; }

	/**
	 * Uses the same two fields as equals, so equal objects hash alike; setName changes the hash of
	 * an object already used as a hash key.
	 */
	public int hashCode () {
		return objid ^ name.hashCode();
	}

	public boolean equals (Object obj) {
		/* an object is equal if its id and its name are equal. */
		if (obj == null) return false;
		if (this == obj) return true;
		if (getClass() != obj.getClass()) return false;
		final DBObject other = (DBObject) obj;
		return objid == other.getObjid() && name.equals(other.getName());
	}

	/* location and orientation data here */
	public double getX () { return x; }
	public double getY () { return y; }
	public double getZ () { return z; }
	public void setX (double x) { this.x = x; }
	public void setY (double y) { this.y = y; }
	public void setZ (double z) { this.z = z; }
	public double getXFacing () { return facx; }
	public void setXFacing (double facx_) { facx = facx_; }
	public int getLocation () { return location; }
	public void setLocation (int location_) { location = location_; }

	/**
	 * dir must lie in 0..7: the vector is padded with nulls to eight slots, and any other index
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public void setFacing (int dir, String url) {
		if (facings.size() < 8) {
			facings.setSize(8); /* must have 8 elements */
		}

		facings.setElementAt(url, dir);
	}

	/**
	 * After only setFacing(2, "a") this gives "0 null|1 null|2 a|3 null|...|7 null", since unset
	 * slots print as null; it returns null if no facing was ever set.
	 */
	public String getDrawingInfo () {
		String result = "";
		int i = 0;
		for (Enumeration e = facings.elements() ; e.hasMoreElements() ;) {
			String url = (String)e.nextElement();
			result = result + i++ + " " + url;
			if (e.hasMoreElements()) result = result + "|";
		}
		if (result.length() == 0) result = null;
		return result;
	}

	public void setDescription (String str) {
		description = str;
	}
	public String getDescription () {
		return description;
	}


	public DBObject (int id, String objname, int ownerID) {
		objid = id;
		name = objname;
		owner = ownerID;
	}

}
