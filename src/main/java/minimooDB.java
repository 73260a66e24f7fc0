import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/* maintains the actual in-memory database and writes it persistently to disk */
class minimooDB {

	/* hide these when appropriate while using the set methods */
	private static int	lastAssignedObjectID = 1;
	protected String	description = "This is the one and only room this " +
					       "minimoo will ever have.  " +
					       "To change this description, " +
					       "use the MOO command " +
					       "'describe here'.";
	protected String	greeting = "Welcome to minimoo.  Use the MOO command " +
				 "'describe greeting' to change this line once " +
				 "connected.  Also, don't forget to change wizard's " +
				 "password.";
	protected Vector	objects = new Vector();
	protected Hashtable	players = new Hashtable();
	private String		dbFileName;

	/* used to assign an object id to a new object of Object type */
	protected DBObject addObject (String objectName, Player owner) {
		// Ids come from one counter shared with players, so they are unique across both.
		// Pre-incrementing from the initial 1 makes the first id 2. Every add rewrites the whole
		// file.
		DBObject o = new DBObject (++lastAssignedObjectID,
					   objectName, owner.getObjid());
		objects.addElement (o);
		save();
		return o;
	}

	/* add a player and assign it a new objectid */
	protected Player addPlayer (String playerName, String password) {
		Player p = new Player (++lastAssignedObjectID,
				       playerName, password);
		// Keyed by the name at creation time. Renaming the player later does not move the key.
		players.put (playerName, p);
		save();
		return p;
	}

	/* remove an object */
	protected void removeObject (DBObject object) {
		objects.removeElement (object);
		save();
	}

	/* handle player removal, including removing all of the player's
	   objects; returns the removed objects */
	protected Vector removePlayer (Player player) {
		Vector v;
		// Owned objects are removed first, found by owner, not by location.
		v = removeOwnedObjects (player);
		players.remove (player.getName());
		save();
		return v;
	}

	protected Vector removeOwnedObjects (Player player) {
		Vector v = new Vector ();
		DBObject curObject;
		int playerObjid;
		Enumeration e;

		playerObjid = player.getObjid();
		e = objects.elements();

		/* XXX can't deal with removing an object from a vector while
		   enumerating the vector, so there.  */

		while (e.hasMoreElements()) {
			curObject = (DBObject)e.nextElement();
			if (curObject.getOwner() == playerObjid) {
				v.addElement (curObject);
			}
		}
		e = v.elements();
		while (e.hasMoreElements()) {
			// removeElement matches by equals, that is by id and name.
			objects.removeElement (e.nextElement());
		}
		return v;
	}


	/* XXX calls the addObject() object function to assign it an objid,
	   etc */
	public DBObject createObject (String name, Player player) {
		DBObject o;
		o = addObject (name, player);
		o.setLocation (player.getObjid());
		return o;
	}

	/* create a player; returns null if the name is already taken */
	public Player createPlayer (String name, String password) {
		// Checks the table key only.
		if (players.get (name) == null)
			return addPlayer (name, password);
		return null;
	}

	/* get player by id */
	public Player getPlayer (int id) {
		Enumeration e = players.elements();
		Player p;
		while (e.hasMoreElements()) {
			p = (Player)e.nextElement();
			if (p.getObjid() == id) {
				return p;
			}
		}
		return null;
	}

	/* get player by name */
	public Player getPlayer (String name) {
		Enumeration e = players.elements();
		Player p;
		while (e.hasMoreElements()) {
			p = (Player)e.nextElement();
			// Matches the current name, which can differ from the table key after setName.
			// verifyPlayer and createPlayer use the key instead.
			if (p.getName().equals (name)) {
				return p;
			}
		}
		return null;
	}

	/* get a DBobject based on an objid */
	public DBObject getObject (int id) {
		Enumeration e = objects.elements();
		DBObject o;
		while (e.hasMoreElements()) {
			o = (DBObject)e.nextElement();
			if (o.getObjid() == id) {
				return o;
			}
		}
		return null;
	}

	/* determine if a name is ambiguous among a set of objects */
	public boolean isNameAmbiguous (Vector objectVector, String name) {
		Enumeration e = objectVector.elements ();
		DBObject o, found = null;
		while (e.hasMoreElements()) {
			o = (DBObject)e.nextElement ();
			if (o.getName().equals (name)) {
				// True only for two or more matches. No match gives false.
				if (found != null) return true;
				found = o;
			}
		}
		return false;
	}

	/* returns the non-ambiguous object. */
	public DBObject getObject (Vector objectVector, String name) {
		Enumeration e = objectVector.elements();
		DBObject found = null,
			cur;

		while (e.hasMoreElements()) {
			 cur = (DBObject)e.nextElement();
			 if (cur.getName().equals (name)) {
				 // Returns null both for no match and for several matches. isNameAmbiguous tells
				 // the two apart.
				 if (found == null) found = cur;
				 else return null;
			 }
		}

		return found;
	}

	/* get a vector of objects in a player's inventory */
	public Vector getPlayerInventory (Player player) {
		Vector v = new Vector();
		DBObject curObject;
		int playerObjid;
		Enumeration e;

		playerObjid = player.getObjid();
		e = objects.elements();

		while (e.hasMoreElements()) {
			curObject = (DBObject)e.nextElement();
			// Inventory is found by location, not by owner.
			if (curObject.getLocation() == playerObjid) {
				v.addElement (curObject);
			}
		}
		return v;
	}

	/* determine if this is a valid name/password pair
	   return the player object matching if so, else null */
	public Player verifyPlayer (String name, String candPassword) {
		Player o = (Player)players.get (name);
		if ((o != null) && o.matchPassword (candPassword)) {
			return o;
		}
		return null;
	}

	/* save the database persistently */
	public void save() {
		try {
			ObjectOutputStream oos = new ObjectOutputStream (new FileOutputStream (dbFileName));

			// The write order must match load: players, objects, then the id counter.
			oos.writeObject (players);
			oos.writeObject (objects);
			oos.writeInt (lastAssignedObjectID);
			oos.flush ();
		} catch (FileNotFoundException ex) {
			System.out.println (ex);
		} catch (IOException ex) {
			System.out.println (ex);
		}
	}

	/* load the database persistently */
	public void load() {
		// Any failure other than a missing file ends the process. FileNotFoundException and
		// OptionalDataException are subclasses of IOException, so their catches must stay before
		// it.
		try {
			ObjectInputStream ois = new ObjectInputStream (new FileInputStream (dbFileName));

			players = (Hashtable)ois.readObject ();
			objects = (Vector)ois.readObject ();
			// Restoring the counter keeps new ids from reusing saved ones.
			lastAssignedObjectID = ois.readInt ();
		} catch (FileNotFoundException ex2) {
			/* create the database with a wizard player */
			addPlayer ("wizard", "").setWizard(true);
			save ();
		} catch (ClassNotFoundException cnf) {
			System.out.println (cnf);
			System.exit(1);
		} catch (OptionalDataException ode) {
			System.out.println (ode);
			System.exit(1);
		} catch (IOException ex) {
			System.out.println (ex);
			System.exit(1);
		}
	}

	/**
	 * The live vector is returned, so changes made through it reach disk only at the next save().
	 */
	public Vector getObjects () {
		return objects;
	}

	public Enumeration getPlayers () {
		return players.elements();
	}

	public String getGreeting () { return greeting; }
	public void setGreeting (String newgreeting) { greeting = newgreeting; }

	public String getDescription () { return description; }
	public void setDescription (String newdesc) { description = newdesc; }

	public minimooDB (String filename) {
		dbFileName = filename;
	}
} /* end database */
