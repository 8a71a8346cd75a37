/*
 * Starts the board process and its port link at most once per JVM, so every test class shares
 * them. Each subclass gets a fresh Agent on that port through connect and disconnect.
 */
package com.calrarex.zio;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Test fixture: starts the stand-in board (stubs/ZioBoard.java) once for the
 * test run, stops it when the JVM ends, and opens an Agent on it for each test
 * class.
 */
public abstract class BoardTest {

    private static String port;
    protected static Agent agent;

    @BeforeClass
    public static void connect() throws Exception {
        agent = new Agent(startBoard());
    }

    @AfterClass
    public static void disconnect() {
        agent.close();
    }

    /**
     * Synchronized together with the null check on port, so concurrent callers launch the board
     * only once and later calls return the cached path.
     */
    static synchronized String startBoard() throws Exception {
        if (port == null) {
            // A new temp directory keeps the link name ttyZIO from meeting a path left over from
            // an earlier run.
            Path path = Files.createTempDirectory("zio").resolve("ttyZIO");
            // Uses the running JVM's own launcher to run the board's single source file.
            String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
            Process board = new ProcessBuilder(java, "stubs/ZioBoard.java", path.toString())
                    .inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(board::destroy));
            // Polls every 100 ms, for up to 30 s, for the link to appear, and fails early if the
            // board process has already exited.
            long deadline = System.currentTimeMillis() + 30000;
            while (!Files.exists(path)) {
                if (!board.isAlive() || System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("the stand-in board did not start");
                }
                Thread.sleep(100);
            }
            // Puts the link path in RXTX's serial port list, so the library can open it by name.
            System.setProperty("gnu.io.rxtx.SerialPorts", path.toString());
            port = path.toString();
        }
        return port;
    }
}
