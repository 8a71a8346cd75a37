/*
 * Tests the sensor module, whose inputs read back the DAC outputs. It covers raw and scaled
 * readings with a board timestamp, and triggers stored and read back. It also checks change
 * events: the board sends one after a DAC write moves an input by at least its trigger, and a
 * listener receives it while Agent.waitForEvents runs.
 */
package com.calrarex.zio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SensorTest extends BoardTest {

    @Test
    public void readsWhatTheDACWroteWithItsTime() throws Exception {
        Sensor sensor = new Sensor(agent);
        DAC dac = new DAC(agent);
        int[] raw = { 0x0100, 0x0200, 0x0300, 0x0400 };
        for (int pin = 0; pin < raw.length; ++pin) {
            dac.writePinRaw(pin, raw[pin]);
        }
        assertArrayEquals(raw, sensor.readRaw());
        // A full read also records the board's timestamp for that read.
        assertTrue(sensor.getLastReadTime() > 0);
        assertEquals(0x0300, sensor.readPinRaw(2));
        assertEquals(0x0100 * 3.3 / 0xFFFF, sensor.read()[0], 1e-9);
        assertEquals(0x0200 * 3.3 / 0xFFFF, sensor.readPin(1), 1e-9);
    }

    @Test
    public void triggersKeepWhatWasSet() throws Exception {
        Sensor sensor = new Sensor(agent);
        sensor.setTrigger(1, 0.5);
        // The tolerance covers conversion of 0.5 V to a 16-bit raw step.
        assertEquals(0.5, sensor.getTrigger(1), 1e-4);
        sensor.setTriggerRaw(2, 0x0100);
        assertEquals(0x0100, sensor.getTriggerRaw(2));
        assertThrows(IllegalArgumentException.class, () -> sensor.setTrigger(0, 3.4));
    }

    /**
     * The timeout stops the test if waitForEvents never returns because no event arrived.
     */
    @Test(timeout = 10000)
    public void changesReachListenerWhileWaiting() throws Exception {
        Sensor sensor = new Sensor(agent);
        DAC dac = new DAC(agent);
        dac.writePinRaw(3, 0x1000);
        // With a trigger of 0x0800, the board reports pin 3 only when one DAC write moves it by at
        // least that much.
        sensor.setTriggerRaw(3, 0x0800);
        List<SensorChangeEvent> events = new ArrayList<>();
        SensorChangeListener listener = event -> {
            events.add(event);
            // Quitting from inside the listener ends the waitForEvents call below after its first
            // event.
            agent.quitEvents();
        };
        sensor.addChangeListener(listener);

        // Going from 0x1000 to 0x1400 is a move of 0x400, below the 0x800 trigger, so the board
        // sends no event.
        dac.writePinRaw(3, 0x1400);
        sensor.readRaw();
        assertEquals(0, events.size());

        // Going from 0x1400 to 0x2000 is a move of 0xC00, at least 0x800, so the board sends a
        // change event after the write's response.
        dac.writePinRaw(3, 0x2000);
        agent.waitForEvents();
        assertEquals(1, events.size());
        SensorChangeEvent event = events.get(0);
        assertEquals(3, event.getPin());
        assertEquals(0x2000, event.getValueRaw());
        assertEquals(0x2000 * 3.3 / 0xFFFF, event.getValue(), 1e-9);
        assertTrue(event.getTimestamp() > 0);

        // After removal, the move of 0x6000 below still exceeds the trigger, but the listener no
        // longer records it.
        sensor.removeChangeListener(listener);
        dac.writePinRaw(3, 0x8000);
        sensor.readRaw();
        assertEquals(1, events.size());
    }
}
