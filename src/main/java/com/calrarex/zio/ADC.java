/*
 * Reads the ADC module's analog input pins through the agent. The constructor sends one discover
 * request and stores the reference voltage and the input pin count, which the later pin checks and
 * conversions depend on. read and readPin take raw values from readRaw and turn them into volts
 * with the inherited conversion. A single-pin read fetches every pin and picks one.
 */
package com.calrarex.zio;

public class ADC extends Analog {
    
    private static final int DISCOVER = 0;
    private static final int READ = 1;
    
    private int inputPinCount;
    
    public ADC(Agent agent) throws ProtocolException {
        super(agent, 0);
        // mod must be set before the first doOp, because doOp sends whatever mod holds with every
        // request.
        mod = Module.MOD_ADC;
        String response = doOp(DISCOVER, "");
        // The first four reply characters are parsed and divided by 1000.0, so a parsed 3300 is
        // stored as 3.3.
        vref = getIntField(response, "Vref", 0, 4) / 1000.0;
        inputPinCount = getIntField(response, "input pin count", 4, 6);
    }
    
    public double getVref() {
        return vref;
    }
    
    public int getInputPinCount() {
        return inputPinCount;
    }
    
    private void validatePin(int pin) {
        if (pin >= 0 && pin < inputPinCount) {
            return;
        }
        String message = String.format("argument 'pin' should be 0 - %d",
                inputPinCount - 1);
        throw new IllegalArgumentException(message);
    }
    
    public double[] read() throws ProtocolException {
        int[] rawData = readRaw();
        double[] data = new double[rawData.length];
        for (int i = 0; i < rawData.length; ++i) {
            data[i] = toVoltage(rawData[i]);
        }
        return data;
    }
    
    public double readPin(int pin) throws ProtocolException {
        Helper.check8(pin, "pin");
        validatePin(pin);
        try {
            return read()[pin];
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new ProtocolException("response does not have sufficient data");
        }
    }
    
    public int[] readRaw() throws ProtocolException {
        String response = doOp(READ, "");
        // Each pin takes four reply characters, so with 8 input pins the first 32 characters are
        // parsed as the values.
        return getIntArrField(response, "value", 0, inputPinCount * 4);
    }
    
    public int readPinRaw(int pin) throws ProtocolException {
        Helper.check8(pin, "pin");
        validatePin(pin);
        try {
            return readRaw()[pin];
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new ProtocolException("response does not have sufficient data");
        }
    }
}
