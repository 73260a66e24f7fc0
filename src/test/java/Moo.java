import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* test helper: a db and world file in a folder, the real server on free
   ports, and line clients that talk to it */
class Moo {
	String db, world;
	int textPort, graphicsPort;

	Moo (Path dir) throws IOException {
		db = dir.resolve ("test.db").toString();
		world = dir.resolve ("home").toString();
		Files.write (dir.resolve ("home"), List.of ("first line", "second line"));
	}

	/* starts a server on this db and world file, on new ports */
	Moo start () throws IOException {
		textPort = freePort();
		// A closed port can be handed out again, so the graphics port is drawn until it differs
		// from the text port.
		do graphicsPort = freePort(); while (graphicsPort == textPort);
		new minimoo (textPort, graphicsPort, db, world);
		return this;
	}

	static int freePort () throws IOException {
		// Port 0 lets the OS pick; the socket is closed before return so that the server can bind
		// the port.
		try (ServerSocket s = new ServerSocket (0)) {
			return s.getLocalPort();
		}
	}

	Client login (String name, String password) throws IOException {
		Client c = new Client (textPort);
		c.send ("connect " + name + " " + password);
		c.until (name + " connected");
		// This drains the room description and "is here" lines that follow the connect notice.
		c.sync();
		return c;
	}

	/* a new player with the password pw, made by the wizard and logged in */
	Client player (Client wizard, String name) throws IOException {
		wizard.ask ("@make-player " + name + " pw");
		Client c = login (name, "pw");
		// This drains the wizard's "name connected" notice.
		wizard.sync();
		return c;
	}

	/* a graphics connection, logged in and sent its first pn */
	Client graphics (String name, String password) throws IOException {
		Client c = new Client (graphicsPort);
		c.send ("connect " + name + " " + password);
		c.until ("pn 1 4");
		return c;
	}

	/* the #id that examine shows for a name */
	static int id (Client c, String name) throws IOException {
		List<String> lines = c.ask ("examine " + name);
		// The id is the trailing "(aka #n)" on examine's last line, as it appears after the
		// description.
		Matcher m = Pattern.compile ("\\(aka #(\\d+)\\)$").matcher (lines.get (lines.size() - 1));
		if (!m.find()) fail ("no id for " + name);
		return Integer.parseInt (m.group (1));
	}

	static class Client {
		Socket socket;
		BufferedReader in;
		PrintWriter out;

		Client (int port) throws IOException {
			// The retry gives up after 20 s with the last ConnectException.
			long end = System.currentTimeMillis() + 20000;
			while (socket == null) {
				try {
					socket = new Socket ("127.0.0.1", port);
				} catch (ConnectException e) {
					/* the server binds its ports in threads of its own */
					if (System.currentTimeMillis() > end) throw e;
					try { Thread.sleep (50); } catch (InterruptedException ie) { throw new IOException (ie); }
				}
			}
			// A line that never comes fails the test with a read timeout after 20 s instead of
			// hanging.
			socket.setSoTimeout (20000);
			in = new BufferedReader (new InputStreamReader (socket.getInputStream()));
			out = new PrintWriter (socket.getOutputStream(), true);
		}

		void send (String line) { out.println (line); }

		/* the next line, or null once the server has closed the connection */
		String line () throws IOException { return in.readLine(); }

		/* the lines up to and including the first that equals last */
		List<String> until (String last) throws IOException {
			Vector<String> lines = new Vector<String>();
			String line;
			do {
				line = in.readLine();
				if (line == null) fail ("closed before '" + last + "', after " + lines);
				lines.add (line);
			} while (!line.equals (last));
			return lines;
		}

		/* on a logged-in text connection: all that was sent before an
		   unknown command's answer */
		List<String> sync () throws IOException {
			// Any unknown command works here: the server answers in order, so its fixed reply
			// marks the end of everything sent before.
			send ("~sync");
			List<String> lines = until ("I don't understand that.");
			// This drops the marker line itself.
			return lines.subList (0, lines.size() - 1);
		}

		/* on a graphics connection: all that was sent before a pn answer */
		List<String> gsync () throws IOException {
			// A newer version than the server's is always answered with "pn 1 4", which marks the
			// end.
			send ("pn 2 4");
			List<String> lines = until ("pn 1 4");
			return lines.subList (0, lines.size() - 1);
		}

		/* what a text command answers to this connection */
		List<String> ask (String command) throws IOException {
			send (command);
			return sync();
		}

		void close () throws IOException { socket.close(); }
	}
}
