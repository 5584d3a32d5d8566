/*
 * Builds frames by hand and checks packetProc against them: building and parsing a request,
 * answering requests with an ack, and refusing damaged frames. A frame is six header bytes (start
 * code, status, device, category, type, body length), then the body, then a two-byte sum. frame()
 * is the independent reference, so every expected array here comes from it and not from
 * packetProc.
 */
package com.renleza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The frame rules that MSS_Service and the scope rest on (RobolectricTestRunner: the JNI library loads in its sandbox). */
@RunWith(RobolectricTestRunner.class)
public class PacketTest {

	/** A frame with its 16-bit sum tail. */
	static byte[] frame(int status, int device, int category, int type, int... body) {
		// Six header bytes plus the two tail bytes, so an empty body gives 8 and a two-byte body
		// gives 10.
		byte[] p = new byte[8 + body.length];
		int[] head = {packetCommand.START_CODE, status, device, category, type, body.length};
		int sum = 0;
		for (int i = 0; i < p.length - 2; i++) {
			// The first six indices come from the header and the rest from the body; the loop
			// stops before the tail.
			p[i] = (byte) (i < 6 ? head[i] : body[i - 6]);
			// The sum is over unsigned byte values, so body bytes 40 and 'C' add 40 + 67 = 107.
			sum += p[i] & 0xFF;
		}
		// The high byte goes first; the casts drop any bits above 16.
		p[p.length - 2] = (byte) (sum >> 8);
		p[p.length - 1] = (byte) sum;
		return p;
	}

	@Test
	public void aBuiltRequestParsesBackToItsFields() {
		// A two-byte body of value 66 and grade 'B' gives 6 + 2 + 2 = 10 bytes, and the parsers
		// read each field back.
		byte[] p = packetProc.reqSetPacket(packetCommand.CATEGORY_RESULT, packetCommand.RESULT_PORES, new byte[] {66, 'B'}, (byte) 2);
		assertEquals(10, p.length);
		assertEquals(1, packetProc.integrityPacket(p, p.length));
		assertEquals(packetCommand.STATUS_SET_REQ, packetProc.parsingStatus(p));
		assertEquals(packetCommand.DEVICE_THIS, packetProc.parsingDeviceID(p));
		assertEquals(packetCommand.CATEGORY_RESULT, packetProc.parsingCategory(p));
		assertEquals(packetCommand.RESULT_PORES, packetProc.parsingType(p));
		assertEquals(66, packetProc.parsingResult_value(p));
		assertEquals('B', packetProc.parsingResult_grade(p));
		assertEquals(8, packetProc.reqSetPacket(packetCommand.CATEGORY_PAGE, packetCommand.PAGE_MAIN, null, (byte) 0).length);
	}

	@Test
	public void ackAnswersEachRequestStatusFromThisDevice() {
		int mss = packetCommand.DEVICE_MSS, self = packetCommand.DEVICE_THIS;
		// An ack turns status 1 into 3 and 2 into 4 and puts this device's ID in place of the
		// sender. It keeps category, type and body, and recomputes the sum.
		assertArrayEquals(frame(3, self, 4, 3), packetProc.ackPacket(frame(1, mss, 4, 3), 8));
		assertArrayEquals(frame(4, self, 6, 1, 40, 'C'), packetProc.ackPacket(frame(2, mss, 6, 1, 40, 'C'), 10));
		// Status 4 is itself an answer, so nothing is acknowledged.
		assertNull(packetProc.ackPacket(frame(4, mss, 4, 3), 8));
	}

	@Test
	public void integrityRefusesAWrongChecksumLengthOrStart() {
		byte[] good = frame(2, packetCommand.DEVICE_MSS, 4, 5, 1, 2, 3);
		assertEquals(1, packetProc.integrityPacket(good, good.length));
		byte[] sum = good.clone();
		sum[sum.length - 1]++;
		byte[] start = good.clone();
		start[0] = 0x65;
		byte[] body = good.clone();
		// Index 7 is the second body byte; changing it without the tail breaks the sum.
		body[7]++;
		assertEquals(0, packetProc.integrityPacket(sum, sum.length));
		assertEquals(0, packetProc.integrityPacket(start, start.length));
		assertEquals(0, packetProc.integrityPacket(body, body.length));
		assertEquals(0, packetProc.integrityPacket(good, good.length - 1));
		// The copy pads one zero byte, so the length no longer matches the header's body length
		// plus 8.
		assertEquals(0, packetProc.integrityPacket(java.util.Arrays.copyOf(good, 12), 12));
	}
}
