/*
 * Runs the system ping against one host, collects its merged output and exit status into a
 * PingResult, and turns a failure to start or an interruption into exit code -1 with a short
 * message. Everything happens synchronously inside ping, and no state is kept between calls.
 */
package com.valvatix.valvatix.dicom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reachability check of a DICOM server with the system ping command.
 */
public class Pinger {

    public static class PingResult {
        /** ping's exit code: 0 reachable, 1 no reply, 2 other error (e.g. unknown host); -1 ping did not run */
        public int exitCode;
        /** What ping wrote to stdout and stderr; the summary follows its last "---" line */
        public String output;
        public String host;
    }

    /** Runs "ping -c 4 -W 1 host" and waits for it (about 4 seconds); blocks the calling thread. */
    public static PingResult ping(String host) {
        PingResult result = new PingResult();
        result.host = host;
        Process process = null;
        try {
            // Merging stderr into stdout lets one loop drain both streams, so ping cannot stall on
            // an unread error pipe.
            process = new ProcessBuilder("ping", "-c", "4", "-W", "1", host)
                    .redirectErrorStream(true)
                    .start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                byte[] buf = new byte[1024];
                int n;
                // The output is read to end of stream before waitFor, because waiting first could
                // block if ping filled the pipe buffer; read gives -1 at the end.
                while ((n = in.read(buf)) > 0)
                    output.write(buf, 0, n);
            }
            result.exitCode = process.waitFor();
            result.output = new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            result.exitCode = -1;
            // String.valueOf keeps output non-null when the exception carries no message.
            result.output = String.valueOf(e.getMessage());
        } catch (InterruptedException e) {
            // Only waitFor throws InterruptedException, so process is already started here;
            // restoring the interrupt flag lets the caller see the interruption.
            process.destroy();
            Thread.currentThread().interrupt();
            result.exitCode = -1;
            result.output = "interrupted";
        }
        return result;
    }
}
