/*
 * Drives the DAC module's output pins through the agent. The constructor's discover request
 * supplies vref and the output pin count. Voltage writes and reads are range-checked and converted
 * between volts and 16-bit levels by the Analog helpers, then sent as raw-level operations.
 */
package com.calrarex.zio;

public class DAC extends Analog {

    private static final int DISCOVER = 0;
    private static final int WRITE = 1;
    private static final int READ = 2;
    
    private int outputPinCount;
    
    public DAC(Agent agent) throws ProtocolException {
        super(agent, 0);
        // This must come before doOp, which tags each request with the current mod.
        mod = Module.MOD_DAC;
        String response = doOp(DISCOVER, "");
        vref = getIntField(response, "Vref", 0, 4) / 1000.0;
        outputPinCount = getIntField(response, "output pin count", 4, 6);
    }
    
    public double getVref() {
        return vref;
    }
    
    public int getOutputPinCount() {
        return outputPinCount;
    }
    
    private void validatePin(int pin) {
        if (pin < 0 || pin >= outputPinCount) {
            String message = String.format("argument 'pin' should be 0 - %d",
                    outputPinCount - 1);
            throw new IllegalArgumentException(message);
        }
    }
    
    public void writePin(int pin, double value) throws ProtocolException {
        validatePin(pin);
        validateVoltage(value);
        writePinRaw(pin, toQLevel(value));
    }
    
    public void writePinRaw(int pin, int value) throws ProtocolException {
        Helper.check8(pin, "pin");
        validatePin(pin);
        Helper.check16(value, "value");
        // The request data is the pin encoded by hex8, followed by the level encoded by hex16.
        doOp(WRITE, Helper.hex8(pin) + Helper.hex16(value));
    }
    
    public double readPin(int pin) throws ProtocolException {
        Helper.check8(pin, "pin");
        validatePin(pin);
        return toVoltage(readPinRaw(pin));
    }
    
    public int readPinRaw(int pin) throws ProtocolException {
        Helper.check8(pin, "pin");
        validatePin(pin);
        String response  = doOp(READ, Helper.hex8(pin));
        // The first four reply characters hold the pin's current level.
        return getIntField(response, "value", 0, 4);
    }
}
