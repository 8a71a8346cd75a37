/*
 * Stand-in for the ZIO board, a device that these machines lack; not part of the library.
 *
 * Run as `java stubs/ZioBoard.java PATH`. It starts socat to link two pseudo-terminals,
 * PATH for the library and PATH.board for itself, and answers the library's requests until
 * it is stopped (see ../shared/board-protocol.md). It is wired like a loopback test jig:
 * - discovery: one module each of I2C, SPI, GPIO, ADC, PWM and DAC;
 * - GPIO: 4 bidir pins (0-3), 4 inputs (4-7), 4 outputs (8-11); output 8+i drives input 4+i;
 * - DAC: Vref 3300 mV, 4 outputs kept and read back; ADC / sensor input i reads DAC output i;
 * - sensor triggers (FFFF at start): a DAC write that moves input i by at least its trigger
 *   sends an input-change trap right after the write's response;
 * - I2C: config caps the frequency at 400; an EEPROM-like device at 50 (hex) of 256 bytes,
 *   whose address pointer is set by a write's first byte; writes of more than 1 + 8 bytes
 *   are not acked; any other address is not present.
 */
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ZioBoard {

    private static final int PINS = 4;
    private static final String ANALOG_DISCOVER = String.format("%04X%02X", 3300, PINS);
    private static final String[] MOTHERBOARD = { "113141516171", "1", "0102", "ZIO-STAND-IN-0001" };

    private final DataInputStream in;
    private final OutputStream out;
    private final List<String> traps = new ArrayList<>();
    private int gpioLatch;
    private final int[] dac = new int[PINS];
    private final int[] trigger = { 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF };
    private final int[] eeprom = new int[256];
    private int pointer;

    /* A request that the board refuses, with the response status and text. */
    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String text) {
            super(text);
            this.status = status;
        }
    }

    ZioBoard(File port) throws IOException {
        in = new DataInputStream(new FileInputStream(port));
        out = new FileOutputStream(port);
    }

    public static void main(String[] args) throws Exception {
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + args[0],
                "pty,raw,echo=0,link=" + args[0] + ".board").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        File port = new File(args[0] + ".board");
        while (!port.exists()) {
            if (!socat.isAlive()) {
                throw new IOException("socat ended");
            }
            Thread.sleep(50);
        }
        try {
            new ZioBoard(port).serve();
        } catch (IOException e) {
            if (!socat.waitFor(1, TimeUnit.SECONDS)) {
                throw e;
            }
        }
    }

    void serve() throws IOException {
        while (true) {
            if (in.readUnsignedByte() != ':') {
                continue;
            }
            byte[] head = new byte[4];
            in.readFully(head);
            int len;
            try {
                len = Integer.parseInt(new String(head, StandardCharsets.US_ASCII), 16);
            } catch (NumberFormatException e) {
                len = 0;
            }
            if (len < 9) {
                send("11protocol error");
                continue;
            }
            byte[] body = new byte[len - 5];
            in.readFully(body);
            handle(new String(body, StandardCharsets.US_ASCII));
        }
    }

    private void handle(String body) throws IOException {
        String response;
        try {
            if (body.charAt(0) != '0') {
                throw new Refusal(1, "protocol error");
            }
            int[] head = fields(body.substring(1, 4), 1, 1, 1);
            response = "10" + answer(head[0], head[1], head[2], body.substring(4));
        } catch (Refusal r) {
            response = "1" + r.status + r.getMessage();
        }
        send(response);
        for (String trap : traps) {
            send(trap);
        }
        traps.clear();
    }

    private void send(String body) throws IOException {
        out.write(String.format(":%04X%s", body.length() + 5, body)
                .getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private String answer(int mod, int index, int op, String data) throws Refusal {
        if (index != 0) {
            throw new Refusal(2, "invalid module");
        }
        switch (mod) {
        case 0xF:
            if (op >= MOTHERBOARD.length) {
                throw new Refusal(3, "invalid op");
            }
            fields(data);
            return MOTHERBOARD[op];
        case 1:
            return i2c(op, data);
        case 4:
            return gpio(op, data);
        case 5:
            return sensor(op, data);
        case 7:
            return dac(op, data);
        case 3:
        case 6:
            throw new Refusal(3, "invalid op");
        default:
            throw new Refusal(2, "invalid module");
        }
    }

    private String gpio(int op, String data) throws Refusal {
        switch (op) {
        case 1:
            int[] args = fields(data, 8, 8);
            int mask = args[1] & 0xF0F;
            gpioLatch = (gpioLatch & ~mask) | (args[0] & mask);
            return "";
        case 2:
            fields(data);
            return String.format("%08X", gpioLatch | (gpioLatch >> 4 & 0xF0));
        case 3:
            fields(data);
            return "040404";
        default:
            throw new Refusal(3, "invalid op");
        }
    }

    private String dac(int op, String data) throws Refusal {
        switch (op) {
        case 0:
            fields(data);
            return ANALOG_DISCOVER;
        case 1:
            int[] args = fields(data, 2, 4);
            int pin = pin(args[0]);
            if (Math.abs(args[1] - dac[pin]) >= trigger[pin]) {
                traps.add(String.format("2500%02X%04X%08X", pin, args[1], timestamp()));
            }
            dac[pin] = args[1];
            return "";
        case 2:
            return String.format("%04X", dac[pin(fields(data, 2)[0])]);
        default:
            throw new Refusal(3, "invalid op");
        }
    }

    private String sensor(int op, String data) throws Refusal {
        switch (op) {
        case 0:
            fields(data);
            return ANALOG_DISCOVER;
        case 1:
            fields(data);
            StringBuilder values = new StringBuilder();
            for (int value : dac) {
                values.append(String.format("%04X", value));
            }
            return values.append(String.format("%08X", timestamp())).toString();
        case 2:
            int[] args = fields(data, 2, 4);
            trigger[pin(args[0])] = args[1];
            return "";
        default:
            throw new Refusal(3, "invalid op");
        }
    }

    private String i2c(int op, String data) throws Refusal {
        switch (op) {
        case 0:
            int freq = fields(data, 4)[0];
            if (freq == 0) {
                throw new Refusal(4, "invalid frequency");
            }
            return String.format("%04X", Math.min(freq, 400));
        case 1:
            int[] head = fields(data.substring(0, Math.min(6, data.length())), 2, 2, 2);
            int[] widths = new int[head[1]];
            Arrays.fill(widths, 2);
            int[] bytes = fields(data.substring(6), widths);
            if (head[0] != 0x50) {
                return "02";
            }
            if (bytes.length > 9) {
                return "01";
            }
            if (bytes.length > 0) {
                pointer = bytes[0];
            }
            for (int i = 1; i < bytes.length; ++i) {
                eeprom[pointer] = bytes[i];
                pointer = (pointer + 1) & 0xFF;
            }
            StringBuilder read = new StringBuilder("00");
            for (int i = 0; i < head[2]; ++i) {
                read.append(String.format("%02X", eeprom[pointer]));
                pointer = (pointer + 1) & 0xFF;
            }
            return read.toString();
        default:
            throw new Refusal(3, "invalid op");
        }
    }

    private static int pin(int pin) throws Refusal {
        if (pin >= PINS) {
            throw new Refusal(4, "invalid pin");
        }
        return pin;
    }

    private static long timestamp() {
        return System.nanoTime() / 10 & 0xFFFFFFFFL;
    }

    /* Splits data into hex numbers of the given widths; status 4 unless it is exactly that. */
    private static int[] fields(String data, int... widths) throws Refusal {
        if (data.length() != Arrays.stream(widths).sum() || !data.matches("[0-9A-F]*")) {
            throw new Refusal(4, "invalid argument");
        }
        int[] values = new int[widths.length];
        for (int i = 0, pos = 0; i < widths.length; pos += widths[i++]) {
            values[i] = (int) Long.parseLong(data.substring(pos, pos + widths[i]), 16);
        }
        return values;
    }
}
