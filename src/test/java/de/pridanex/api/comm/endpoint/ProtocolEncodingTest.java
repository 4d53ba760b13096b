/*
 * Checks the binary framing. An OutflowMessage serializes its MessageHeader and data, and
 * parseProtocolHeader reads back every header field and flag. An Ident serializes to 32 bytes and
 * back. The second test drives DefaultClientCommEngine.setupMessageID, which hands out ids 1 to
 * 32767 in turn, sets the reset flag on the header that gets 32767, and then starts again at 1.
 */
package de.pridanex.api.comm.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.pridanex.api.comm.Ident;
import de.pridanex.api.comm.endpoint.client.DefaultClientCommEngine;
import de.pridanex.api.comm.endpoint.message.MessageHeader;
import de.pridanex.api.comm.endpoint.message.OutflowMessage;

import java.util.concurrent.Executors;

import org.junit.Test;

public class ProtocolEncodingTest {

	@Test
	public void headerAndIdentRoundTrip() {
		MessageHeader header = new MessageHeader();
		// The largest short as id and a negative response id show that signed shorts keep their
		// value.
		header.setMessageId((short) 32767);
		header.setResponseToId((short) -2);
		header.setTargetService((short) 7);
		header.setTargetMethod((short) 300);
		header.setTimestamp(1234567890123L);
		header.setResponseMessage(true);
		header.setErrorMessage(true);
		header.setHeartbeat(true);
		OutflowMessage message = new OutflowMessage(header);
		message.setData(new byte[] { 1, 2, 3 });
		byte[] wire = message.serialize();
		// 35 bytes are the header plus 3 data bytes, so the serialized header takes 32 bytes.
		assertEquals(35, wire.length);

		MessageHeader parsed = MessageHeader.parseProtocolHeader(wire);
		assertEquals(32767, parsed.getMessageId());
		assertEquals(-2, parsed.getResponseToId());
		assertEquals(7, parsed.getTargetService());
		assertEquals(300, parsed.getTargetMethod());
		// The data length comes from the header; the data bytes are not parsed here.
		assertEquals(3, parsed.getDataLength());
		assertEquals(1234567890123L, parsed.getTimestamp());
		assertTrue(parsed.isResponseMessage() && parsed.isErrorMessage() && parsed.isHearbeat());
		// Flags that were not set must stay false next to the ones that were.
		assertFalse(parsed.isResponseRequested() || parsed.isMessageIdReset() || parsed.isCloseConnection());

		Ident ident = new Ident();
		ident.setProtokollVersion((short) 2);
		// -1 checks that the byte type keeps its sign.
		ident.setType((byte) -1);
		ident.setTimestamp(987654321L);
		byte[] identBytes = ident.serialize();
		assertEquals(32, identBytes.length);
		Ident back = Ident.parseIdent(identBytes);
		assertEquals(2, back.getProtokollVersion());
		assertEquals(-1, back.getType());
		assertEquals(987654321L, back.getTimestamp());
	}

	@Test
	public void messageIdsWrapAt32767() {
		DefaultClientCommEngine session = new DefaultClientCommEngine("test", Executors.newSingleThreadExecutor());
		MessageHeader header = new MessageHeader();
		// Ids 1 to 32766 come without the reset flag, each on a fresh header.
		for (int expected = 1; expected < Short.MAX_VALUE; expected++) {
			header = new MessageHeader();
			assertEquals(expected, session.setupMessageID(header));
			assertFalse(header.isMessageIdReset());
		}
		header = new MessageHeader();
		// 32767 is the last id, and only its header carries the reset flag.
		assertEquals(32767, session.setupMessageID(header));
		assertTrue(header.isMessageIdReset());
		header = new MessageHeader();
		// After the reset the count starts again at 1, not 0.
		assertEquals(1, session.setupMessageID(header));
		assertFalse(header.isMessageIdReset());
	}
}
