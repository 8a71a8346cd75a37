/*
 * Base for the module wrappers. It holds the agent, plus the module type and instance id that
 * address every request, and gives subclasses parsers that cut a fixed character range from a
 * reply. Subclasses assign mod in their constructors before the first doOp, because doOp passes
 * whatever mod holds at call time. Each parser turns a too-short reply into a "missing"
 * ProtocolException and an unparsable slice into an "invalid" one.
 */
package com.calrarex.zio;

class Module {

    private Agent agent;
    int mod;
    int id;

    /**
     * These type codes are sent as mod, and Motherboard maps the ones its discover reply lists to
     * wrapper classes.
     */
    final static int MOD_YYY = 0;
    final static int MOD_I2C = 1;
    final static int MOD_XXX = 2;
    final static int MOD_SPI = 3;
    final static int MOD_GPIO = 4;
    final static int MOD_ADC = 5;
    final static int MOD_PWM = 6;
    final static int MOD_DAC = 7;
    final static int MOD_KIT = 15;

    public Module(Agent agent, int id) {
        this.agent = agent;
        this.id = id;
    }

    String doOp(int op, String data) throws ProtocolException {
        return agent.doOp(mod, id, op, data);
    }

    /**
     * start is inclusive and end exclusive, as in substring, and a reply shorter than end is
     * reported as missing rather than parsed short.
     */
    protected int getIntField(String response, String field, int start, int end)
            throws ProtocolException {
        try {
            return Helper.xint(response.substring(start, end));
        }
        catch (NumberFormatException e) {
            String message =
                String.format("invalid %s '%s' in response", field,
                        response.substring(start, end));
            throw new ProtocolException(message);
        }
        catch (IndexOutOfBoundsException e) {
            String message = String.format("missing %s in response", field);
            throw new ProtocolException(message);
        }
    }

    protected long getLongField(String response, String field, int start,
            int end) throws ProtocolException {
        try {
            return Helper.xlong(response.substring(start, end));
        }
        catch (NumberFormatException e) {
            String message =
                String.format("invalid %s '%s' in response", field,
                        response.substring(start, end));
            throw new ProtocolException(message);
        }
        catch (IndexOutOfBoundsException e) {
            String message = String.format("missing %s in response", field);
            throw new ProtocolException(message);
        }
    }

    protected int[] getIntArrField(String response, String field, int start,
            int end) throws ProtocolException {
        try {
            // ADC passes a range of four characters per input pin here and indexes the result by
            // pin.
            return Helper.int16(response.substring(start, end));
        }
        catch (NumberFormatException e) {
            String message =
                String.format("invalid %s '%s' in response", field,
                        response.substring(start, end));
            throw new ProtocolException(message);
        }
        catch (IndexOutOfBoundsException e) {
            String message = String.format("missing %s field in response", field);
            throw new ProtocolException(message);
        }
    }
}
