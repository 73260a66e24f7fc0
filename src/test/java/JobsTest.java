/*
 * Runs each job against a real minimoo server on free ports in a temporary folder, talking to it
 * over its text and graphics ports through Moo.Client and, where state must outlive the server,
 * reading the db file back with minimooDB. Most tests start the server inside the test JVM with
 * start(), log the wizard in with an empty password and make further players with the password pw
 * through player(). Answers are compared as whole lists, because ask and sync collect every line
 * sent before the reply to the unknown ~sync command, so a stray line fails a test as surely as a
 * wrong one.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.eh.gprot.jcrypt;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* one test a job of ../shared/JOBS.md, each against a running server */
class JobsTest {
	/**
	 * The description a new db gives the only room; login and look both show it.
	 */
	static final String ROOM = "This is the one and only room this minimoo will ever have.  " +
		"To change this description, use the MOO command 'describe here'.";
	/**
	 * The one answer to a wrong password and to an unknown name alike, so a client can't tell
	 * which of the two was wrong.
	 */
	static final String WRONG = "Either that player does not exist, or has a different password.";

	/**
	 * A new folder for each test, so no db or world file carries over from one test to the next.
	 */
	@TempDir Path dir;

	@Test
	void start () throws Exception {
		Moo moo = new Moo (dir);
		// Reserved for a start that must fail; the last line checks that nothing ever listens on
		// it.
		int idle = Moo.freePort();
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// minimoo prints its usage and load errors to System.out, so that stream is caught in a
		// buffer that flushes on every write.
		System.setOut (new PrintStream (printed, true));
		try {
			// A single argument is too few, so only the usage text is printed.
			minimoo.main (new String[] {moo.db});
			// The world file doesn't exist, so this start prints the load error and must never
			// bind the idle port.
			new minimoo (idle, Moo.freePort(), dir.resolve ("other.db").toString(), "no-such-world");
		} finally {
			// Done in finally, or a failing call would leave every later print in this JVM going
			// into the buffer.
			System.setOut (stdout);
		}
		assertTrue (printed.toString().startsWith ("Usage:"));
		assertTrue (printed.toString().contains ("Couldn't load world file no-such-world"));

		moo.textPort = Moo.freePort();
		moo.graphicsPort = Moo.freePort();
		// The flags are given in the order -g then -t, and the db file need not exist yet; the
		// next line checks that it exists as soon as main returns.
		minimoo.main (new String[] {"-g", "" + moo.graphicsPort, "-t", "" + moo.textPort, moo.db, moo.world});
		assertTrue (new File (moo.db).exists());
		moo.login ("wizard", "");
		moo.graphics ("wizard", "");
		assertThrows (ConnectException.class, () -> new Socket ("127.0.0.1", idle));
	}

	@Test
	void textLogin () throws Exception {
		Moo moo = new Moo (dir).start();
		// A bare client with no login, so the banner can be read line by line.
		Moo.Client c = new Moo.Client (moo.textPort);
		assertTrue (c.line().startsWith ("Welcome to minimoo."));
		assertEquals ("", c.line());
		assertEquals ("Type 'connect <character> <password>' to log in, or '@quit' to quit.", c.line());
		c.send ("connect wizard wrong");
		assertEquals (WRONG, c.line());
		// With no password word, the wizard's empty password still matches.
		c.send ("connect wizard");
		assertEquals (List.of ("wizard connected", ROOM, "wizard is here"), c.sync());

		Moo.Client tries = new Moo.Client (moo.textPort);
		tries.until ("Type 'connect <character> <password>' to log in, or '@quit' to quit.");
		// Five failed tries in a row, each answered with WRONG.
		for (int i = 0; i < 5; i++) {
			tries.send ("connect nobody x");
			assertEquals (WRONG, tries.line());
		}
		// Even a valid login now gets null, so by this sixth try the server has closed the
		// connection.
		tries.send ("connect wizard");
		assertNull (tries.line());

		Moo.Client quitter = new Moo.Client (moo.textPort);
		quitter.until ("Type 'connect <character> <password>' to log in, or '@quit' to quit.");
		quitter.send ("@quit");
		assertNull (quitter.line());
	}

	@Test
	void talk () throws Exception {
		Moo moo = new Moo (dir).start();
		Moo.Client wiz = moo.login ("wizard", "");
		Moo.Client bob = moo.player (wiz, "bob");
		// Six lines go in, but the list below holds five answers: the empty line gets none, and
		// the leading spaces before say are dropped.
		bob.send ("say hello");
		bob.send ("\"hi");
		bob.send ("emote waves");
		bob.send (":nods");
		bob.send ("");
		bob.send ("  say again");
		assertEquals (List.of ("You say, \"hello\"", "You say, \"hi\"", "bob waves", "bob nods", "You say, \"again\""), bob.sync());
		// Others get third-person forms of the same lines; until reads up to the last one, so any
		// line in between would also show up here.
		assertEquals (List.of ("bob says, \"hello\"", "bob says, \"hi\"", "bob waves", "bob nods", "bob says, \"again\""),
			wiz.until ("bob says, \"again\""));
	}

	@Test
	void help () throws Exception {
		Moo moo = new Moo (dir).start();
		Moo.Client wiz = moo.login ("wizard", "");
		Moo.Client bob = moo.player (wiz, "bob");
		// The same help asked as the wizard and as a plain player, so that the wizard-only entries
		// can be compared.
		List<String> all = wiz.ask ("help"), some = bob.ask ("help");
		assertEquals ("Available commands:", some.get (0));
		assertTrue (all.contains ("@shutdown -- shut down the MOO"));
		assertTrue (some.contains ("say -- say something out loud"));
		assertFalse (some.contains ("@shutdown -- shut down the MOO"));
		assertEquals (List.of ("Syntax:", "  inv", "  i", "  inventory", "",
			"Prints a list showing every object you're carrying."), bob.ask ("help inv"));
		assertEquals (List.of ("Help for dance not found"), bob.ask ("help dance"));
		bob.send ("dance");
		// dance has no help topic and is no command either, so it gets the same answer that sync
		// waits for.
		assertEquals ("I don't understand that.", bob.line());
	}

	@Test
	void objects () throws Exception {
		Moo moo = new Moo (dir).start();
		Moo.Client wiz = moo.login ("wizard", "");
		Moo.Client bob = moo.player (wiz, "bob");
		String created = bob.ask ("@create object named hat").get (0);
		assertTrue (created.matches ("Object hat created with id \\d+\\."));
		// Moo.id reads the number from the "(aka #n)" that examine puts at the end of its answer.
		int hat = Moo.id (bob, "hat");
		assertEquals (List.of ("Carrying:", "hat"), bob.ask ("inv"));
		// The dropper gets both lines, the first-person one and the one sent to the whole room;
		// the wizard gets only the second.
		assertEquals (List.of ("You drop hat", "bob drops hat"), bob.ask ("drop hat"));
		assertEquals (List.of ("bob drops hat"), wiz.sync());
		assertEquals (List.of ("Carrying:"), bob.ask ("i"));
		assertTrue (wiz.ask ("look").contains ("You see object hat (" + hat + ") here"));
		assertEquals (List.of ("You take hat", "wizard takes hat"), wiz.ask ("get #" + hat));
		assertEquals (List.of ("Carrying:", "hat"), wiz.ask ("inventory"));
		// Throws away "wizard takes hat", which would otherwise be the first line of the next ask.
		bob.sync();
		assertEquals (List.of ("You see nothing special."), bob.ask ("l hat"));
		assertEquals (List.of ("You see nothing special."), bob.ask ("look wizard"));
		// examine is look plus the id, so with no description set it is the default text followed
		// by "(aka #id)".
		assertEquals (List.of ("You see nothing special. (aka #" + hat + ")"), bob.ask ("exam #" + hat));
		// throw does what drop does, and take, get and l are the other aliases used in this test.
		assertEquals (List.of ("You drop hat", "wizard drops hat"), wiz.ask ("throw hat"));
		bob.sync();
		assertEquals (List.of ("You take hat", "bob takes hat"), bob.ask ("take hat"));
	}

	@Test
	void describe () throws Exception {
		Moo moo = new Moo (dir).start();
		Moo.Client wiz = moo.login ("wizard", "");
		Moo.Client bob = moo.player (wiz, "bob");
		bob.ask ("@create object named hat");
		assertEquals (List.of ("Description set"), bob.ask ("describe hat as A red hat."));
		assertEquals (List.of ("Description set"), bob.ask ("describe me as Tall and thin."));
		assertEquals (List.of ("A red hat."), wiz.ask ("look hat"));
		assertEquals (List.of ("Tall and thin."), wiz.ask ("look bob"));
		// A player who isn't a wizard may describe his own objects and himself, but not the room
		// or the greeting.
		assertEquals (List.of ("You don't have permissions to do that"), bob.ask ("describe here as Mine."));
		assertEquals (List.of ("You don't have permissions to do that"), bob.ask ("describe greeting as Mine."));
		assertEquals (List.of ("Room description set"), wiz.ask ("describe here as A plain room."));
		assertEquals ("A plain room.", bob.ask ("look").get (0));
		assertEquals (List.of ("Greeting set"), wiz.ask ("describe greeting as Hello there."));
		// A new connection's first line is now the greeting set here, where before it began with
		// "Welcome to minimoo.".
		assertEquals ("Hello there.", new Moo.Client (moo.textPort).line());
	}

	@Test
	void recycle () throws Exception {
		Moo moo = new Moo (dir).start();
		Moo.Client wiz = moo.login ("wizard", "");
		Moo.Client dave = moo.player (wiz, "dave"), carl = moo.player (wiz, "carl");
		// Makes carl a wizard, so his refusals below are not for lack of wizard rights.
		wiz.ask ("@wiz carl");
		dave.ask ("@create object named hat");
		int hat = Moo.id (dave, "hat"), daveId = Moo.id (wiz, "dave");
		// Recycling a player recycles what he carries as well, and the player is reported first,
		// then the hat.
		assertEquals (List.of ("dave(#" + daveId + ") recycled", "hat(#" + hat + ") recycled"),
			wiz.ask ("@recycle #" + daveId));
		assertFalse (wiz.ask ("@list-players").contains ("#" + daveId + " dave"));

		// Even as a wizard, carl can neither recycle the wizard nor, on the next line, himself.
		assertEquals (List.of ("You can't do that!"), carl.ask ("@recycle #" + Moo.id (wiz, "me")));
		assertEquals (List.of ("You can't do that!"), carl.ask ("@recycle me"));
		carl.ask ("@create object named cup");
		int cup = Moo.id (carl, "cup");
		assertEquals (List.of ("cup(#" + cup + ") recycled"), carl.ask ("@recycle cup"));
		assertEquals (List.of ("Carrying:"), carl.ask ("inv"));
	}

	@Test
	void position () throws Exception {
		Moo moo = new Moo (dir).start();
		Moo.Client wiz = moo.login ("wizard", "");
		Moo.Client screen = moo.graphics ("wizard", "");
		wiz.ask ("@create object named hat");
		int hat = Moo.id (wiz, "hat");
		assertEquals (List.of ("hat moved"), wiz.ask ("@move hat to 3 4.5"));
		// Coordinates are sent at 65536 to a unit, so x 3 is 196608 and y 4.5 is 294912.
		screen.until ("oku " + hat + " 0 196608 294912 0 0 0 0");
		assertEquals (List.of ("hat facing set"), wiz.ask ("@setfacing hat to 2"));
		// Facing index 2 is sent as 2 × 65536 = 131072, in the sixth field.
		screen.until ("oku " + hat + " 0 196608 294912 0 131072 0 0");

		// No @checkpoint was sent, so the move and the facing must already be in the db file by
		// themselves.
		minimooDB saved = new minimooDB (moo.db);
		saved.load();
		assertEquals (3.0, saved.getObject (hat).getX());
		assertEquals (4.5, saved.getObject (hat).getY());
		assertEquals (2.0, saved.getObject (hat).getXFacing());
	}

	@Test
	void wizardAdministration () throws Exception {
		Moo moo = new Moo (dir);
		moo.textPort = Moo.freePort();
		moo.graphicsPort = Moo.freePort();
		// A child JVM with the same classpath and its output thrown away, so @shutdown ends that
		// process and not the test JVM, and its exit code can be checked.
		Process server = new ProcessBuilder (System.getProperty ("java.home") + "/bin/java",
			"-cp", System.getProperty ("java.class.path"), "minimoo",
			"-t", "" + moo.textPort, "-g", "" + moo.graphicsPort, moo.db, moo.world)
			.redirectOutput (ProcessBuilder.Redirect.DISCARD).start();
		try {
			Moo.Client wiz = moo.login ("wizard", "");
			assertEquals (List.of ("Player bob created with password pw."), wiz.ask ("@make-player bob pw"));
			Moo.Client bob = moo.login ("bob", "pw");
			// Throws away "bob connected", so the wizard's later asks start clean.
			wiz.sync();
			// Each wizard command gets no answer at all from a plain player; even one stray line
			// would be left unread and would shift every later ask, and neither @checkpoint nor
			// @shutdown stops the server here.
			for (String command : new String[] {"@make-player eve pw", "@list-objects", "@list-players",
							   "@wiz bob", "@new-password wizard is x", "@checkpoint", "@shutdown"})
				assertEquals (List.of(), bob.ask (command));
			// A plain player may still change his own password.
			assertEquals (List.of ("Player bob password changed."), bob.ask ("@new-password bob is pw2"));
			bob.ask ("@create object named hat");
			int hat = Moo.id (bob, "hat");
			assertEquals (List.of ("#" + hat + " hat bob"), wiz.ask ("@list-objects"));
			assertEquals (List.of ("bob now has wizard permissions"), wiz.ask ("@wiz bob"));
			assertTrue (bob.ask ("@list-players").contains ("#" + Moo.id (bob, "me") + " bob"));
			assertEquals (List.of ("Player bob password changed."), wiz.ask ("@new-password bob is pw3"));
			assertEquals (List.of ("Database saved."), wiz.ask ("@checkpoint"));
			// Set after the last @checkpoint, so only the save that @shutdown does can keep it, as
			// the last line checks.
			bob.ask ("describe hat as Saved by shutdown.");
			wiz.send ("@shutdown");
			wiz.until ("System checkpointed.  Shutting down now.");
			bob.until ("wizard is shutting down system immediately!");
			assertTrue (server.waitFor (30, TimeUnit.SECONDS));
			assertEquals (0, server.exitValue());
		} finally {
			// In finally, so a failed assertion never leaves the child server running; once it has
			// exited this does nothing.
			server.destroyForcibly();
		}
		minimooDB saved = new minimooDB (moo.db);
		saved.load();
		// verifyPlayer accepts bob's latest password, and the wizard flag was saved with him.
		assertTrue (saved.verifyPlayer ("bob", "pw3").isWizard());
		assertEquals ("Saved by shutdown.", saved.getObject (saved.getPlayerInventory (saved.getPlayer ("bob")), "hat").getDescription());
	}

	@Test
	void persistence () throws Exception {
		Moo moo = new Moo (dir).start();
		Moo.Client wiz = moo.login ("wizard", "");
		wiz.ask ("@make-player bob pw");
		wiz.ask ("@wiz bob");
		wiz.ask ("@new-password bob is pw2");
		Moo.Client bob = moo.login ("bob", "pw2");
		bob.ask ("@create object named hat");
		int hat = Moo.id (bob, "hat");
		bob.ask ("@move hat to 3 4");
		bob.ask ("describe hat as Kept.");
		bob.ask ("describe me as Bob.");
		wiz.ask ("@checkpoint");
		// The raw db file, read as ISO-8859-1 so that each byte maps to one char whatever the file
		// holds.
		String file = new String (Files.readAllBytes (Path.of (moo.db)), StandardCharsets.ISO_8859_1);
		// bob's password is not stored as a traditional two-character-salt crypt; the next line
		// finds a SHA-512 crypt, marked $6$.
		assertFalse (file.contains (jcrypt.crypt ("Aq", "pw2")));
		assertTrue (file.contains ("$6$"));

		// A second server on new ports loads the same db file; the first keeps running on its old
		// ports.
		moo.start();
		bob = moo.login ("bob", "pw2");
		assertEquals (List.of ("#" + hat + " hat bob"), bob.ask ("@list-objects"));
		assertEquals (List.of ("Kept."), bob.ask ("look hat"));
		assertEquals (List.of ("Bob."), bob.ask ("look me"));
		assertEquals (List.of ("Carrying:", "hat"), bob.ask ("inv"));
		Moo.Client screen = moo.graphics ("bob", "pw2");
		screen.send ("os 1");
		// The saved 3 and 4 come back as 196608 and 262144, at 65536 to a unit.
		screen.until ("oku " + hat + " 0 196608 262144 0 0 0 0");
	}

	@Test
	void graphicsSession () throws Exception {
		Moo moo = new Moo (dir).start();
		Moo.Client wiz = moo.login ("wizard", "");
		wiz.ask ("@make-player bob pw");
		wiz.ask ("@create object named hat");
		int hat = Moo.id (wiz, "hat"), wizId = Moo.id (wiz, "me"), bobId = Moo.id (wiz, "bob");
		Moo.Client screen = new Moo.Client (moo.graphicsPort);
		screen.send ("connect bob pw");
		// On the graphics port the answer to a good login is a pn line, not a text greeting.
		assertEquals ("pn 1 4", screen.line());
		wiz.until ("bob connected graphically");
		assertEquals (List.of(), screen.gsync());
		screen.send ("os 1");
		// os 1 asks for the whole world; the answer runs at least up to the hat's create line.
		List<String> world = screen.until ("oc " + hat + " 0 0 1 object");
		// Object 1 is the room, and its text is the world file's two lines joined with |.
		assertEquals ("oc 1 0 0 1 room first line|second line", world.get (0));
		// The room sits at 1310720, which is 20 units on each axis.
		assertEquals ("oku 1 0 1310720 1310720 0 0 0 0", world.get (1));
		assertTrue (world.contains ("oc " + wizId + " 0 0 1 avatar"));

		Moo.Client other = moo.graphics ("wizard", "");
		screen.send ("");
		// The client names itself as object 1, yet the other screen gets these lines under bob's
		// own id.
		screen.send ("oku 1 0 65536 131072 0 0 65536 131072");
		screen.send ("oi 1 0 1 2 3");
		screen.send ("ot 1 0 4 5 6");
		other.until ("oku " + bobId + " 0 65536 131072 0 0 65536 131072");
		assertEquals ("oi " + bobId + " 0 1 2 3", other.line());
		assertEquals ("ot " + bobId + " 0 4 5 6", other.line());

		// Data type 7 sets the image for one facing, here facing 3 to hat.gif; os 1 then lists all
		// eight facings, and those never set show as null.
		other.send ("oc " + hat + " 0 0 7 3 hat.gif");
		other.send ("os 1");
		other.until ("oc " + hat + " 0 0 1 object 0 null|1 null|2 null|3 hat.gif|4 null|5 null|6 null|7 null");
	}

	@Test
	void leaving () throws Exception {
		Moo moo = new Moo (dir).start();
		Moo.Client wiz = moo.login ("wizard", "");
		Moo.Client wizScreen = moo.graphics ("wizard", "");
		Moo.Client bob = moo.player (wiz, "bob");
		Moo.Client bobScreen = moo.graphics ("bob", "pw");
		int bobId = Moo.id (bob, "me");
		bob.send ("@quit");
		assertNull (bob.line());
		wiz.until ("bob has disconnected textually");
		// Quitting the text side alone leaves bob's avatar, so no od goes out while his graphics
		// connection is open.
		assertFalse (wizScreen.gsync().contains ("od " + bobId));
		bobScreen.close();
		wiz.until ("bob has disconnected graphically");
		// Only once the graphics socket closes too is the avatar removed with od.
		wizScreen.until ("od " + bobId);
	}
}
