/*
 * Checks ADC discovery and readings by writing known raw levels to the DAC, whose output i the
 * board feeds back to ADC input i, then reading them back both raw and in volts.
 */
package com.calrarex.zio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ADCTest extends BoardTest {

    @Test
    public void readsWhatTheDACWrote() throws Exception {
        ADC adc = new ADC(agent);
        assertEquals(3.3, adc.getVref(), 0);
        assertEquals(4, adc.getInputPinCount());
        DAC dac = new DAC(agent);
        int[] raw = { 0x0000, 0x4000, 0x8000, 0xFFFF };
        for (int pin = 0; pin < raw.length; ++pin) {
            dac.writePinRaw(pin, raw[pin]);
        }
        assertArrayEquals(raw, adc.readRaw());
        assertEquals(0x8000, adc.readPinRaw(2));
        // Volts are raw * 3.3 / 0xFFFF, so 0xFFFF gives exactly 3.3 and 0x8000 gives about 1.65.
        assertArrayEquals(new double[] { 0, 0x4000 * 3.3 / 0xFFFF, 0x8000 * 3.3 / 0xFFFF, 3.3 },
                adc.read(), 1e-9);
        assertEquals(3.3, adc.readPin(3), 1e-9);
        // With four inputs, the valid pins are 0-3.
        assertThrows(IllegalArgumentException.class, () -> adc.readPin(4));
    }
}
