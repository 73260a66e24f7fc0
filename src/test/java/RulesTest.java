/*
 * Checks the server's refusals, usage messages and edge cases, each test on a fresh server with
 * the same cast from players(): the wizard, bob carrying a hat he created, and carl, who is
 * neither its owner nor a wizard. Answers are compared as whole lists from Moo.Client.ask, so a
 * missing or extra line fails just as a wrong one does. The last test runs ConnectionManager
 * alone, with no minimoo, to show that a handler that throws does not stop later connections being
 * accepted.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.eh.gprot.Connection;
import com.eh.gprot.ConnectionHandler;
import com.eh.gprot.ConnectionManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* the rules, branches and error paths that the jobs rest on */
class RulesTest {
	/**
	 * A new folder for each test, so each one starts from a new db.
	 */
	@TempDir Path dir;

	Moo moo;
	Moo.Client wiz, bob, carl;
	/**
	 * Set again before every test by players().
	 */
	int hat;

	/* bob owns a hat he carries; carl is neither its owner nor a wizard */
	@BeforeEach
	void players () throws Exception {
		moo = new Moo (dir).start();
		wiz = moo.login ("wizard", "");
		bob = moo.player (wiz, "bob");
		bob.ask ("@create object named hat");
		hat = Moo.id (bob, "hat");
		carl = moo.player (wiz, "carl");
		// Throws away what bob was sent while carl logged in, so bob's first ask in a test starts
		// clean.
		bob.sync();
	}

	@Test
	void naming () throws Exception {
		// Anyone may examine any player by #id, owner or not.
		assertEquals (List.of ("You see nothing special. (aka #" + Moo.id (bob, "me") + ")"),
			carl.ask ("examine #" + Moo.id (bob, "me")));
		assertEquals (List.of ("#x1 is not a valid format for an object id"), bob.ask ("drop #x1"));
		assertEquals (List.of ("# is not a valid format for an object id"), bob.ask ("drop #"));
		assertEquals (List.of ("You can't drop a player!"), bob.ask ("drop me"));
		// The hat is in bob's inventory, so carl can't reach it either by name or, on the next
		// line, by id.
		assertEquals (List.of ("hat not found"), carl.ask ("drop hat"));
		assertEquals (List.of ("#" + hat + " not found"), carl.ask ("drop #" + hat));
		assertEquals (List.of ("You can't take that!"), carl.ask ("take hat"));
		bob.ask ("@create object named hat");
		// With two objects of one name in reach, a name alone is refused and only an #id would do.
		assertEquals (List.of ("I don't know which hat you mean"), bob.ask ("drop hat"));
		assertEquals (List.of ("I see no nothing here."), bob.ask ("examine nothing"));
	}

	@Test
	void ownerOrWizard () throws Exception {
		int bobId = Moo.id (bob, "me");
		String notOwner = "You don't own that object";
		// Each change to the hat is refused to someone who is neither its owner nor a wizard.
		assertEquals (List.of (notOwner), carl.ask ("describe hat as Mine."));
		assertEquals (List.of (notOwner), carl.ask ("@move hat to 1 1"));
		assertEquals (List.of (notOwner), carl.ask ("@setfacing hat to 1"));
		assertEquals (List.of (notOwner), carl.ask ("@recycle hat"));
		// Aimed at another player, each command gets its own refusal instead of the ownership one.
		assertEquals (List.of ("You can't describe another player!"), carl.ask ("describe #" + bobId + " as Odd."));
		assertEquals (List.of ("You can't move another player!"), carl.ask ("@move #" + bobId + " to 1 1"));
		assertEquals (List.of ("You can't face another player!"), carl.ask ("@setfacing #" + bobId + " to 1"));
		assertEquals (List.of ("You can't do that!"), carl.ask ("@recycle #" + bobId));

		// The wizard passes every one of these checks, on the hat and on bob.
		assertEquals (List.of ("Description set"), wiz.ask ("describe hat as Wizard's."));
		assertEquals (List.of ("bob moved"), wiz.ask ("@move #" + bobId + " to 1 1"));
		assertEquals (List.of ("hat(#" + hat + ") recycled"), wiz.ask ("@recycle hat"));
	}

	@Test
	void positionChecks () throws Exception {
		String move = "Usage: @move <object_name or #object_id> to <x> <y>";
		String face = "Usage: @setfacing <object_name or #object_id> to <facingindex>";
		// Too few words give the usage alone; a word that isn't a number adds an error line before
		// the usage.
		assertEquals (List.of (move), bob.ask ("@move hat to 1"));
		assertEquals (List.of ("Error: x is not a number", move), bob.ask ("@move hat to x 1"));
		assertEquals (List.of ("Error: y is not a number", move), bob.ask ("@move hat to 1 y"));
		assertEquals (List.of ("You can't move a room!"), bob.ask ("@move here to 1 1"));
		assertEquals (List.of ("bob moved"), bob.ask ("@move me to 1 1"));
		assertEquals (List.of (face), bob.ask ("@setfacing hat"));
		assertEquals (List.of ("Error: facingindex is not a number", face), bob.ask ("@setfacing hat to q"));
		// Facing indexes run from 0 to 7 inclusive: -1 and 8 are refused, and 7 is taken.
		assertEquals (List.of ("Error: facingindex must be between 0 and 7", face), bob.ask ("@setfacing hat to -1"));
		assertEquals (List.of ("Error: facingindex must be between 0 and 7", face), bob.ask ("@setfacing hat to 8"));
		assertEquals (List.of ("hat facing set"), bob.ask ("@setfacing hat to 7"));
		assertEquals (List.of ("You can't face a room!"), bob.ask ("@setfacing here to 1"));
	}

	@Test
	void commandArguments () throws Exception {
		assertEquals (List.of ("Usage: @create object named <object-name>"), bob.ask ("@create object hat"));
		assertEquals (List.of ("Couldn't create player bob.  That player already exists."), wiz.ask ("@make-player bob x"));
		assertEquals (List.of ("Couldn't find player eve"), wiz.ask ("@new-password eve is x"));
		assertEquals (List.of ("eve not found"), wiz.ask ("@wiz eve"));
	}

	@Test
	void graphicsLogin () throws Exception {
		Moo.Client oneWord = new Moo.Client (moo.graphicsPort);
		oneWord.send ("hello");
		// A first line of one word closes the graphics connection without any answer.
		assertNull (oneWord.line());
		Moo.Client wrong = new Moo.Client (moo.graphicsPort);
		wrong.send ("connect bob nope");
		// Unlike the text port, a wrong password here closes the connection instead of answering.
		assertNull (wrong.line());
		Moo.Client chatty = new Moo.Client (moo.graphicsPort);
		chatty.send ("hello there");
		chatty.send ("connect bob pw");
		// A two-word line that isn't a login is passed over, and the login after it still works.
		assertEquals ("pn 1 4", chatty.line());
	}

	@Test
	void graphicsObjects () throws Exception {
		Moo.Client bobScreen = moo.graphics ("bob", "pw"), carlScreen = moo.graphics ("carl", "pw");
		// carl doesn't own the hat, so this image edit is dropped; the hat's create line comes
		// back with no facing images.
		carlScreen.send ("oc " + hat + " 0 0 7 3 carl.gif");
		carlScreen.send ("os 1");
		carlScreen.until ("oc " + hat + " 0 0 1 object");
		carlScreen.gsync();
		bobScreen.gsync();

		/* a solicitation from a client is ignored, and so is a position of
		   an object it doesn't own; the owner's is saved and sent to everyone */
		carlScreen.send ("oku 1 0");
		carlScreen.send ("oku " + hat + " 0 131072 131072 0 0 0 0");
		// Neither the solicitation nor carl's position produced any line before the pn answer.
		assertEquals (List.of(), carlScreen.gsync());
		bobScreen.send ("oku " + hat + " 0 65536 65536 0 0 0 0");
		// The owner's position goes to every screen, and on the next line back to bob's own.
		assertEquals (List.of ("oku " + hat + " 0 65536 65536 0 0 0 0"), carlScreen.until ("oku " + hat + " 0 65536 65536 0 0 0 0"));
		bobScreen.until ("oku " + hat + " 0 65536 65536 0 0 0 0");
		// An oi line for the hat is passed on to bob even though it comes from carl.
		carlScreen.send ("oi " + hat + " 0 1 2 3");
		bobScreen.until ("oi " + hat + " 0 1 2 3");

		Moo.Client wizScreen = moo.graphics ("wizard", "");
		wizScreen.send ("oc " + hat + " 0 0 7 5 wiz.gif");
		wizScreen.gsync();
		bobScreen.send ("os 1");
		// The wizard's edit was kept and carl's was not; the hat's saved position follows its
		// create line.
		bobScreen.until ("oc " + hat + " 0 0 1 object 0 null|1 null|2 null|3 null|4 null|5 wiz.gif|6 null|7 null");
		assertEquals ("oku " + hat + " 0 65536 65536 0 0 0 0", bobScreen.line());
	}

	@Test
	void listenerOutlivesAFailedConnection () throws Exception {
		// Each socket the handler was given, recorded before it throws.
		LinkedBlockingQueue<Socket> handed = new LinkedBlockingQueue<Socket>();
		int port = Moo.freePort();
		new ConnectionManager (port, new ConnectionHandler () {
			public void onNewConnection (int p, Socket s) {
				handed.add (s);
				throw new IllegalStateException ("the handler fails");
			}
			public void connectionReady (Connection c) { }
			public void connectionTerminated (Connection c) { }
		}).start();
		new Moo.Client (port);
		assertNotNull (handed.poll (20, TimeUnit.SECONDS));
		// A second connection still reaches the handler after the first call failed.
		new Moo.Client (port);
		assertNotNull (handed.poll (20, TimeUnit.SECONDS));
	}
}
