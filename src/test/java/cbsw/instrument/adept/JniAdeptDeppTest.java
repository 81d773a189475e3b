/*
 * Checks JniAdeptDepp against the board image that Harness reads and writes: a refused open leaves
 * transfers throwing, and putByte, putBytes and pop reach the buffer offsets they name.
 */
package cbsw.instrument.adept;

import static cbsw.Harness.poke;
import static cbsw.Harness.written;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JniAdeptDeppTest {

	@Test
	public void refusedOpenLeavesTransfersThrowing() {
		JniAdeptDepp depp = new JniAdeptDepp("", null);
		// Open fails at DmgrOpen, so hif stays 0 and handle() makes the later transfers throw
		// before any native call.
		assertTrue(assertThrows(JniAdeptDepp.DeppException.class, depp::open).getMessage().startsWith("DmgrOpen failed"));
		assertFalse(depp.OK());
		assertThrows(JniAdeptDepp.DeppException.class, () -> depp.putByte(0, 0, 1));
		assertThrows(JniAdeptDepp.DeppException.class, () -> depp.pop((byte)2, new byte[1]));
	}

	@Test
	public void transfersLandAtTheBufferAddresses() throws Exception {
		JniAdeptDepp depp = new JniAdeptDepp("board", null);
		depp.open();
		// Sends the pairs 0x30/0x34, 0x31/0x12 and 0x32/0x5A: offset low byte, offset high byte,
		// then the value.
		depp.putByte(0x30, 0x1234, 0x5A);
		assertEquals(0x5A, written(0x30, 0x1234, 1)[0]);
		depp.putBytes(0x50, 0x0100, new byte[] {1, 2, 3});
		assertArrayEquals(new int[] {1, 2, 3}, written(0x50, 0x0100, 3));
		poke(true, 0x30, 0x10, 9, 8);
		byte[] data = new byte[2];
		depp.put(new byte[] {0x30, 0x10, 0x31, 0});
		depp.pop((byte)0x32, data);
		assertArrayEquals(new byte[] {9, 8}, data);
		depp.close();
		// After close, hif is 0 again, so push throws.
		assertThrows(JniAdeptDepp.DeppException.class, () -> depp.push((byte)0x32, data));
	}
}
