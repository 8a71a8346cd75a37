/*
 * Converts between 16-bit quantization levels and volts, using the vref that subclasses set during
 * construction.
 */
package com.calrarex.zio;

class Analog extends Module {
    
    protected double vref;
    
    public Analog(Agent agent, int id) {
        super(agent, 0);
    }
    
    protected double toVoltage(int qlevel) {
        return qlevel * vref / 0xFFFF;
    }
    
    protected int toQLevel(double volt) {
        // Truncates toward zero: with vref 3.3, 1.65 V gives 32767, not 32768.
        return (int) (volt * 0xFFFF / vref);
    }
    
    protected void validateVoltage(double volt) {
        if (volt < 0 || volt > vref) {
            String message = String.format("value should be 0 - Vref");
            throw new IllegalArgumentException(message);
        }
    }
}
