/*
 * Tests ehGprot's parsing of graphics lines into message objects and their printing back to the
 * same text, its pn negotiation against a GraphicsConnection whose writer is a StringWriter, and
 * that jcrypt passes its salt on.
 */
package com.eh.gprot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/* the line protocol's messages, its pn negotiation, and jcrypt */
class GprotTest {

	@Test
	void messagesParseAndPrint () {
		// Coordinates are fixed point at 65536 to a unit: 98304 is 1.5, -65536 is -1.0, and a
		// facing of 32768 is 0.5.
		OKUMsg oku = (OKUMsg) ehGprot.parseGraphicsInput ("oku 7 0 98304 -65536 0 32768 0 0");
		assertEquals (1.5, oku.getX());
		assertEquals (-1.0, oku.getY());
		assertEquals (0.5, oku.getXFacing());
		assertEquals ("oku 7 0 98304 -65536 0 32768 0 0", oku.toString());

		// An oku of only an id and one more number is a solicitation, and it prints back the same
		// way.
		OKUMsg ask = (OKUMsg) ehGprot.parseGraphicsInput ("oku 1 0");
		assertTrue (ask.isSolicitation());
		assertEquals ("oku 1 0", ask.toString());

		OCMsg oc = (OCMsg) ehGprot.parseGraphicsInput ("oc 5 0 0 7 3 pic.gif");
		assertEquals (OCMsg.OCDT_EDIT_OBJECT_FACING, oc.getDataType());
		assertEquals (3, ((OCMsg.ObjectFacing) oc.getData()).getAngle());
		assertEquals ("oc 5 0 0 7 3 pic.gif", oc.toString());
		assertEquals ("oc 1 0 0 1 room a|b", new OCMsg (1, 0, 0, OCMsg.OCDT_OBJECT_CREATE,
			new OCMsg.CreationData (OCMsg.ROOM_TYPESTR, "a|b")).toString());
		assertEquals ("oi 2 0 1 2 3", ehGprot.parseGraphicsInput ("oi 2 0 1 2 3").toString());
		assertEquals ("ot 2 0 -4 5 6", ehGprot.parseGraphicsInput ("ot 2 0 -4 5 6").toString());
		assertEquals ("os 1", ehGprot.parseGraphicsInput ("os 1").toString());
		assertEquals ("od 9", new ODMsg (9).toString());

		// A malformed line gives null instead of an exception: a room with no text, a fractional
		// coordinate, a non-number id, a non-number pn field, an unknown verb.
		assertNull (ehGprot.parseGraphicsInput ("oc 5 0 0 1 room"));
		assertNull (ehGprot.parseGraphicsInput ("oku 7 0 1.5"));
		assertNull (ehGprot.parseGraphicsInput ("oi x"));
		assertNull (ehGprot.parseGraphicsInput ("pn 1 four"));
		assertNull (ehGprot.parseGraphicsInput ("zz 1"));
	}

	@Test
	void negotiation () {
		StringWriter sent = new StringWriter();
		GraphicsConnection c = new GraphicsConnection (null, null, null, 4);
		c.out = new PrintWriter (sent);
		ehGprot.startNegotiation (c);
		ehGprot.handleNegotiation (new PNMsg (1, 4), c);	/* agreed: no answer */
		ehGprot.handleNegotiation (new PNMsg (2, 4), c);	/* newer version: ours */
		ehGprot.handleNegotiation (new PNMsg (0, 3), c);	/* older version: theirs, our display */
		ehGprot.handleNegotiation (new PNMsg (0, 2), c);	/* same version, other display */
		ehGprot.handleNegotiation (new PNMsg (0, 4), c);
		// startNegotiation sends the first pn 1 4; after that, only the answers described in the
		// comments above add lines.
		assertEquals ("pn 1 4|pn 1 4|pn 0 4|pn 0 4|", sent.toString().replace (System.lineSeparator(), "|"));
	}

	@Test
	void cryptUsesTheSalt () {
		// The same password with two salts gives two results, each beginning with its own salt.
		assertEquals ("AqwoXi3kgeqUw", jcrypt.crypt ("Aq", "secret"));
		assertEquals ("zZ5x4y8hS4SZE", jcrypt.crypt ("zZ", "secret"));
	}
}
