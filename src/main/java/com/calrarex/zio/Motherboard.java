/*
 * Talks to the motherboard itself, as type MOD_KIT. On construction it asks which module types are
 * fitted and how many of each. The discover reply is parsed into numbers read in pairs of type
 * code and count, and these go into a map from wrapper class to count that getModuleCount looks
 * up. The version and serial queries each send one request per call and keep nothing.
 */
package com.calrarex.zio;

import java.util.HashMap;

public class Motherboard extends Module {
    
    private static final int DISCOVER = 0;
    private static final int PROTO_VER = 1;
    private static final int FW_VER = 2;
    private static final int SERIAL_NO = 3;
    
    private HashMap<Class, Integer> modules;
    
    public Motherboard(Agent agent) throws ProtocolException {
        super(agent, 0);
        mod = Module.MOD_KIT;
        String response = doOp(DISCOVER, "");
        int[] nums;
        try {
            nums = Helper.int4(response);
        } catch (NumberFormatException e) {
            String message = String.format("invalid module/count '%s' in response",
                    response);
            throw new ProtocolException(message);
        }
        // The values must come in pairs, so an odd count, such as a trailing type code with no
        // count, is rejected.
        if (nums.length % 2 != 0) {
            throw new ProtocolException("invalid no. of bytes in response");
        }
        modules = new HashMap<Class, Integer>();
        // For example, the values [1, 2, 5, 1] record two I2C modules and one ADC, and a repeated
        // type code keeps the later count.
        for (int i = 0; i < nums.length; i += 2) {
            Integer modCount = new Integer(nums[i + 1]);
            switch (nums[i]) { /* switch on mod-id */
            case Module.MOD_I2C:
                modules.put(I2C.class, modCount);
                break;
            case Module.MOD_SPI:
                modules.put(SPI.class, modCount);
                break;
            case Module.MOD_GPIO:
                modules.put(GPIO.class, modCount);
                break;
            case Module.MOD_ADC:
                modules.put(ADC.class, modCount);
                break;
            case Module.MOD_PWM:
                modules.put(PWM.class, modCount);
                break;
            case Module.MOD_DAC:
                modules.put(DAC.class, modCount);
                break;
            default:
                // Only the six type codes handled above are accepted, and any other code in the
                // reply fails the whole constructor.
                throw new ProtocolException("invalid moduled-id in response");
            }
        }
    }
    
    public int getModuleCount(Class moduleClass) {
        Integer modCount = modules.get(moduleClass);
        // Classes absent from the reply report 0 instead of unboxing null.
        return (modCount == null) ? 0 : modCount;
    }
    
    public int getProtocolVersion() throws ProtocolException {
        String verStr = doOp(PROTO_VER, "");
        try {
            return Helper.xint(verStr);
        } catch (NumberFormatException e) {
            String message = String.format("invalid protocol ver '%s' in response",
                    verStr);
            throw new ProtocolException(message);
        }
    }

    public int getFirmwareVersion() throws ProtocolException {
        String verStr = doOp(FW_VER, "");
        try {
            return Helper.xint(verStr);
        } catch (NumberFormatException e) {
            String message = String.format("invalid fw version '%s' in response",
                    verStr);
            throw new ProtocolException(message);
        }
    }
    
    public String getSerialNo() throws ProtocolException {
        // The raw reply string is returned with no parsing.
        return doOp(SERIAL_NO, "");
    }
}
