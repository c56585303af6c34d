/*
 * Runs the test server as a separate Java process for the whole test run. The server is launched
 * from source with the proxy port as its argument, probed until it accepts a connection, and
 * killed when the run ends.
 */
package com.beltanex;

import java.io.File;
import java.net.Socket;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Starts the stand-in server (stubs/BeltanexServer.java) once for the test run on the port that
 * surefire's http.proxyPort names, waits for it, and stops it at the end. Its output, the kept
 * feedback included, goes to target/stub-server.log.
 */
public class StubServerListener extends RunListener {

    /**
     * PersonalScreensTest reads this same file to find the feedback it sent.
     */
    static final File LOG = new File("target/stub-server.log");
    private Process server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        String port = System.getProperty("http.proxyPort");
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dfile.encoding=UTF-8", "stubs/BeltanexServer.java", port)
                .redirectErrorStream(true).redirectOutput(LOG).start();
        // Up to 300 tries 100 ms apart, about 30 seconds; the first connection that succeeds is
        // closed at once and ends the wait.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(port))) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stand-in server did not start, see " + LOG);
    }

    @Override
    public void testRunFinished(Result result) {
        server.destroy();
    }
}
