/*
 * Checks the modules and identity the board reports on discovery, and the error given when opening
 * a port path that does not exist.
 */
package com.calrarex.zio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MotherboardTest extends BoardTest {

    @Test
    public void discoversModulesAndVersions() throws Exception {
        Motherboard board = new Motherboard(agent);
        // The board reports exactly one module of each of these six kinds.
        for (Class<?> module : new Class<?>[] { I2C.class, SPI.class, GPIO.class,
                ADC.class, PWM.class, DAC.class }) {
            assertEquals(module.getSimpleName(), 1, board.getModuleCount(module));
        }
        // The board's discovery lists no sensor module.
        assertEquals(0, board.getModuleCount(Sensor.class));
        assertEquals(1, board.getProtocolVersion());
        assertTrue(board.getFirmwareVersion() > 0);
        assertEquals("ZIO-STAND-IN-0001", board.getSerialNo());
    }

    @Test
    public void missingPortIsNotFound() throws Exception {
        // Neither the board nor its link creates this suffixed path inside the fresh temp
        // directory, so it is sure to be absent.
        String missing = startBoard() + "-missing";
        ProtocolException e = assertThrows(ProtocolException.class, () -> new Agent(missing));
        assertEquals(String.format("serial device '%s' not found", missing), e.getMessage());
    }
}
