/*
 * Drives a general-purpose I/O module through an Agent. The constructor runs a discover operation
 * and keeps the bidirectional, input and output pin counts it reports, and later calls read or
 * write the whole port as a 32-bit value. Pins are numbered bidirectional first, then inputs, then
 * outputs. Single-pin calls become whole-port operations with a one-bit mask.
 */
package com.calrarex.zio;

public class GPIO extends Module {
    
    private static final int SET_DIR = 0;
    private static final int WRITE = 1;
    private static final int READ = 2;
    private static final int DISCOVER = 3;
    
    public static final int TYPE_BIDIR = 0;
    public static final int TYPE_INPUT = 1;
    public static final int TYPE_OUTPUT = 2;
    private int bidirPinCount;
    private int inputPinCount;
    private int outputPinCount;
    
    public GPIO(Agent agent) throws ProtocolException {
        super(agent, 0);
        mod = Module.MOD_GPIO;
        String response = doOp(DISCOVER, "");
        // Response characters 0-2, 2-4 and 4-6 hold the three counts, in that order.
        bidirPinCount = getIntField(response, "bidir pin count", 0, 2);
        inputPinCount = getIntField(response, "input pin count", 2, 4);
        outputPinCount = getIntField(response, "output pin count", 4, 6);
    }
    
    public int getBidirPinCount() {
        return bidirPinCount;
    }
    
    public int getInputPinCount() {
        return inputPinCount;
    }
    
    public int getOutputPinCount() {
        return outputPinCount;
    }
    
    /**
     * Example with 4 bidirectional, 8 input and 8 output pins: pins 0-3 are bidirectional, 4-11
     * are inputs, 12-19 are outputs, and 20 or above throws.
     */
    public int pinType(int pin) {
        if (pin < bidirPinCount) {
            return TYPE_BIDIR;
        }
        if (pin < bidirPinCount + inputPinCount) {
            return TYPE_INPUT;
        }
        if (pin < bidirPinCount + inputPinCount + outputPinCount) {
            return TYPE_OUTPUT;
        }
        String message = String.format("invalid pin no %d", pin);
        throw new IllegalArgumentException(message);
    }
    
    public synchronized void writePort(long data, long mask) throws ProtocolException {
        Helper.check32(data, "data");
        Helper.check32(mask, "mask");
        // The payload is eight hex digits of data followed by eight hex digits of mask.
        doOp(WRITE, Helper.hex32(data) + Helper.hex32(mask));
    }
    
    public void writePin(int pin, int data) throws ProtocolException {
        Helper.check5(pin, "pin");
        Helper.check1(data, "value");
        // Example: pin 3 with value 1 gives data 0x8 and mask 0x8, so only bit 3 is asked to
        // change.
        writePort((long) data << pin, 1l << pin);
    }
    
    public long readPort() throws ProtocolException {
        String response = doOp(READ, "");
        // The first eight response characters hold the port value.
        return getLongField(response, "value", 0, 8);
    }
    
    public int readPin(int pin) throws ProtocolException {
        Helper.check5(pin, "pin");
        return (int)((readPort() >> pin) & 1);
    }
}
