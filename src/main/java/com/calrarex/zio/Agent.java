/*
 * Opens a serial port at 9600 baud with 8 data bits, 1 stop bit and no parity, and exchanges ASCII
 * packets with a device; each packet is ':' followed by a four-digit hex total length and a body
 * whose first character is the packet type. doOp sends a request and then reads packets until a
 * response arrives, passing any trap packets read in the meantime to the registered TrapListeners.
 * waitForEvents reads packets in a loop until quitEvents is called. Both paths go through
 * waitForOneEvent and handlePacket, which leave the latest response in a shared field that
 * getResponse takes and clears. doOp and each waitForEvents iteration hold the Agent's monitor
 * while reading, so they take turns on the port.
 */
package com.calrarex.zio;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.swing.event.EventListenerList;

public class Agent {

    
    /**
     * Packet type codes, carried as the first character of the packet body after the header.
     */
    private static final int PKT_TYPE_REQUEST = 0;
    private static final int PKT_TYPE_RESPONSE = 1;
    private static final int PKT_TYPE_TRAP = 2;
    /**
     * Header length is the ':' marker plus four hex digits of total packet length, and the length
     * field counts these five characters too.
     */
    private static final int PKT_HEAD_SIZE = 5;
    
    /**
     * Status codes in the second body character of a response; only RESP_OK yields data, and the
     * other four make getResponse throw.
     */
    private static final int RESP_OK = 0;
    private static final int RESP_PROTO_ERR = 1;
    private static final int RESP_INVALID_MOD = 2;
    private static final int RESP_INVALID_OP = 3;
    private static final int RESP_INVALID_ARG = 4;
    
    private static final int POLL_COUNT = 8;
    
    private SerialPort serial;
    private OutputStream sout;
    private InputStream sin;
    private boolean debug = false;
    /**
     * Body of the last response packet read, held until getResponse consumes it; null means none
     * is pending.
     */
    private String response;
    /**
     * Set by quitEvents to end the waitForEvents loop, and read only under the monitor.
     */
    private boolean quitEvents;
    private EventListenerList trapListeners = new EventListenerList();

    public Agent(String port) throws ProtocolException {
        CommPortIdentifier portId = findPort(port);
        try {
            /* we ask to open for 2000ms, if not throw PortInUseException */
            serial = (SerialPort) portId.open("ZioAgent", 2000);
        } catch (PortInUseException e) {
            throw new ProtocolException(
                    String.format("port '%s' is in use", port));
        }
        try {
            serial.setSerialPortParams(9600, SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            // Reads give up after one second, so readPacket can return null instead of blocking
            // forever.
            serial.enableReceiveTimeout(1000);
            serial.enableReceiveThreshold(1000);
        } catch (UnsupportedCommOperationException e) {
            throw new ProtocolException("setting serial parameters failed");
        }
        try {
			sout = serial.getOutputStream();
			sin = serial.getInputStream();
		} catch (IOException e) {
			Helper.throwProtocol("getting IO stream failed: %s", e);
		}
        response = null;
        
        /*
         * Drain any pending bytes from the input stream so that
         * readPacket only has to look for the packet start marker.
         */
        while (true) {
            try {
                // The drain ends only when read returns -1; an IOException does not end it and the
                // loop keeps reading.
                if (sin.read() == -1) {
                    break;
                }
            } catch (IOException e) {
                continue;
            }
        }
    }

    private CommPortIdentifier findCommPortIdentifier(String port) {
        try {
            return CommPortIdentifier.getPortIdentifier(port);
        } catch (NoSuchPortException e) {
            return null;
        }
    }
    
    /**
     * Looks the port name up once and, if that fails on Linux, once more with os.name set to
     * Linux-all-ports, restoring Linux afterwards; throws when both lookups miss.
     */
    private CommPortIdentifier findPort(String port) throws ProtocolException {
        CommPortIdentifier portId = findCommPortIdentifier(port);
        if (portId == null
                && "Linux".equals(System.getProperty("os.name"))) {
            /* retry the lookup with all ports enumerated */
            System.setProperty("os.name", "Linux-all-ports");
            portId = findCommPortIdentifier(port);
            System.setProperty("os.name", "Linux");
        }
        if (portId == null) {
            throw new ProtocolException(
                    String.format("serial device '%s' not found", port));
        }
        return portId;
    }

    synchronized void addTrapListener(TrapListener listener) {
        trapListeners.add(TrapListener.class, listener);
    }

    public synchronized void setDebug(boolean state) {
        debug = state;
    }
    
    /**
     * Any exception from re-applying the current receive timeout is taken to mean the device is
     * gone; setSerialTimeout swallows UnsupportedCommOperationException, so only other exceptions
     * get here.
     */
    private void checkDisconnect() throws ProtocolException {
        try {
            // Check if device exists in serial port.
            setSerialTimeout(serial.getReceiveTimeout());
        } catch (Exception e) {
            throw new DisconnectException("InterfaceKit disconnected");
        }
    }
    
    /**
     * Skips bytes up to ':' and returns the body after the header, or null if read gives -1 before
     * a marker. Example: ":000710" has size "0009"-style field "0007", so len is 7 and the 2 body
     * bytes "10" follow, giving type 1 and status 0.
     */
    private String readPacket() throws IOException, ProtocolException {
        int b;
        while (true) {
            b = sin.read();
            if (b == ':') {
                break;
            }
            if (b == -1) {
                return null;
            }
        }
        
        byte[] size = new byte[4];
        int count = sin.read(size, 0, 4);
        if (debug) {
            System.out.println(new String(size));
        }
        // The timeout is forced to one second for the body, and the earlier value is restored in
        // finally even when the header is rejected.
        int oldTimeout = serial.getReceiveTimeout();
        setSerialTimeout(1000);
        try {
            if (count != 4) {
                throw new ProtocolException("insufficient bytes for packet size");
            }
            int len;
            try {
                len = Helper.xint(new String(size));
            } catch (NumberFormatException e) {
                throw new ProtocolException("invalid packet size in header");
            }
            // len counts the five header characters, so the body is len minus five bytes, and a
            // single read must return all of them.
            byte[] buf = new byte[len - PKT_HEAD_SIZE];
            count = sin.read(buf, 0, len - PKT_HEAD_SIZE);
            if (count != len - PKT_HEAD_SIZE) {
                throw new ProtocolException(
                        "received corrupted packet, len does not match");
            }
            return new String(buf);
        }
        finally {
            setSerialTimeout(oldTimeout);
        }
    }
    
    /**
     * A null packet means nothing came back, so the port is probed for disconnection and the call
     * returns without handling anything.
     */
    private void waitForOneEvent() throws ProtocolException {
        String response = null;
        try {
            response = readPacket();
        } catch (IOException e) {
            Helper.throwProtocol("error reading packet: %s", e);
        }
        if (response == null) {
            checkDisconnect();
            return;
        }
        handlePacket(response);
    }
    
    /**
     * Runs until quitEvents is seen. The monitor is taken for each iteration, so quitEvents and
     * doOp from other threads can only get in between two packet waits.
     */
    public void waitForEvents() throws ProtocolException {
        synchronized (this) {
            // Cleared at the start so that an earlier quitEvents call does not end this loop at
            // once.
            quitEvents = false;
        }
        while (true) {
            synchronized (this) {
                if (quitEvents) {
                    return;
                }
                waitForOneEvent();
            }
        }
    }

    public synchronized void quitEvents() {
        quitEvents = true;
    }
    
    /**
     * If setting the timeout fails, the failure is ignored and the previous timeout stays in
     * place.
     */
    private void setSerialTimeout(int msec) {
        try {
            serial.enableReceiveTimeout(msec);
        } catch (UnsupportedCommOperationException e) {
            /* default timeout */
        }
    }
    
    /**
     * Builds ':' plus a 4-digit hex total length, then type, mod, id and op as one hex digit each,
     * then data. The 9 counts ':', the four length digits and those four digits. Example: mod 2,
     * id 0, op 3 and data "" give ":00090203". Each of mod, id and op fits one character only when
     * it is below 16.
     */
    void sendRequest(int mod, int id, int op, String data)
            throws ProtocolException {
        StringBuffer packet = new StringBuffer();
        packet.append(':');
        packet.append(Helper.hex16(9 + data.length()));
        packet.append(Helper.hex4(PKT_TYPE_REQUEST));
        packet.append(Helper.hex4(mod));
        packet.append(Helper.hex4(id));
        packet.append(Helper.hex4(op));
        packet.append(data);
        
        if (debug) {
            System.out.println("Sent: " + packet);
        }
        
        try {
			sout.write(packet.toString().getBytes("US-ASCII"));
		} catch (UnsupportedEncodingException e) {
			/* US-ASCII is always supported */
			assert false : "unsupported encoding";
		} catch (IOException e) {
			Helper.throwProtocol("error writing packet: %s", e);
		}
    }

    private int parseType(String packet) throws ProtocolException {
        try {
            return Helper.xint(packet.substring(0, 1));
        } catch (IndexOutOfBoundsException e) {
            throw new ProtocolException("missing packet type field");
        } catch (NumberFormatException e) {
            throw new ProtocolException("invalid packet type field");
        }
    }
    
    /**
     * Response body layout: character 0 is the type, character 1 the status, and the rest is data.
     */
    private int parseStatus(String packet) throws ProtocolException {
        try {
            return Helper.xint(packet.substring(1, 2));
        } catch (IndexOutOfBoundsException e) {
            throw new ProtocolException("missing status field in response");
        } catch (NumberFormatException e) {
            throw new ProtocolException("invalid status field in response");
        }
    }
    
    /**
     * Returns the empty string when the body is exactly two characters long.
     */
    private String parseData(String packet) throws ProtocolException {
        try {
            return packet.substring(2, packet.length());
        } catch (IndexOutOfBoundsException e) {
            throw new ProtocolException("missing data field in response");
        }
    }

    /**
     * Reads packets until handlePacket stores a response, and throws if a second passes without
     * one; the deadline restarts for each response awaited. Traps read while waiting are
     * dispatched on the way. An OK status returns the data, and an error status throws with the
     * data as the message. Any other status falls out of the switch, and the loop waits for the
     * next response.
     */
    String getResponse() throws ProtocolException {
        String response;
        while (true) {
            long deadline = new Date().getTime() + 1000;
            while (this.response == null) {
                waitForOneEvent();
                if (new Date().getTime() > deadline) {
                    throw new ProtocolException(
                            "no response from device, timeout expired");
                }
            }
            response = this.response;
            // Cleared so that a later call never returns the same response twice.
            this.response = null;
            if (debug) {
                System.out.println("Rcvd: " + response);
            }
            int status = parseStatus(response);
            String data = parseData(response);
            switch (status) {
            case RESP_OK:
                return data;
            case RESP_PROTO_ERR:
            case RESP_INVALID_MOD:
            case RESP_INVALID_OP:
            case RESP_INVALID_ARG:
                String message = String.format("error response: %s", data);
                throw new ProtocolException(message);
            }
        }
    }

    public synchronized void close() {
        serial.close();
    }

    /**
     * Only responses and traps are accepted; request packets (type 0) and unknown types throw.
     */
    private void handlePacket(String response) throws ProtocolException {
        int type = parseType(response);
        switch (type) {
        
        case PKT_TYPE_RESPONSE:
            this.response = response;
            break;

        case PKT_TYPE_TRAP:
            handleTrap(response);
            break;

        default:
            String message = String.format(
                    "unknown packet type '%d' received", type);
            throw new ProtocolException(message);
        }

    }
    
    /**
     * Trap body layout: character 0 is the type, 1 the module id and 2 the module index, and the
     * rest goes to each listener whose match accepts that id and index. Example: "23041" gives
     * module 3, index 0 and payload "41".
     */
    private void handleTrap(String packet) throws ProtocolException {
        int mod = parseTrapField(packet, 1, "module id");
        int index = parseTrapField(packet, 2, "module index");
        TrapListener[] listeners = trapListeners.getListeners(TrapListener.class);
        for (int i = 0; i < listeners.length; ++i) {
            if (listeners[i].match(mod, index)) {
                listeners[i].handleTrap(packet.substring(3));
            }
        }
    }

    /**
     * Parses the single hex character at pos.
     */
    private int parseTrapField(String packet, int pos, String field)
            throws ProtocolException {
        try {
            return Helper.xint(packet.substring(pos, pos + 1));
        } catch (IndexOutOfBoundsException e) {
            throw new ProtocolException(
                    String.format("missing %s field in trap", field));
        } catch (NumberFormatException e) {
            throw new ProtocolException(
                    String.format("invalid %s field in trap", field));
        }
    }
    
    /**
     * Checks the port first, so a vanished device is reported before anything is written; the
     * monitor keeps one call's request and response together against other doOp calls and event
     * waits.
     */
    synchronized String doOp(int mod, int id, int op, String data)
        throws ProtocolException {
            checkDisconnect();
            sendRequest(mod, id, op, data);
        return getResponse();
    }
}
