/*
 * Runs a small multi-user world server that takes plain-text sessions on one port and
 * graphics-protocol sessions on another, both tied to player records kept in a minimooDB.
 * ConnectionManager threads report new sockets to onNewConnection, which wraps each one in a
 * TextConnection or GraphicsConnection. Those connections call back here with login input until a
 * 'connect <name> <password>' line succeeds, and with ordinary input after that. Two tables hold
 * the shared state: currentConnections maps each logged-in connection to its Player, and
 * connectedPlayers holds every Player with an open connection, so one player can own several text
 * and graphics connections at once. Text lines are rewritten by preprocessInput and then
 * dispatched by reflection to the bi* handlers that registerBuiltIns sets up. Graphics messages
 * are parsed and then either relayed to other players' graphics connections or stored as positions
 * and facings.
 */
import com.eh.gprot.Connection;
import com.eh.gprot.ConnectionHandler;
import com.eh.gprot.ConnectionManager;
import com.eh.gprot.GraphicsConnection;
import com.eh.gprot.GraphicsConnectionHandler;
import com.eh.gprot.MsgID;
import com.eh.gprot.OCMsg;
import com.eh.gprot.ODMsg;
import com.eh.gprot.OIMsg;
import com.eh.gprot.OKUMsg;
import com.eh.gprot.OSMsg;
import com.eh.gprot.OTMsg;
import com.eh.gprot.PNMsg;
import com.eh.gprot.TextConnection;
import com.eh.gprot.TextConnectionHandler;
import com.eh.gprot.ehGprot;
import com.eh.gprot.ehGprotMsg;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class minimoo 
	implements ConnectionHandler, TextConnectionHandler, GraphicsConnectionHandler
	{
	
	/****************
	**** DATA *******
	*****************/
	
	public static final int DEFAULT_GRAPHICS_PORT = 11111;
	/**
	 * Fallback ports that getTextPort and getGraphicsPort return when no usable -t or -g value is
	 * given.
	 */
	public static final int DEFAULT_TEXT_PORT = 7777;
	/**
	 * Location id meaning an object lies in the single room rather than being carried; biDrop sets
	 * it, and biTake and lookHere test for it.
	 */
	public static final int SYSTEM_OBJECT = 0;
	/**
	 * Placeholder objid that a graphics connection uses for its own avatar. Incoming messages that
	 * carry it are rewritten to the player's real objid before other players receive them.
	 */
	public static final int SELF_OBJECT = 1;
	
	/**
	 * These are the ports the two ConnectionManagers listen on. onNewConnection compares the
	 * reported port against them to choose which kind of connection to build.
	 */
	private int textPort;
	private int graphicsPort;
	
	/**
	 * Maps each command word, aliases included, to its Cmd. Several keys can share one Cmd, as
	 * 'i', 'inv' and 'inventory' do.
	 */
	protected Hashtable commandTable = new Hashtable();
	/**
	 * Holds each distinct Cmd once, in registration order, so the help listing shows an aliased
	 * command a single time.
	 */
	protected Vector commandList = new Vector();
	/**
	 * The world file's lines joined with '|' by formatWorldLines. handleOS sends it as the room
	 * creation data when a graphics client is ready for its scene.
	 */
	protected String worldDrawingInfo;
	protected minimooDB db;
	/**
	 * Each online Player is stored as both key and value, so a freshly verified Player can be used
	 * as a key to find the instance already in use. All broadcast helpers iterate its values.
	 */
	protected Hashtable connectedPlayers = new Hashtable();
	/**
	 * Filled by setPlayer at login and cleared by removeConnection when a connection terminates; a
	 * connection that has not logged in has no entry.
	 */
	protected Hashtable currentConnections = new Hashtable();
	
	
	
	/*****************
	***** METHODS ***
	******************/
		
	public static void main(String[] args) 
		{
		// Fewer than two arguments cannot supply both the db name and the world file name, so
		// usage is printed and nothing starts.
		if (args.length < 2) 
			{
			usage();
			return;
			}
		
		// Port flags may appear anywhere, but the db and the world file are always the last two
		// arguments. For example, 'java minimoo -t 8000 my.db home' gives text port 8000, graphics
		// port 11111, db 'my.db' and world 'home'.
		int text_port = getTextPort(args);
		int graphics_port = getGraphicsPort(args);
		String db = args[args.length - 2];
		String world = args[args.length - 1];
		
		// The constructor itself loads everything and starts the connection managers, so no
		// reference to the instance is kept here.
		new minimoo(text_port, graphics_port, db, world);		
		}
	
	/**
	 * Reads the file line by line into a Vector of Strings. It returns null on any IOException,
	 * which lets the constructor report the failure and stop.
	 */
	protected Vector readWorldFile(String filename)
		{
		try
			{
			Vector lines = new Vector();
			BufferedReader in = new BufferedReader(new FileReader(filename));
			
			String s;
			while ((s = in.readLine()) != null)
				lines.addElement(s);
			
			return lines;
			}
		
		catch (IOException e)
			{
			return null;
			}
		}
	
	/**
	 * main calls this when fewer than two arguments are given.
	 */
	public static void usage()
		{
		System.out.println("Usage:");
		System.out.println("java minimoo [-g <graphics port>] [-t <text port>] <db> <world file>");
		System.out.println("");
		System.out.println("[-g <graphics port>] is the port to wait for graphics connections on.  If unspecified, it will be 11111.");
		System.out.println("");
		System.out.println("[-t <text port>] is the port to wait for text connections on.  If unspecified, it will be 7777.");
		System.out.println("");
		System.out.println("<db> is the name of an existing minimoo db or the name to give the new db if it doesn't yet exist.");
		System.out.println("");
		System.out.println("<world file> is the name of the ehwt home world players will be sent when they connect.  If you don't have one, try using the home file bundled with ehwt.");
		System.out.println("");
		System.out.println("Both files should be in the same directory you invoked minimoo from.");
		}
	
	// callback for ConnectionManager
	public void onNewConnection(int port, Socket newSocket) 
		{
		// The listening port tells which protocol the socket speaks, and a socket from any other
		// port is ignored. This object is passed as both the connection handler and the text or
		// graphics handler, so every callback comes back here.
		if (port == textPort)
			new TextConnection(newSocket, this, this).start();
		else if (port == graphicsPort)
			new GraphicsConnection(newSocket, this, this, ehGprot.EHWT_DISPLAY_TYPE).start();
		}
		
	// callback for Connection classes
	public void connectionReady(Connection conn) 
		{
		// Only text connections get the greeting and the login prompt; graphics connections are
		// sent nothing at this point.
		if (conn instanceof TextConnection) 
			{
			conn.send(db.getGreeting());
			conn.send("");
			conn.send("Type 'connect <character> <password>' to log in, or '@quit' to quit.");
			}
		}
		
	// callback for Connection classes
	public void connectionTerminated(Connection conn) 
		{
		// A connection that never logged in has no Player in currentConnections, so there is
		// nothing to clean up for it.
		Player player = getPlayer(conn);
		if (player == null) return;
		
		if (conn instanceof GraphicsConnection) 
			{
			GraphicsConnection gc = (GraphicsConnection)conn;
			player.removeGraphicsConnection(gc);
			int numGConnections = player.getGraphicsConnectionCount();
			// The graphical departure is announced to everyone only when the last graphics
			// connection closes. The remaining count is still reported to the player in every
			// case.
			if (numGConnections == 0)
				notifyAll(player.getName() + " has disconnected graphically");
		
			notifyPlayer(player, 
				"You now have " + numGConnections 
				+ " graphics connections open");
			}
		else 
			{			
			// Any connection that is not graphical is treated as a text connection.
			player.removeTextConnection((TextConnection)conn);
			int numTConnections = player.getTextConnectionCount();
			if (numTConnections == 0)
				notifyAll(player.getName() + " has disconnected textually");
			
			notifyPlayer(player, 
				"You now have " + numTConnections
				+ " text connections open");
			}
		
		// The mapping is dropped only after the notices above, which reached the player through
		// the Player object rather than through this table.
		removeConnection(conn);
		
		// Once neither kind of connection remains, the player leaves the online table and every
		// graphics connection is told to destroy its avatar. The removal comes first, so the
		// destroy broadcast does not iterate over the departing player.
		if (player.getTextConnectionCount() < 1
			&& player.getGraphicsConnectionCount() < 1) 
			{
			connectedPlayers.remove(player);
			notifyAllDestroyObject(player);
			}
		}
		
	// callback for GraphicsConnection
	public void onGraphicsInput(String input, GraphicsConnection conn) 
		{
		// Input that does not parse gives null and is dropped. Message ids without a case below
		// are ignored.
		ehGprotMsg msg = ehGprot.parseGraphicsInput(input);
		if (msg == null) return;
		
		switch (msg.getMsgID().getID())
			{
			// Protocol negotiation is handled entirely by the ehGprot library.
			case MsgID.PN: ehGprot.handleNegotiation((PNMsg)msg, conn); break;
			case MsgID.OS: handleOS((OSMsg)msg, conn); break;
			case MsgID.OC: handleOC((OCMsg)msg, conn); break;
			case MsgID.OKU: handleOKU((OKUMsg)msg, conn); break;
			case MsgID.OI: handleOI((OIMsg)msg, conn); break;
			case MsgID.OT: handleOT((OTMsg)msg, conn); break;
			}
		}
		
	public void handleOS(OSMsg msg, GraphicsConnection conn) 
		{
		// Only a request about SELF_OBJECT gets an answer; an OS message about any other objid
		// does nothing.
		if (msg.getObjid() == SELF_OBJECT) 
			{
			// client is ready for world creation data
			conn.send(new OCMsg(msg.getObjid(), 0, 0, OCMsg.OCDT_OBJECT_CREATE,
				new OCMsg.CreationData(OCMsg.ROOM_TYPESTR, worldDrawingInfo)).toString());
				
			// With exactly one graphics connection, this connection is the player's first, so the
			// stored position is sent. A later connection instead asks the player's graphics
			// clients for the live position through solicitOKU.
			Player player = getPlayer(conn);
			if (player.getGraphicsConnectionCount() == 1) 
				{
				// send out player position information.
				OKUMsg okuMsg = new OKUMsg(SELF_OBJECT, player.getX(), player.getY(), 
					player.getZ(), player.getXFacing());
				conn.send(okuMsg.toString());
				conn.send(okuMsg.toString());
				} 
			else
				{
				// ask where this player should go.
				solicitOKU(player);
				}
							
			// The scene goes out in this order: the room, the other online avatars, their
			// positions, the room's objects with their positions, and finally this avatar
			// announced to the other players.
			sendOCForOtherPlayers(conn);
			solicitOKUFromOtherPlayers(getPlayer(conn), conn);
			sendOCForAllObjects(conn);
			
			notifyAllCreatePlayer(player);
			}
		}
		
	/**
	 * OI and OT messages are relayed as they are and never stored.
	 */
	public void handleOI(OIMsg msg, GraphicsConnection conn) 
		{
		// if self object, replace with actual id
		if (msg.getObjid() == SELF_OBJECT) 
			{
			// The player's other graphics connections receive the message unchanged, still with
			// SELF_OBJECT, because it also describes their own avatar. The setObjid call comes
			// after that send, so every other player receives the real objid.
			Player player = getPlayer(conn);
			player.gnotifyExclude(msg.toString(), conn);
			msg.setObjid(player.getObjid());
			gnotifyOthers(msg.toString(), player);
			}
		else 
			{
			// A message about any other object goes unchanged to every online player's graphics
			// connections, with no connection excluded.
			gnotifyAll(msg.toString(), null);
			}
		}
		
	/**
	 * Uses the same relay and the same SELF_OBJECT split as handleOI, applied to OT messages.
	 */
	public void handleOT(OTMsg msg, GraphicsConnection conn) 
		{
		// if self object, replace with actual id
		if (msg.getObjid() == SELF_OBJECT) 
			{
			Player player = getPlayer(conn);
			player.gnotifyExclude(msg.toString(), conn);
			msg.setObjid(player.getObjid());
			gnotifyOthers(msg.toString(), player);
			}
		else 
			{
			gnotifyAll(msg.toString(), null);
			}
		}
		
	public void handleOKU(OKUMsg msg, GraphicsConnection conn) 
		{
		// A position request arriving from a client is dropped rather than relayed to other
		// players.
		if (msg.isSolicitation()) 
			{
			// solicitations should only come from the server.
			return;
			}
		
		// self position message?
		if (msg.getObjid() == SELF_OBJECT) 
			{
			// send self message to all other connections
			// replace SELF_OBJECT with this player's actual objid
			Player player = getPlayer(conn);
			// gnotifyExclude runs before setObjid, so the player's sibling connections see
			// SELF_OBJECT while all other players see the real id.
			player.gnotifyExclude(msg.toString(), conn);
			msg.setObjid(player.getObjid());
			// The string is captured after the id swap, so it carries the real objid.
			String msgString = msg.toString();
			
			// save new position for this player
			player.setX(msg.getX());
			// The position is stored on the Player, so handleOS and solicitOKUFromOtherPlayers can
			// send it when no client of this player is available to ask.
			player.setY(msg.getY());
			player.setZ(msg.getZ());
			player.setXFacing(msg.getXFacing());
			
			gnotifyOthers(msgString, player);
			
			}
		// object position message?
		else 
			{
			String msgString = msg.toString();
			// An objid that db.getObject does not find is dropped without any reply.
			DBObject obj = db.getObject(msg.getObjid());
			if (obj == null) return; 
			
			// only the owner or a wizard moves an object, as with @move
			Player player = getPlayer(conn);
			// A move by someone who is neither the owner nor a wizard is dropped without a reply,
			// and the stored position stays unchanged.
			if (obj.getOwner() != player.getObjid() && !player.isWizard()) return;
			
			// Save new position for this object
			obj.setX(msg.getX());
			obj.setY(msg.getY());
			obj.setZ(msg.getZ());
			obj.setXFacing(msg.getXFacing());
			
			// The update is relayed to every graphics connection only after the stored position
			// has changed.
			gnotifyAll(msgString, null);
			}
		}
	
	public void handleOC(OCMsg msg, GraphicsConnection conn) 
		{
		// Only facing edits are acted on here; any other OC data type that arrives from a client
		// is ignored.
		if (msg.getDataType() == OCMsg.OCDT_EDIT_OBJECT_FACING) 
			{
			OCMsg.ObjectFacing data = (OCMsg.ObjectFacing) msg.getData();
			
			// get object whose facing we want to modify
			int objid = msg.getObjid();
			DBObject obj = db.getObject(objid);
			if (obj == null) 
				obj = db.getPlayer(objid); // might be a player
			if (obj == null) 
				return;
			
			// must be wizard to set anybody's facing, or just set
			// own facing if not a wizard
			Player player = getPlayer(conn);
			// The edit is allowed for a wizard, for the very Player instance that is online on
			// this connection, or for the owner of the object. The new facing is stored, but it is
			// not relayed to other graphics connections here.
			if (player.isWizard() || obj == player || obj.getOwner() == player.getObjid()) 
				{
				// save state to DB
				obj.setFacing(data.getAngle(), data.getURL());
				}
			}
		}
		
	protected void newGraphicsSession(GraphicsConnection conn, Player player) 
		{
		// reuse the already-connected instance of this player, if any
		Player p = (Player) connectedPlayers.get(player);
		// A player who is already online from another connection keeps the instance held in
		// connectedPlayers, so all of that player's connections share one position and one
		// connection list. Unlike newTextSession, this path does not announce the avatar yet;
		// handleOS does that once the client asks for its scene.
		if (p == null) 
			{
			// not connected yet: register the player we were given.
			connectedPlayers.put(player, player);
			p = player;
			}
		
		// have this graphics connection talk about its player
		setPlayer(conn, p);
		
		// add this graphics connection to the player
		p.addGraphicsConnection(conn);
		
		// let everyone know about the new connection
		notifyAll(player.getName() + " connected graphically");
		
		// Negotiation starts only after the connection has been attached to its player, because
		// handleOS later finds the player by connection.
		ehGprot.startNegotiation(conn);
		}
	
	// callback for GraphicsConnection
	public void onUnconnectedGraphicsInput(String input, GraphicsConnection conn) 
		{
		StringTokenizer toks = new StringTokenizer(input);
		
		// A single word or a blank line ends the connection at once; unlike the text path, this
		// path does not count attempts.
		if (toks.countTokens() < 2) 
			{
			// not a login line: drop the connection
			conn.terminate();
			return;
			}
		
		// A line of two or more words that does not start with 'connect' is ignored, and the
		// connection stays open.
		if (!toks.nextToken().equalsIgnoreCase("connect")) 
			{
			// they sent something other than a connection attempt.
			return;
			}
		
		// The password is the third token, or empty when only a name is given. Any further tokens
		// are ignored.
		String player = toks.nextToken();
		String password = "";
		if (toks.hasMoreTokens())
			password = toks.nextToken();
		
		// A failed verification terminates the connection, so the graphics port gives no second
		// try.
		Player validPlayer = db.verifyPlayer(player, password);
		if (validPlayer != null) 
			{
			conn.loggedIn(); // set connected flag
			log("NEW CONNECTION: " + player);
			newGraphicsSession(conn, validPlayer);
			} 
		else 
			{
			log("FAILED CONNECTION: " + player);
			conn.terminate();
			}
		}
	
	public void sendOCForAllObjects(GraphicsConnection conn) 
		{
		// Every stored object is sent, carried ones included, since the location is not checked.
		// Each is sent as a creation message followed by its stored position.
		Enumeration en = db.getObjects().elements();
		while (en.hasMoreElements()) 
			{
			DBObject obj = (DBObject)en.nextElement();
			String drawingInfo = obj.getDrawingInfo();
			conn.send(new OCMsg(obj.getObjid(), 0, 0, OCMsg.OCDT_OBJECT_CREATE,
				new OCMsg.CreationData(OCMsg.OBJECT_TYPESTR, drawingInfo)).toString());
			conn.send(new OKUMsg(obj.getObjid(), obj.getX(), obj.getY(), obj.getZ(), obj.getXFacing()).toString());
			}
		}
	
	/**
	 * Sends an avatar creation for each online player except the one this connection belongs to.
	 * The positions follow separately, from solicitOKUFromOtherPlayers.
	 */
	public void sendOCForOtherPlayers(GraphicsConnection conn) 
		{
		Player self = getPlayer(conn);
		Enumeration en = connectedPlayers.elements();
		while (en.hasMoreElements()) 
			{
			Player p = (Player)en.nextElement();
			String drawingInfo = p.getDrawingInfo();
			if (p != self)
				conn.send(new OCMsg(p.getObjid(), 0, 0, OCMsg.OCDT_OBJECT_CREATE,
						new OCMsg.CreationData(OCMsg.AVATAR_TYPESTR, drawingInfo)).toString());
			}
		}
	
	public void solicitOKU(Player player) 
		{
		// Sends a position request, built from SELF_OBJECT alone, through the player's gnotifyAny.
		// handleOKU discards such a request if one ever comes back from a client.
		player.gnotifyAny(new OKUMsg(SELF_OBJECT).toString());
		}
	
	/**
	 * Players with a graphics connection are asked for their live position. Text-only players have
	 * no client to ask, so their stored position goes straight to the new connection.
	 */
	public void solicitOKUFromOtherPlayers(Player self, GraphicsConnection conn) 
		{
		Enumeration en = connectedPlayers.elements();
		while (en.hasMoreElements()) 
			{
			Player p = (Player)en.nextElement();
			if (p != self) 
				{
				if (p.getGraphicsConnectionCount() > 0) 
					{
					solicitOKU(p);
					} 
				else
					{
					conn.send(new OKUMsg(p.getObjid(), p.getX(), p.getY(), p.getZ(), p.getXFacing()).toString());
					}
				}
			}
		}
		
	/**
	 * Sends a graphics message to every online player's connections except the given one; every
	 * caller in this class passes null.
	 */
	protected void gnotifyAll(String msg, GraphicsConnection except) 
		{
		Enumeration en = connectedPlayers.elements();
		while (en.hasMoreElements()) 
			{
			((Player)en.nextElement()).gnotifyExclude(msg, except);
			}
		}
		
	/**
	 * Excludes a whole player by reference, so none of that player's connections receive the
	 * message.
	 */
	protected void gnotifyOthers(String msg, Player except) 
		{
		Enumeration en = connectedPlayers.elements();
		while (en.hasMoreElements()) 
			{
			Player p = (Player)en.nextElement();
			if (p != except) 
				{
				p.gnotify(msg);
				}
			}
		}
		
	/**
	 * Expands the shorthand prefixes: '"hello' becomes 'say hello', ':waves' becomes 'emote
	 * waves', and a lone '"' becomes just 'say'. Leading whitespace is not trimmed first, so '
	 * "hi' is left as it is.
	 */
	String preprocessInput(String input) 
		{
		String filteredInput = input;
		
		if (filteredInput.startsWith("\"")) 
			{
			String sayTail = filteredInput.substring(1);
			// The space is added only when there is a tail, so the command word stays a separate
			// token and an empty tail leaves the arguments empty.
			if (sayTail.length() != 0)
				sayTail = " " + sayTail;
			filteredInput = "say" + sayTail;
			} 
		else
			if (filteredInput.startsWith(":")) 
				{
				String emoteTail = filteredInput.substring(1);
				if (emoteTail.length() != 0)
					emoteTail = " " + emoteTail;
				filteredInput = "emote" + emoteTail;
				}
				
		return filteredInput;
		}
	
	// callback for TextConnection
	public void onTextInput(String input, TextConnection conn) 
		{
		String filteredInput = preprocessInput(input);
		processCommand(filteredInput, conn);
		}
		
	protected void newTextSession(TextConnection conn, Player player) 
		{
		// reuse the already-connected instance of this player, if any
		Player p = (Player) connectedPlayers.get(player);
		// Unlike the graphics path, a player's first text login announces the avatar to graphics
		// connections right away. The announcement runs before the player is added to the table,
		// so it reaches only players who are already online.
		if (p == null) 
			{
			// not connected yet: register the player we were given.
			notifyAllCreatePlayer(player);
			connectedPlayers.put(player, player);
			p = player;
			}
			
		// have this text connection talk about its player
		setPlayer(conn, p);
		
		// add this text connection to the player
		p.addTextConnection(conn);
		
		// let everyone know about the new connection
		notifyAll(player.getName() + " connected");
		
		// show the player where they are
		lookHere(player, conn);
		}
	
	public void onUnconnectedTextInput(String input, TextConnection conn) 
		{
		// Five lines of two or more words are allowed before the next line of any kind ends the
		// connection. Suppose 'connect <name> <wrong>' is sent five times: the count reaches 5,
		// and the sixth line terminates. A single word other than '@quit' is neither counted nor
		// answered.
		if (conn.getLoginAttemptCount() < 5) 
			{
			StringTokenizer toks = new StringTokenizer(input);

			if (toks.countTokens() >= 2) 
				{
				if (toks.nextToken().equalsIgnoreCase("connect")) 
					{
					String player = toks.nextToken();
					String password = "";
					if (toks.hasMoreTokens())
						password = toks.nextToken();

					Player validPlayer = db.verifyPlayer(player, password);
					if (validPlayer != null) 
						{
						conn.loggedIn(); // set connected flag
						newTextSession(conn, validPlayer);
						} 
					else 
						{
						// The same message is given whether the name is unknown or the password is
						// wrong.
						conn.send("Either that player does not exist, or has a different password.");
						}
					}
					
				// The count rises for every line of two or more words, whether or not it began
				// with 'connect' and whether or not the login succeeded.
				conn.incrementLoginAttemptCount();
				} 
			else if (toks.countTokens() == 1 && toks.nextToken().toLowerCase().equals("@quit")) 
				{
				// allow @quit before someone logs in
				conn.terminate();
				}
			} 
		else 
			{
			conn.terminate();
			}
		}
	
	/**
	 * Writes server events to standard output.
	 */
	public static void log(String msg) 
		{
		System.out.println(msg);
		}
	
	/**
	 * Joins the lines with '|' and adds no trailing delimiter, so ['a','b','c'] gives 'a|b|c' and
	 * an empty Vector gives an empty string.
	 */
	protected String formatWorldLines(Vector lines)
		{
		String result = new String();
		String delimiter = "|";
		
		int n = lines.size();
		for (int i = 0; i < n; i++)
			{
			String line = (String)lines.elementAt(i);
			result += line;
			if (i < n - 1) result += delimiter;
			}
		
		return result;
		}
		
	/**
	 * This is the text broadcast to every online player, the player who triggered it included.
	 */
	public void notifyAll(String msg) 
		{
		Enumeration en = connectedPlayers.elements();
		while (en.hasMoreElements()) 
			{
			Player p = (Player)en.nextElement();
			p.notify(msg);
			}
		}
	
	/**
	 * Skips the given player by reference comparison.
	 */
	public void notifyOthers(Player ignorePlayer, String msg) 
		{
		Enumeration en = connectedPlayers.elements();
		while (en.hasMoreElements()) 
			{
			Player p = (Player)en.nextElement();
			if (p != ignorePlayer)
				{
				p.notify(msg);
				}
			}
		}
	
	public void notifyPlayer(Player player, String msg) 
		{
		player.notify(msg);
		}
		
	/**
	 * Sends the object's creation message and then its position to every graphics connection.
	 * biDrop uses this to make a dropped object appear.
	 */
	public void notifyAllCreateObject(DBObject obj)
		{
		String drawingInfo = obj.getDrawingInfo();
		gnotifyAll(new OCMsg(obj.getObjid(), 0, 0, OCMsg.OCDT_OBJECT_CREATE,
				new OCMsg.CreationData(OCMsg.OBJECT_TYPESTR, drawingInfo)).toString(), null);
		gnotifyAll(new OKUMsg(obj.getObjid(), obj.getX(), obj.getY(), obj.getZ(), obj.getXFacing()).toString(), null);
		}
	
	/**
	 * The avatar creation goes only to other players, while the position update goes through
	 * gnotifyAll to every player, this one included.
	 */
	public void notifyAllCreatePlayer(Player obj)
		{
		String drawingInfo = obj.getDrawingInfo();
		gnotifyOthers(new OCMsg(obj.getObjid(), 0, 0, OCMsg.OCDT_OBJECT_CREATE,
				new OCMsg.CreationData(OCMsg.AVATAR_TYPESTR, drawingInfo)).toString(), obj);
		gnotifyAll(new OKUMsg(obj.getObjid(), obj.getX(), obj.getY(), obj.getZ(), obj.getXFacing()).toString(), null);
		}
	
	/**
	 * Tells every graphics connection to remove the object. It is used for objects that are taken
	 * or recycled and for players who have fully disconnected.
	 */
	public void notifyAllDestroyObject(DBObject obj)
		{
		gnotifyAll(new ODMsg(obj.getObjid()).toString(), null);
		}
		
	/**
	 * Resolves a name in one of three ways: '#<id>' looks up that id, 'me' returns the player, and
	 * any other word is matched among the given objects after an ambiguity check. With '#12', the
	 * object with id 12 is kept only if it is in the given Vector; otherwise id 12 is tried as a
	 * player, and that lookup is not limited to the Vector. A bad '#' format and an ambiguous name
	 * are both reported even when quietly is true; quietly suppresses only the final 'not found'
	 * message.
	 */
	protected DBObject findObject(Vector objects, String objectName, Player player, TextConnection conn, boolean quietly) 
		{
		DBObject obj = null;
		
		if (objectName.startsWith("#")) 
			{
			int id;
			try 
				{
				// A bare '#' is routed to the same bad-format message as '#abc'.
				if (objectName.length() == 1) throw new NumberFormatException();
				id = Integer.parseInt(objectName.substring(1));
				} 
			catch (NumberFormatException e) 
				{
				player.notifyOnly(objectName + " is not a valid format for an object id", conn);
				return null;
				}
			
			obj = db.getObject(id);
			if (obj != null && !objects.contains(obj)) obj = null;
			if (obj == null) obj = db.getPlayer(id);
			}
		else if (objectName.toLowerCase().equals("me")) 
			{
			obj = player;
			}
		else if (db.isNameAmbiguous(objects, objectName)) 
			{
			player.notifyOnly("I don't know which " + objectName + " you mean", conn);
			return null;
			}
		else 
			{
			obj = db.getObject(objects, objectName);
			}
		
		if (obj == null && !quietly) 
			{
			player.notifyOnly(objectName + " not found", conn);
			}
		
		return obj;
		}
	
	protected void setPlayer(Connection conn, Player player) 
		{
		currentConnections.put(conn, player);
		}
	
	/**
	 * Returns null for a connection that has not logged in or has already been removed.
	 */
	protected Player getPlayer(Connection conn) 
		{
		return (Player) currentConnections.get(conn);
		}
	
	protected void removeConnection(Connection conn) 
		{
		currentConnections.remove(conn);
		}
	
	/* does not throw an exception--if anything goes wrong,
	will report the default graphics port number */
	private static int getGraphicsPort(String[] args) 
		{
		// If '-g' appears more than once, the last one wins, and '-G' matches as well because of
		// toLowerCase. A missing or non-numeric value after it keeps the previous value, so a
		// trailing '-g' leaves 11111. The value is not range-checked.
		int retVal = DEFAULT_GRAPHICS_PORT;
		for (int i = 0; i < args.length; i++) 
			{
			if (args[i].toLowerCase().equals("-g")) 
				{
				try 
					{
					retVal = Integer.valueOf(args[i + 1]).intValue();
					}
				catch (Exception e) { ; }
				}
			}
		return retVal;
		}
	
	/* does not throw an exception--if anything goes wrong,
	will report the default text port number */
	private static int getTextPort(String[] args) 
		{
		// Follows the same rules as getGraphicsPort, applied to '-t', with 7777 as the fallback.
		int retVal = DEFAULT_TEXT_PORT;
		for (int i = 0; i < args.length; i++) 
			{
			if (args[i].toLowerCase().equals("-t")) 
				{
				try 
					{
					retVal = Integer.valueOf(args[i + 1]).intValue();
					}
				catch (Exception e) { ; }
				}
			}
		return retVal;
		}
	
	/**
	 * Describes one text command: the handler method found by reflection, plus the wizard flag and
	 * the help text that biHelp prints.
	 */
	protected static class Cmd 
		{
		public String getMethodName() {
			return methodName;
			}
					
		public Method getMethod() {
			return method;
			}
					
		public boolean getWizOnly() {
			return wizOnly;
			}
					
		public String[] getSyntax() {
			return syntax;
			}
					
		public String getDescription() {
			return description;
			}
			
		public String[] getDetailedHelp() {
			return detailedHelp;
			}
		
		protected String methodName;
		protected Method method;
		/**
		 * This flag only hides the command from a non-wizard's help listing. processCommand does
		 * not check it, so each wizard handler tests isWizard itself.
		 */
		protected boolean wizOnly = false;
		protected String[] syntax;
		protected String description; // one-line description
		/**
		 * When this is null, biHelp prints the one-line description in place of the detailed help.
		 */
		protected String[] detailedHelp = null;
		
		public Cmd(Object handler, String methodName, boolean wizOnly, 
			String[] syntax, String description, String[] detailedHelp) 
			{
			this.methodName = methodName;
			this.wizOnly = wizOnly;
			this.syntax = syntax;
			this.description = description;
			this.detailedHelp = detailedHelp;
			
			// The handler must be a public method taking (String, TextConnection), because
			// getMethod finds only public methods. A misspelled name ends the whole program at
			// startup instead of failing on first use.
			try 
				{
				Class cls = handler.getClass();
				method = cls.getMethod(
					methodName,
					new Class[] {String.class, TextConnection.class});
				}
			catch (NoSuchMethodException e) 
				{
				System.err.println(e);
				System.exit(1);
				}
			catch (java.lang.SecurityException e) 
				{
				System.err.println(e);
				System.exit(1);
				}
			}
		}
		
	public minimoo(int text_port, int graphics_port, String dbFile, String worldFile) 
		{
		// make db path string into a minimooDB object
		db = new minimooDB(dbFile);
		db.load();
		
		// load world construction data from file
		Vector worldLines = readWorldFile(worldFile);
		// Without the world text there is no room to send graphics clients, so the constructor
		// returns before it registers commands or opens any port.
		if (worldLines == null)
			{
			System.out.println("Couldn't load world file " + worldFile);
			return;
			}
		else
			{
			System.out.println("World file " + worldFile + " loaded");
			
			worldDrawingInfo = formatWorldLines(worldLines);
			}
		
		// register built-in commands
		registerBuiltIns();
		
		// get text & graphics ports (may have been set from arguments)
		textPort = text_port;
		// Both ports are set before the managers start, because onNewConnection compares against
		// them.
		graphicsPort = graphics_port;
		
		// If the text manager throws while starting, the exception also skips the graphics
		// manager, and it is only printed.
		try 
			{
			// start up connection managers
			new ConnectionManager(textPort, this).start();
			new ConnectionManager(graphicsPort, this).start();
			} 
		catch (Exception e) 
			{
			System.out.println(e);
			}
		}
	
	/**
	 * Each command word is bound to its Cmd. The registration order here is also the order of the
	 * help listing.
	 */
	protected void registerBuiltIns() 
		{
		addCommand("help",
			new Cmd(this, "biHelp", false, new String[] {"help", "help <command>"}, 
				"help -- displays command documentation", new String[] {
					"The first form displays a list of available commands.",
					"",
					"The second form displays help for a specific command.",
					}));
		
		addCommand("say",
			new Cmd(this, "biSay", false, new String[] {"say <anything>", "\"<anything>"}, 
				"say -- say something out loud", new String[] {
					"Says <anything> out loud, so that everyone in the same room hears it.  This is so commonly used that there's a special abbreviation for it: any command-line beginning with a double-quote ('\"') is treated as a 'say' command.",
					}));
		
		addCommand("emote",
			new Cmd(this, "biEmote", false, new String[] {"emote <anything>", ":<anything>"}, 
				"emote -- announce something", new String[] {
					"Announces <anything> to everyone in the same room, prepending your name.  This is commonly used to express various non-verbal forms of communication.  In fact, it is so commonly used that there's a special abbreviation for it: any command-line beginning with ':' is treated as an 'emote' command.",
					}));
					
		addCommand("@make-player",
			new Cmd(this, "biMakePlayer", true, new String[] {"@make-player <name> [password]"},
				"@make-player -- create a new player", new String[] {
					"Generates a new player named <name> with optional password [password]",
					}));
		
		addCommand("@create",
			new Cmd(this, "biCreateObject", false, new String[] {"@create object named <name>"},
				"@create -- create a new object", new String[] {
					"Creates a new object named <name> and puts it in your inventory.",
					}));
		
		// One Cmd is registered under three words, so help for any of them shows the same syntax
		// and text.
		Cmd invCmd = new Cmd(this, "biInventory", false, new String[] {"inv", "i", "inventory"},
			"inv -- show inventory", new String[] {
				"Prints a list showing every object you're carrying.",
				});
		addCommand("inv", invCmd);
		addCommand("i", invCmd);
		addCommand("inventory", invCmd);
		
		Cmd dropCmd = new Cmd(this, "biDrop", false, new String[] {"drop <object>", "throw <object>"},
			"drop -- drop an object", new String[] {
				"Drop an object you're carrying.",
				"",
				"You can specify the object by name or object id (#id)",
				});
		addCommand("drop", dropCmd);
		addCommand("throw", dropCmd);
			
		Cmd getCmd = new Cmd(this, "biTake", false, new String[] {"take <object>", "get <object>"},
			"take -- pick up an object", new String[] {
				"Pick up an object and put it in your inventory.",
				"",
				"You can specify the object by name or object id (#id)",
				});
		addCommand("take", getCmd);
		addCommand("get", getCmd);
		
		Cmd lookCmd = new Cmd(this, "biLook", false, new String[] {"look", "look <object>"},
			"look -- show a description of something", new String[] {
				"The first form, with no arguments, shows you the name and description of the room you're in, along with a list of the other objects that are there.",
				"",
				"The second form lets you look at a specific object.  Most objects have descriptions that may be read this way.  You can look at your own description using 'look me'.  You can set the description for an object or room, including yourself, with the 'describe' command (see 'help describe').",
				});
		addCommand("look", lookCmd);
		addCommand("l", lookCmd);
		
		Cmd examCmd = new Cmd(this, "biExamine", false, new String[] {"examine <object>"},
			"examine -- show a detailed description of something", new String[] {
				"Examine a specific object.  You can examine yourself using 'look me'.",
				});
		addCommand("examine", examCmd);
		addCommand("exam", examCmd);
		
		addCommand("@list-objects",
			new Cmd(this, "biListObjects", true, new String[] {"@list-objects"},
				"@list-objects -- list all objects in the database", new String[] {
					"Displays a list of all objects in the database along with their owners",
					}));
		
		addCommand("@list-players", 
			new Cmd(this, "biListPlayers", true, new String[] {"@list-players"},
				"@list-players -- list all players in the database", new String[] {
					"Displays a list of all players in the database",
					}));
		
		addCommand("@shutdown",
			new Cmd(this, "biShutdown", true, new String[] {"@shutdown"},
				"@shutdown -- shut down the MOO", new String[] {
					"Shuts down the MOO after saving the database",
					}));
		
		addCommand("@checkpoint",
			new Cmd(this, "biCheckpoint", true, new String[] {"@checkpoint"},
				"@checkpoint -- save the MOO database", new String[] {
					"Saves the MOO database",
					}));
					
		addCommand("@new-password",
			new Cmd(this, "biNewPassword", true, new String[] {"@new-password <player> is <password>"},
				"@new-password -- set a player's password", new String[] {
					"Sets the named <player>'s password to <password>",
					}));
		
		addCommand("@wiz",
			new Cmd(this, "biWiz", true, new String[] {"@wiz <player>"},
				"@wiz -- give a player wizard power", new String[] {
					"Gives the named <player> all the rights of a wizard.",
					}));
		
		addCommand("@quit",
			new Cmd(this, "biQuit", false, new String[] {"@quit"},
				"@quit -- quit the current text connection", new String[] {
					"Drop your current (text) connection to the MOO.",
					"",
					"If you have a graphics connection or other text connections still open, your avatar will remain active.",
					}));
					
		addCommand("describe",
			new Cmd(this, "biDescribe", false, new String[] {"describe <object> as <description>"},
				"describe -- set the description of an object", new String[] {
					"Sets the description string of <object> to <description>.  This is the string that is printed out whenever someone uses the 'look' command on <object>.  To describe yourself, use 'me' as the <object>.  To describe the room, use 'here' as the <object>.",
					"",
					"You can specify the object by name or object id (#id)",
					}));
		
		addCommand("@recycle",
			new Cmd(this, "biRecycle", false, new String[] {"@recycle <object>"},
				"@recycle -- recycle an object", new String[] {
					"Destroys the indicated object utterly and irretrievably.  Naturally, you may only do this to objects that you own.",
					"",
					"Of course, wizards are allowed to @recycle anything at all.",
					"",
					"You can specify the object by name or object id (#id)",
					}));
		
		addCommand("@move",
			new Cmd(this, "biMove", false, new String[] {"@move <object> to <x> <y>"},
				"@move -- set the graphical position of an object", new String[] {
					"Moves the <object> to the specified <x>,<y> position.  To move yourself, use 'me' as the <object>.",
					"",
					"You can specify the object by name or object id (#id)",
					"",
					"NOTE:  You can use <ctrl>-click in ehed or press the 'x' key in ehwt to determine arbitrary positions in the world.",
					}));
					
		addCommand("@setfacing",
			new Cmd(this, "biSetFacing", false, new String[] {"@setfacing <object> to <facingindex>"},
				"@setfacing -- set the graphical facing of an object (valid values are 0-7)", new String[] {
					"Sets the <object> facing to the specified <facing> index.  To set your own facing, use 'me' as the <object>.",
					"",
					"You can specify the object by name or object id (#id)",
					"",
					"NOTE:  objects/avatars have 8 'sides', ranging from 0-7.  @setfacing selects one of these as facing east.  0->7 goes counterclockwise.",
					}));
		}
		
	// COMMAND HANDLERS
	public void biHelp(String args, TextConnection conn) 
		{
		// With no argument, this lists each command's one-line description and skips wizard-only
		// commands for non-wizards. With an argument, it shows that command's syntax lines
		// followed by its detailed help.
		Player player = getPlayer(conn);
		if (args.length() <= 0) 
			{
			player.notifyOnly("Available commands:", conn);
			
			Enumeration en = commandList.elements();
			while (en.hasMoreElements()) 
				{
				Cmd c = (Cmd)en.nextElement();
				if (!player.isWizard() && c.getWizOnly())
					continue;
				player.notifyOnly(c.getDescription(), conn);
				}
			}
		else 
			{
			String cmdName = args;
			// The whole argument string is matched exactly as typed, without lowercasing, so 'help
			// LOOK' finds nothing even though the command 'LOOK' itself works.
			Cmd c = findCommand(cmdName);
			if (c != null) 
				{
				player.notifyOnly("Syntax:", conn);
				
				String[] syntax = c.getSyntax();
				for (int i = 0; i < syntax.length; i++) 
					{
					player.notifyOnly("  " + syntax[i], conn);
					}
				player.notifyOnly("", conn);
				
				String[] detailedHelp = c.getDetailedHelp();
				if (detailedHelp != null) 
					{
					for (int i = 0; i < detailedHelp.length; i++) 
						{
						player.notifyOnly(detailedHelp[i], conn);
						}
					} 
				else 
					{
					player.notifyOnly(c.getDescription(), conn);
					}
				} 
			else 
				{
				player.notifyOnly("Help for " + cmdName + " not found", conn);
				}
			}
		}
		
	public void biSay(String args, TextConnection conn) 
		{
		Player player = getPlayer(conn);
		// The speaker gets the 'You say' form, and notifyOthers gives everyone else the named
		// form.
		notifyPlayer(player, "You say, \"" + args + "\"");
		notifyOthers(player, player.getName() + " says, \"" + args + "\"");
		}
	
	public void biEmote(String args, TextConnection conn) 
		{
		// The emote goes to everyone, the actor included, so 'emote waves' shows '<name> waves' to
		// all.
		DBObject player = getPlayer(conn);
		notifyAll(player.getName() + " " + args);
		}
		
	public void biMakePlayer(String args, TextConnection conn) 
		{
		Player player = getPlayer(conn);
		// A non-wizard gets no reply at all.
		if (!player.isWizard()) 
			{
			return;
			}
		
		StringTokenizer toks = new StringTokenizer(args);
		// Exactly two tokens are needed here, a name and a password.
		if (toks.countTokens() != 2) 
			{
			notifyPlayer(player, "Usage: @make-player <name> [password]");
			return;
			}
		
		String new_name = toks.nextToken();				// get name for new player
		String new_password = toks.nextToken();	    	// get password for new player
		// A null result is taken to mean that the name already exists.
		if (db.createPlayer(new_name, new_password) == null) 
			{
			notifyPlayer(player, "Couldn't create player " + new_name + ".  That player already exists.");
			} 
		else 
			{
			notifyPlayer(player, "Player " + new_name + " created with password " + new_password + ".");
			}
		}
		
	public void biCreateObject(String args, TextConnection conn) 
		{
		Player player = getPlayer(conn);
		StringTokenizer toks = new StringTokenizer(args);
		// Exactly three tokens are required. The first two are skipped without being checked, so
		// '@create thing called lamp' also makes 'lamp', and an object name can be only one word.
		if (toks.countTokens() != 3) 
			{
			notifyPlayer(player, "Usage: @create object named <object-name>");
			return;
			}
		
		toks.nextToken(); // skip "object"
		toks.nextToken(); // skip "named"
		String objectName = toks.nextToken();
		DBObject obj = db.createObject(objectName, player);
		// A null result is reported as the quota being reached.
		if (obj == null)
			{
			notifyPlayer(player, "Couldn't create object " + objectName + ".  You're at your quota.");
			return;
			}
		
		notifyPlayer(player, "Object " + objectName + " created with id " + obj.getObjid() + ".");
		}
		
	public void biInventory(String args, TextConnection conn) 
		{
		Player player = getPlayer(conn);
		// An empty inventory prints only the 'Carrying:' header.
		Vector inventory = db.getPlayerInventory(player);
		player.notifyOnly("Carrying:", conn);
		Enumeration en = inventory.elements();
		while (en.hasMoreElements()) 
			{
			DBObject obj = (DBObject)en.nextElement();
			player.notifyOnly(obj.getName(), conn);
			}
		}
		
	public void biDrop(String args, TextConnection conn) 
		{
		Player player = getPlayer(conn);
		StringTokenizer toks = new StringTokenizer(args);
		if (toks.countTokens() != 1) 
			{
			notifyPlayer(player, "Usage: drop <object_name or #object_id>");
			return;
			}
		
		String objectName = toks.nextToken();
		DBObject object = null;
		// Names and ids are looked up only within the inventory. 'me', or '#<id>' of a player, can
		// still resolve through findObject, and the check below rejects both.
		object = findObject(db.getPlayerInventory(player), objectName, player, conn, false);
		if (object == null) 
			{
			// error message already handled by findObject
			return;
			}
		
		// can't drop a player
		if (object instanceof Player) 
			{
			notifyPlayer(player, "You can't drop a player!");
			return;
			}
		
		// drop the object at my location
		object.setX(player.getX());
		object.setY(player.getY());
		object.setZ(player.getZ());
		object.setXFacing(player.getXFacing());
		
		// set location to system (ie. not carried)
		object.setLocation(SYSTEM_OBJECT); 
		
		// notify drop event to all
		notifyAllCreateObject(object);
		// By this point the graphics connections have been sent the object at the dropper's
		// position and facing. notifyAll also reaches the dropper, so the dropper sees both text
		// lines.
		notifyPlayer(player, "You drop " + object.getName());
		notifyAll(player.getName() + " drops " + object.getName());
		}
		
	public void biTake(String args, TextConnection conn) 
		{
		Player player = getPlayer(conn);
		StringTokenizer toks = new StringTokenizer(args);
		if (toks.countTokens() != 1) 
			{
			notifyPlayer(player, "Usage: take <object_name or #object_id>");
			return;
			}
		
		String objectName = toks.nextToken();
		DBObject object = null;
		// The search covers all stored objects, carried ones included. The location check below
		// rejects anything someone else carries, while retaking one's own carried object passes.
		object = findObject(db.getObjects(), objectName, player, conn, false);
		if (object == null) 
			{
			// error message already handled by findObject
			return;
			}
		
		// can't take a player
		if (object instanceof Player) 
			{
			notifyPlayer(player, "You can't take a player!");
			return;
			}
		
		// can't take what another player carries
		if (object.getLocation() != SYSTEM_OBJECT && object.getLocation() != player.getObjid()) 
			{
			notifyPlayer(player, "You can't take that!");
			return;
			}
		
		// take the object
		object.setLocation(player.getObjid()); // set location to player (ie. carried)
		
		// notify destroy event to all
		notifyAllDestroyObject(object);
		// Graphics connections are told to remove the object; biDrop sends it to them again when
		// it is put down.
		notifyPlayer(player, "You take " + object.getName());
		notifyAll(player.getName() + " takes " + object.getName());
		}
		
	public void biLook(String args, TextConnection conn) 
		{
		Player player = getPlayer(conn);
		
		// An empty argument and 'here' both show the room.
		if (args.length() > 0) 
			{
			// look at specific object
			if (args.toLowerCase().equals("here")) 
				{
				lookHere(player, conn);
				return;
				}
			
			// quietly is true, so a miss can fall back to a player looked up by name, and 'I see
			// no' is printed only when that also fails. Errors for a bad '#' format or an
			// ambiguous name are still printed by findObject.
			DBObject obj = findObject(db.getObjects(), args, player, conn, true);
			if (obj == null) 
				{
				// try players
				obj = db.getPlayer(args);
				if (obj == null) 
					{
					player.notifyOnly("I see no " + args + " here.", conn);
					return;
					}
				}
			player.notifyOnly(obj.getDescription(), conn);
			} 
		else 
			{
			// look here
			lookHere(player, conn);
			}
		}
		
	public void biExamine(String args, TextConnection conn) 
		{
		Player player = getPlayer(conn);
		if (args.length() > 0) 
			{
			// examine specific object
			if (args.toLowerCase().equals("here")) 
				{
				// 'here' and an empty argument only print this notice and then the room listing.
				player.notifyOnly("Nothing to examine.  The one and only minimoo room has no ID #.", conn);
				lookHere(player, conn);
				return;
				}
			
			DBObject obj = findObject(db.getObjects(), args, player, conn, true);
			if (obj == null) 
				{
				// try players
				obj = db.getPlayer(args);
				if (obj == null) 
					{
					player.notifyOnly("I see no " + args + " here.", conn);
					return;
					}
				}
			// The result is the same as look, except that the object's id is appended, as in 'A
			// brass lamp (aka #12)'.
			player.notifyOnly(obj.getDescription() + " (aka #" + obj.getObjid() + ")", conn);
			} 
		else 
			{
			// look here
			player.notifyOnly("Nothing to examine.  The one and only minimoo room has no ID #.", conn);
			lookHere(player, conn);
			}
		}
		
	public void biListObjects(String args, TextConnection conn) 
		{
		Player player = getPlayer(conn);
		
		if (!player.isWizard())
			{
			return;
			}
		
		Enumeration en = db.getObjects().elements();
		while (en.hasMoreElements()) 
			{
			DBObject obj = (DBObject)en.nextElement();
			DBObject owner = db.getPlayer(obj.getOwner());
			// Each line reads '#<id> <name> <owner name>', with the owner's name looked up from
			// the object's owner id.
			player.notifyOnly("#" + obj.getObjid() + " " + obj.getName() + " " + owner.getName(), conn);
			}
		}
		
	public void biListPlayers(String args, TextConnection conn) 
		{
		Player player = getPlayer(conn);
		
		if (!player.isWizard())
			{
			return;
			}
		
		// Lists every stored player, whether online or not.
		Enumeration en = db.getPlayers();
		while (en.hasMoreElements()) 
			{
			DBObject p = (Player)en.nextElement();
			player.notifyOnly("#" + p.getObjid() + " " + p.getName(), conn);
			}
		}
		
	public void biShutdown(String args, TextConnection conn) 
		{
		Player player = getPlayer(conn);
		
		if (!player.isWizard())
			{
			return;
			}
		
		// The database is saved before the notices and before System.exit ends the process.
		db.save();
		notifyPlayer(player, "System checkpointed.  Shutting down now.");
		notifyAll(player.getName() + " " + "is shutting down system immediately!");
		System.exit(0);
		}
		
	public void biCheckpoint(String args, TextConnection conn) 
		{
		Player player = getPlayer(conn);
		if (!player.isWizard()) 
			{
			return;
			}
		
		db.save();
		notifyPlayer(player, "Database saved.");
		}
	
	public void biNewPassword(String args, TextConnection conn) 
		{
		Player player = getPlayer(conn);
		StringTokenizer toks = new StringTokenizer(args);
		// Exactly three tokens are needed, and the middle one is skipped without being checked.
		if (toks.countTokens() != 3) 
			{
			notifyPlayer(player, "Usage: @new-password <player> is <password>");
			return;
			}
			
		String who = toks.nextToken();				// get target player name
		
		// Players may change their own password (names compared ignoring case); changing anyone
		// else's needs a wizard, and a refusal gets no reply.
		if (!player.getName().toLowerCase().equals(who.toLowerCase()) && !player.isWizard())
			{
			return;
			}
		
		toks.nextToken();                   // skip "is"
		String new_password = toks.nextToken();		// new password for target player
		
		Player p = db.getPlayer(who);
		if (p == null) 
			{
			notifyPlayer(player, "Couldn't find player " + who);
			return;
			}
		
		p.setPassword(new_password);
		// The new password is written to disk at once.
		db.save();
		notifyPlayer(player, "Player " + who + " password changed.");
		}
	
	public void biWiz(String args, TextConnection conn) 
		{
		Player player = getPlayer(conn);
		if (!player.isWizard()) 
			{
			return;
			}
		
		// The whole argument string is taken as the player name.
		String who = args;							// get target player name
		Player p = db.getPlayer(who);
		if (p != null) 
			{
			p.setWizard(true);
			db.save();
			notifyPlayer(player, p.getName() + " now has wizard permissions");
			} 
		else 
			{
			notifyPlayer(player, who + " not found");
			}
		}
	
	public void biQuit(String args, TextConnection conn) 
		{
		// Ends only this text connection.
		conn.terminate();
		}
		
	public void biDescribe(String args, TextConnection conn) 
		{
		String description;
		
		Player player = getPlayer(conn);
		StringTokenizer toks = new StringTokenizer(args);
		if (toks.countTokens() < 3) 
			{
			player.notifyOnly("Usage: describe <object_name or #object_id> as <description>", conn);
			return;
			}
		
		String word = toks.nextToken();
		// The description is cut from the raw args rather than rebuilt from tokens, so its spacing
		// is kept. For 'lamp as a brass lamp', the search for 'as' starts after 'lamp' at index 4
		// and finds it at 5, so the text from index 7 trimmed gives 'a brass lamp'. The second
		// word is not checked to be 'as'.
		String asWord = toks.nextToken();
		// the description is everything after the second word
		description = args.substring(args.indexOf(asWord, args.indexOf(word) + word.length()) + asWord.length()).trim();
		
		// do it
		DBObject obj = null;
		// 'greeting' and 'here' are pseudo-targets that only wizards may set: the login greeting
		// and the single room's description.
		if (word.toLowerCase().equals("greeting")) 
			{
			if (player.isWizard())
				{
				db.setGreeting(description);
				player.notifyOnly("Greeting set", conn);
				}
			else
				{
				player.notifyOnly("You don't have permissions to do that", conn);
				}
			return;
			}
		else if (word.toLowerCase().equals("here")) 
			{
			if (player.isWizard())
				{
				// set db id 0 desc
				db.setDescription(description);
				player.notifyOnly("Room description set", conn);
				}
			else
				{
				player.notifyOnly("You don't have permissions to do that", conn);
				}
			return;
			} 
		else if (word.toLowerCase().equals("me")) 
			{
			// set my desc
			player.setDescription(description);
			player.notifyOnly("Description set", conn);
			} 
		else 
			{
			// The search covers all stored objects. 'me' has already been handled, but '#<id>' of
			// a player can still resolve and is checked next.
			obj = findObject(db.getObjects(), word, player, conn, false);
			if (obj == null) 
				{
				// error message already handled by findObject
				return;
				}
	
			// make sure either we own the object, or else we're a wizard
			if (obj instanceof Player && !player.isWizard()) 
				{
				player.notifyOnly("You can't describe another player!", conn);
				return;
				} 
			else if (obj.getOwner() != player.getObjid() && !player.isWizard()) 
				{
				player.notifyOnly("You don't own that object", conn);
				} 
			else 
				{
				obj.setDescription(description);
				player.notifyOnly("Description set", conn);
				}
			}
		}
		
	public void biRecycle(String args, TextConnection conn) 
		{
		Player player = getPlayer(conn);
		StringTokenizer toks = new StringTokenizer(args);
		if (toks.countTokens() != 1) 
			{
			notifyPlayer(player, "Usage: @recycle <object_name or #object_id>");
			return;
			}
		
		String objName = toks.nextToken();          // get object name
		DBObject o = null;
		o = findObject(db.getObjects(), objName, player, conn, false);
		if (o == null) 
			{
			// error message already handled by findObject
			return;
			}
		
		// only a wizard can @recycle players
		if (o instanceof Player) 
			{
			// Only a wizard may recycle a player, and never a player named 'wizard' or the wizard
			// themself.
			if (!player.isWizard())
				{
				notifyPlayer(player, "You can't do that!");
				return;
				}
			else if (o.getName().equals("wizard") || o.getObjid() == player.getObjid())
				{
				notifyPlayer(player, "You can't do that!");
				return;
				}
			else
				{
				// removePlayer returns what that player carried, and each of those objects is
				// reported and removed from graphics connections too.
				Vector carried = db.removePlayer((Player)o);
				notifyPlayer(player, o.getName() + "(#" + o.getObjid() + ")" + " recycled");
				notifyAllDestroyObject(o);
				
				Enumeration en = carried.elements(); 
				while (en.hasMoreElements())
					{
					DBObject obj = (DBObject)en.nextElement();
					notifyPlayer(player, obj.getName() + "(#" + obj.getObjid() + ")" + " recycled");
					notifyAllDestroyObject(obj);
					}
				return;
				}
			}
		
		// we own the object, or else we're a wizard
		if (o.getOwner() != player.getObjid() && !player.isWizard())
			notifyPlayer(player, "You don't own that object");
		else
			{
			// The object is removed from the db before being reported; its name and id are still
			// read from the removed instance.
			db.removeObject(o);
			notifyPlayer(player, o.getName() + "(#" + o.getObjid() + ")" + " recycled");
			notifyAllDestroyObject(o);
			}
		}
		
	public void biMove(String args, TextConnection conn) 
		{
		Double x;
		Double y;
		
		Player player = getPlayer(conn);
		StringTokenizer toks = new StringTokenizer(args);
		// At least four tokens are needed. The third and fourth are parsed as x and y, the second
		// is skipped without being checked, and any extra tokens are ignored.
		if (toks.countTokens() < 4) 
			{
			player.notifyOnly("Usage: @move <object_name or #object_id> to <x> <y>", conn);
			return;
			}
		
		String objectName = toks.nextToken();
		toks.nextToken(); // skip "to"
		
		String xText = toks.nextToken();
		try
			{
			x = Double.valueOf(xText);
			}
		catch (NumberFormatException e)
			{
			player.notifyOnly("Error: x is not a number", conn);
			player.notifyOnly("Usage: @move <object_name or #object_id> to <x> <y>", conn);
			return;
			}
		
		String yText = toks.nextToken();
		try
			{
			y = Double.valueOf(yText);
			}
		catch (NumberFormatException e)
			{
			player.notifyOnly("Error: y is not a number", conn);
			player.notifyOnly("Usage: @move <object_name or #object_id> to <x> <y>", conn);
			return;
			}
		
		// do it
		DBObject obj = null;
		// 'here' is rejected. For 'me', only x and y change, while z and facing keep the player's
		// stored values.
		if (objectName.toLowerCase().equals("here")) 
			{
			player.notifyOnly("You can't move a room!", conn);
			return;
			} 
		else if (objectName.toLowerCase().equals("me")) 
			{
			// move me
			moveObject(player, x.doubleValue(), y.doubleValue(), player.getZ(), player.getXFacing());
			player.notifyOnly(player.getName() + " moved", conn);
			}
		else 
			{
			// 'me' has already been handled, but '#<id>' of a player can still resolve, so the
			// Player check below is needed.
			obj = findObject(db.getObjects(), objectName, player, conn, false);
			if (obj == null) 
				{
				// error message already handled by findObject
				return;
				}
		
			// make sure either we own the object, or else we're a wizard
			if (obj instanceof Player && !player.isWizard()) 
				{
				player.notifyOnly("You can't move another player!", conn);
				return;
				} 
			else if (obj.getOwner() != player.getObjid() && !player.isWizard()) 
				{
				player.notifyOnly("You don't own that object", conn);
				} 
			else 
				{
				moveObject(obj, x.doubleValue(), y.doubleValue(), obj.getZ(), obj.getXFacing());
				player.notifyOnly(obj.getName() + " moved", conn);
				}
			}
		}
		
	public void biSetFacing(String args, TextConnection conn) 
		{
		Double facing;
		
		Player player = getPlayer(conn);
		StringTokenizer toks = new StringTokenizer(args);
		if (toks.countTokens() < 3) 
			{
			player.notifyOnly("Usage: @setfacing <object_name or #object_id> to <facingindex>", conn);
			return;
			}
		
		String objectName = toks.nextToken();
		toks.nextToken(); // skip "to"
		
		String facingText = toks.nextToken();
		try
			{
			// The value is parsed as a double, so '3.5' passes the 0 to 7 range check and is
			// stored as given.
			facing = Double.valueOf(facingText);
			}
		catch (NumberFormatException e)
			{
			player.notifyOnly("Error: facingindex is not a number", conn);
			player.notifyOnly("Usage: @setfacing <object_name or #object_id> to <facingindex>", conn);
			return;
			}
			
		// check range
		if (facing.doubleValue() < 0 || facing.doubleValue() > 7) 
			{
			player.notifyOnly("Error: facingindex must be between 0 and 7", conn);
			player.notifyOnly("Usage: @setfacing <object_name or #object_id> to <facingindex>", conn);
			return;
			}
		
		// do it
		DBObject obj = null;
		if (objectName.toLowerCase().equals("here")) 
			{
			player.notifyOnly("You can't face a room!", conn);
			return;
			} 
		else if (objectName.toLowerCase().equals("me")) 
			{
			// face me
			moveObject(player, player.getX(), player.getY(), player.getZ(), facing.doubleValue());
			player.notifyOnly(player.getName() + " facing set", conn);
			}
		else 
			{
			obj = findObject(db.getObjects(), objectName, player, conn, false);
			if (obj == null) 
				{
				// error message already handled by findObject
				return;
				}
		
			// make sure either we own the object, or else we're a wizard
			if (obj instanceof Player && !player.isWizard()) 
				{
				player.notifyOnly("You can't face another player!", conn);
				return;
				} 
			else if (obj.getOwner() != player.getObjid() && !player.isWizard()) 
				{
				player.notifyOnly("You don't own that object", conn);
				} 
			else 
				{
				moveObject(obj, obj.getX(), obj.getY(), obj.getZ(), facing.doubleValue());
				player.notifyOnly(obj.getName() + " facing set", conn);
				}
			}
		}
		
	/**
	 * Broadcasts the new position and facing first, then stores them and saves the whole database
	 * on every call.
	 */
	protected void moveObject(DBObject obj, double x, double y, double z, double facing) 
		{
		// notify all graphics connections on all players
		if (obj instanceof Player) 
			{
			// A moved player's own graphics connections get the SELF_OBJECT form, and everyone
			// else gets the real objid; handleOKU uses the same split.
			OKUMsg msg = new OKUMsg(SELF_OBJECT, x, y, z, facing);
			if (((Player)obj).getGraphicsConnectionCount() > 0) 
				{
				((Player)obj).gnotify(msg.toString());
				}
			msg.setObjid(obj.getObjid());
			gnotifyOthers(msg.toString(), (Player)obj);
			} 
		else
			{
			gnotifyAll(new OKUMsg(obj.getObjid(), x, y, z, facing).toString(), null);
			}
			
		// and save it to db in case all goes down
		obj.setX(x);
		obj.setY(y);
		obj.setZ(z);
		obj.setXFacing(facing);
		// Saved at once, so a move survives a crash without waiting for a checkpoint.
		db.save();
		}
		
	/**
	 * Prints the room description, then each object whose location is SYSTEM_OBJECT, then each
	 * online player.
	 */
	public void lookHere(Player player, TextConnection conn) 
		{
		// for now, we only have one room: id 0.
		player.notifyOnly(db.getDescription(), conn);
		
		// list all objects in the room if not carried
		Enumeration en = db.getObjects().elements();
		while (en.hasMoreElements()) 
			{
			DBObject obj = (DBObject)en.nextElement();
			if (obj.getLocation() == SYSTEM_OBJECT)
				{
				player.notifyOnly("You see object " + obj.getName() + " (" + obj.getObjid() + ") here", conn);
				}
			}
		
		// list all players in the room
		Enumeration en2 = db.getPlayers();
		while (en2.hasMoreElements()) 
			{
			DBObject p = (Player)en2.nextElement();
			// contains tests the values of connectedPlayers by equals, so a stored player is
			// listed only while online, and the looker appears too.
			if (connectedPlayers.contains(p)) 
				{
				player.notifyOnly(p.getName() + " is here", conn);
				}
			}
		}
		
	public void processCommand(String cmd, TextConnection conn) 
		{
		String cmdName;
		String cmdArgs;
		
		StringTokenizer tokenizer = new StringTokenizer(cmd);
		if (!tokenizer.hasMoreTokens()) return;	// a blank line
		cmdName = tokenizer.nextToken();			// get command name
		
		// Only the command word is lowercased; the arguments keep their case. For '  LOOK   lamp
		// ', the command found is 'look' and the arguments become 'lamp' once the trimmed line
		// loses its first four characters and is trimmed again.
		Cmd command = findCommand(cmdName.toLowerCase());
		if (command == null) 
			{
			notifyPlayer(getPlayer(conn), "I don't understand that.");
			return;
			}
		
		// get command arguments
		cmdArgs = cmd.trim().substring(cmdName.length()).trim();
		
		// do it
		Object args[] = new Object[] { cmdArgs, conn };
		// An exception thrown inside a handler arrives wrapped in InvocationTargetException and is
		// only printed, so the connection stays open and the user gets no message.
		try 
			{
			Method method = command.getMethod();
			method.invoke(this, args);
			}
		catch (IllegalAccessException e) 
			{
			System.err.println(e);
			}
		catch (InvocationTargetException e) 
			{
			System.err.println(e);
			}
		}
		
	protected Cmd findCommand(String cmdName) 
		{
		return (Cmd)commandTable.get(cmdName);
		}
		
	protected void addCommand(String cmdName, Cmd cmd) 
		{
		commandTable.put(cmdName, cmd);
		// Cmd does not override equals, so contains matches the same instance only, and an alias
		// reuses the existing entry.
		if (!commandList.contains(cmd))
			{
			commandList.addElement(cmd);
			}
		}
	}
