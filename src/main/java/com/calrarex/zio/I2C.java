/*
 * Performs I2C transfers through the agent's I2C module. Every read and write overload checks its
 * arguments and ends in writeRead. writeRead packs the device address, write length, read length
 * and write bytes into one request, then strips the leading status byte from the reply. config
 * sets the bus frequency and returns the value the module reports back.
 */
package com.calrarex.zio;

public class I2C extends Module {

    private static final int CONFIG = 0;
    private static final int WRITE_READ = 1;

    public I2C(Agent agent) {
        super(agent, 0);
        mod = Module.MOD_I2C;
    }

    public int config(int freq) throws ProtocolException {
        Helper.check16(freq, "freq");
        String newfreq = doOp(CONFIG, Helper.hex16(freq));
        try {
            // Returns the frequency parsed from the reply, not the freq argument.
            return Helper.xint(newfreq);
        }
        catch (NumberFormatException e) {
            String message =
                String.format("invalid frequency '%s' in response", newfreq);
            throw new ProtocolException(message);
        }
    }

    public int[] read(int addr, int rlen)
            throws ProtocolException, I2CNoAckException {
        Helper.check7(addr, "devAddr");
        Helper.check8(rlen, "rlen");
        // A null write array makes writeRead send a write length of 0.
        return writeRead(addr, null, rlen);
    }

    public int read(int addr) throws ProtocolException, I2CNoAckException {
        Helper.check7(addr, "devAddr");
        return read(addr, 1)[0];
    }

    public void write(int addr, int[] warray)
            throws ProtocolException, I2CNoAckException {
        Helper.check7(addr, "devAddr");
        Helper.check8(warray, "warray");
        writeRead(addr, warray, 0);
    }

    public void write(int addr, int wbyte)
            throws ProtocolException, I2CNoAckException {
        Helper.check7(addr, "devAddr");
        write(addr, new int[] { wbyte });
    }

    public int[] writeRead(int addr, int[] warray, int rlen)
            throws ProtocolException, I2CNoAckException {
        Helper.check7(addr, "devAddr");
        if (warray != null) {
            Helper.check8(warray, "warray");
        }
        Helper.check8(rlen, "rlen");
        StringBuffer args = new StringBuffer();
        args.append(Helper.hex8(addr));
        // A null array is encoded as zero bytes to write, so a pure read needs no dummy write
        // data.
        if (warray == null) {
            args.append(Helper.hex8(0));
        }
        else {
            args.append(Helper.hex8(warray.length));
        }
        args.append(Helper.hex8(rlen));
        if (warray != null) {
            args.append(Helper.hex8(warray));
        }

        String response = doOp(WRITE_READ, args.toString());
        int[] rdata;
        try {
            rdata = Helper.int8(response);
        }
        catch (NumberFormatException e) {
            throw new ProtocolException(String.format(
                    "invalid bytes '%s' in response", response));
        }
        int status = 0;
        try {
            // The first reply byte is a status: 1 and 2 raise I2CNoAckException, and any other
            // value lets the data through.
            status = rdata[0];
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new ProtocolException("missing I2C status byte in response");
        }
        if (status == 1) {
            // The second constructor argument tells the two failures apart: 0 for no ack, 1 for a
            // device that is not present.
            throw new I2CNoAckException("I2C device did not ack", 0);
        }
        if (status == 2) {
            throw new I2CNoAckException("I2C device not present", 1);
        }
        // This drops the status byte: a reply parsed as [0, 0x12, 0x34] returns [0x12, 0x34], and
        // a reply holding only the status returns an empty array.
        int[] rvalues = new int[rdata.length - 1];
        for (int i = 0; i < rdata.length - 1; ++i) {
            rvalues[i] = rdata[i + 1];
        }
        return rvalues;
    }

    public int[] writeRead(int addr, int wbyte, int rlen)
            throws ProtocolException, I2CNoAckException {
        Helper.check7(addr, "devAddr");
        Helper.check8(wbyte, "wbyte");
        Helper.check8(rlen, "rlen");
        return writeRead(addr, new int[] { wbyte }, rlen);
    }
}
