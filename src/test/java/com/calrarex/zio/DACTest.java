/*
 * Checks DAC discovery, a write read back in volts and raw units, and refusal of a voltage above
 * the 3.3 V reference.
 */
package com.calrarex.zio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class DACTest extends BoardTest {

    @Test
    public void writesAreReadBack() throws Exception {
        DAC dac = new DAC(agent);
        assertEquals(3.3, dac.getVref(), 0);
        assertEquals(4, dac.getOutputPinCount());
        dac.writePin(1, 1.5);
        // The 1e-4 tolerance absorbs conversion to 16-bit steps of 3.3/0xFFFF, about 5e-5 V.
        assertEquals(1.5, dac.readPin(1), 1e-4);
        dac.writePinRaw(2, 0x1234);
        assertEquals(0x1234, dac.readPinRaw(2));
        assertThrows(IllegalArgumentException.class, () -> dac.writePin(0, 3.4));
    }
}
