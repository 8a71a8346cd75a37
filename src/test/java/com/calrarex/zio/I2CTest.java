/*
 * Tests I2C against the board's EEPROM-like device at 0x50, which has an address pointer. It
 * covers frequency config, write-then-read through the pointer, and the two no-ack cases.
 */
package com.calrarex.zio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class I2CTest extends BoardTest {

    @Test
    public void configSetsFrequency() throws Exception {
        I2C i2c = new I2C(agent);
        assertEquals(100, i2c.config(100));
        // The board caps the frequency at 400, so a request for 1000 returns 400.
        assertEquals(400, i2c.config(1000));
        // The board refuses zero with an error status, which reaches the caller as a
        // ProtocolException with this message prefix.
        ProtocolException e = assertThrows(ProtocolException.class, () -> i2c.config(0));
        assertTrue(e.getMessage(), e.getMessage().startsWith("error response: "));
    }

    @Test
    public void bytesWrittenAreReadBack() throws Exception {
        I2C i2c = new I2C(agent);
        // The first byte, 0x10, sets the pointer, so 1, 2 and 3 are stored at 0x10-0x12.
        i2c.write(0x50, new int[] { 0x10, 1, 2, 3 });
        assertArrayEquals(new int[] { 1, 2, 3 }, i2c.writeRead(0x50, 0x10, 3));
        // A lone byte only moves the pointer to 0x11, so the next read returns the 2 stored there.
        i2c.write(0x50, 0x11);
        assertEquals(2, i2c.read(0x50));
    }

    @Test
    public void absentOrUnackedDeviceThrows() throws Exception {
        I2C i2c = new I2C(agent);
        I2CNoAckException absent =
                assertThrows(I2CNoAckException.class, () -> i2c.read(0x51));
        // Reason 1 marks an address with no device. Reason 0 below marks a ten-byte write, more
        // than the nine (pointer plus eight) the device acks.
        assertEquals(1, absent.getReason());
        I2CNoAckException unacked = assertThrows(I2CNoAckException.class,
                () -> i2c.write(0x50, new int[10]));
        assertEquals(0, unacked.getReason());
    }
}
