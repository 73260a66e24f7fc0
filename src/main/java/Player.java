import com.eh.gprot.Connection;
import com.eh.gprot.GraphicsConnection;
import com.eh.gprot.TextConnection;
import com.eh.gprot.jcrypt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The connection lists are transient, so only the name, id, owner, password hash and wizard flag
 * survive a save.
 */
public
class Player extends DBObject {
	/* these should probably be Vectors of Connections, but for now - Vectors
	   of TextConnection objects */

	protected transient Vector	textConnections = new Vector();
	protected transient Vector	graphicsConnections = new Vector();
	private String			encryptedPassword;
	private boolean			wizard = false;

	public void setPassword (String str) {
		encryptedPassword = crypt (str);
	}

	protected String crypt (String str) {
		// a new random salt for each password, SHA-512 crypt
		return jcrypt.crypt (null, str);
	}

	/**
	 * The stored hash is passed as the salt, so the candidate is hashed the same way as the stored
	 * one before they are compared.
	 */
	public boolean matchPassword (String str) {
		String salt;

		salt = encryptedPassword;

		if (encryptedPassword.equals (jcrypt.crypt (salt, str)))
			return true;
		return false;
	}

	public void setWizard (boolean newwizard) {
		wizard = newwizard;
	}
	/* returns true if a player is a wizard, else false */
	public boolean isWizard () {
		return wizard;
	}

	public void addTextConnection (TextConnection c) {
		textConnections.addElement (c);
	}
	public void removeTextConnection (TextConnection c) {
		textConnections.removeElement (c);
	}

	public void addGraphicsConnection (GraphicsConnection c) {
		graphicsConnections.addElement (c);
	}
	public void removeGraphicsConnection (GraphicsConnection c) {
		graphicsConnections.removeElement (c);
	}
	public int getGraphicsConnectionCount () {
		return graphicsConnections.size();
	}
	public int getTextConnectionCount () {
		return textConnections.size();
	}

	/** notify any and all text connections. */
	public void notify (String str) {
		// Passing null as the exclusion skips no connection, since connections are compared by
		// identity.
		notifyExclude (str, null);
	}

	/** notify only the connection passed in */
	public void notifyOnly (String str, Connection conn) {
		// conn need not be one of this player's connections, but it must not be null.
		conn.send (str);
	}

	/** notify any and all except if the connection passed in is encountered */
	public void notifyExclude (String str, Connection exceptWhat) {
		Enumeration e = textConnections.elements();
		Connection curConnection;

		while (e.hasMoreElements()) {
			curConnection = (Connection)e.nextElement();
			if (curConnection != exceptWhat) curConnection.send (str);
		}
	}

	/** notify any and all graphics connection */
	public void gnotify (String str) {
		gnotifyExclude (str, null);
	}

	/** notify only the graphics connection passed in */
	public void gnotifyOnly (String str, Connection conn) {
		conn.send (str);
	}

	/* send the message to the first available graphics connection, if any */
	public void gnotifyAny (String str) {
		Connection c;
		// Only the earliest added graphics connection still present gets the message. Nothing
		// happens when there are none.
		c = graphicsConnections.isEmpty() ? null : (Connection)graphicsConnections.elementAt(0);
		if (c != null) {
			c.send(str);
		}
	}

	/* notify any and all except if the connection passed in is encountered */
	public void gnotifyExclude (String str, Connection exceptWhat) {
		Enumeration e = graphicsConnections.elements();
		Connection curConnection;

		while (e.hasMoreElements()) {
			curConnection = (Connection)e.nextElement();
			if (curConnection != exceptWhat) curConnection.send (str);
		}
	}

	/**
	 * Deserialization leaves transient fields null, so both lists are rebuilt empty here. Without
	 * this, every notify after a load would throw.
	 */
	private void readObject (ObjectInputStream ois)
	    throws IOException, ClassNotFoundException {
		ois.defaultReadObject();

		/* recreate the transient connection lists, empty */
		textConnections = new Vector();
		graphicsConnections = new Vector();
	}

	public Player (int id, String name, String password) {
		// Players are owned by SYSTEM_OBJECT.
		super (id, name, SYSTEM_OBJECT);
		encryptedPassword = crypt (password);
	}

}
