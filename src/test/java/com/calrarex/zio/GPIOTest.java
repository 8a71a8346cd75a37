/*
 * Exercises GPIO against the board's wiring: pins 0-3 are bidir, 4-7 inputs and 8-11 outputs, with
 * output 8+i driving input 4+i.
 */
package com.calrarex.zio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class GPIOTest extends BoardTest {

    @Test
    public void discoversPins() throws Exception {
        GPIO gpio = new GPIO(agent);
        assertEquals(4, gpio.getBidirPinCount());
        assertEquals(4, gpio.getInputPinCount());
        assertEquals(4, gpio.getOutputPinCount());
        assertEquals(GPIO.TYPE_BIDIR, gpio.pinType(3));
        assertEquals(GPIO.TYPE_INPUT, gpio.pinType(4));
        assertEquals(GPIO.TYPE_OUTPUT, gpio.pinType(11));
        assertThrows(IllegalArgumentException.class, () -> gpio.pinType(12));
    }

    @Test
    public void outputPinIsReadOnWiredInput() throws Exception {
        GPIO gpio = new GPIO(agent);
        // Pin 9 is output 8+1, so it drives input 5.
        gpio.writePin(9, 1);
        assertEquals(1, gpio.readPin(5));
        gpio.writePin(9, 0);
        assertEquals(0, gpio.readPin(5));
        assertThrows(IllegalArgumentException.class, () -> gpio.writePin(32, 1));
    }

    @Test
    public void portWriteKeepsBitsOutsideMask() throws Exception {
        GPIO gpio = new GPIO(agent);
        // First the whole low nibble becomes 0xA (1010). Then mask 0x1 changes only bit 0 to 1,
        // which gives 0xB.
        gpio.writePort(0xA, 0xF);
        gpio.writePort(0x5, 0x1);
        // Only the low nibble, bidir pins 0-3, is compared, because the board's read also carries
        // output bits folded onto 4-7.
        assertEquals(0xB, gpio.readPort() & 0xF);
        // 0x100000000 needs 33 bits, one more than the port holds.
        assertThrows(IllegalArgumentException.class, () -> gpio.writePort(0x100000000L, 1));
    }
}
