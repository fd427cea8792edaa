/*
 * Starts the sign-up stub as a separate java process, reads its merged output until it announces
 * its port, then hands the rest of that output to a daemon thread. That thread sorts lines
 * starting "captcha " and "sms " into two blocking queues and echoes every other line. captcha()
 * and sms() take from those queues in the order the lines were printed, waiting up to ten seconds
 * each. after() destroys the process.
 */
package com.zalrelix.eim.account;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;

/**
 * The sign-up stand-in stubs/signup-server, run as its own process on a free port for a test class
 * (a class rule); hands out the captcha words and SMS codes it prints, in the order it made them.
 */
public final class SignupStandIn extends ExternalResource {

    private final BlockingQueue<String> captchas = new LinkedBlockingQueue<String>();
    private final BlockingQueue<String> codes = new LinkedBlockingQueue<String>();
    private Process process;
    private int port;

    @Override
    protected void before() throws IOException {
        // Stderr is merged into stdout so one reader sees every line and the child cannot stall on
        // an unread error pipe.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/signup-server/SignupServer.java", "0")
                .redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // Lines printed before the port line are echoed to the test output.
        while ((line = out.readLine()) != null && !line.startsWith("port ")) {
            System.out.println(line);
        }
        // A null line means the output ended before any port was announced.
        if (null == line) {
            throw new IOException("sign-up stand-in did not start");
        }
        // For example "port 41234" gives substring(5) = "41234", so port is 41234.
        port = Integer.parseInt(line.substring(5));
        final Thread reader = new Thread(new Runnable() {
            public void run() {
                try {
                    String next;
                    while ((next = out.readLine()) != null) {
                        if (next.startsWith("captcha ")) {
                            // "captcha " is eight characters, so the line "captcha abc" queues
                            // "abc"; "sms " is four, so "sms 123" queues "123".
                            captchas.add(next.substring(8));
                        } else if (next.startsWith("sms ")) {
                            codes.add(next.substring(4));
                        } else {
                            System.out.println(next);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // A daemon thread does not keep the JVM alive while readLine is still blocked.
        reader.setDaemon(true);
        reader.start();
    }

    public String url(final String path) {
        return "http://127.0.0.1:" + port + path;
    }

    /**
     * The word of the next captcha image drawn.
     */
    public String captcha() throws InterruptedException {
        return next(captchas);
    }

    /**
     * The next SMS code sent.
     */
    public String sms() throws InterruptedException {
        return next(codes);
    }

    private static String next(final BlockingQueue<String> queue) throws InterruptedException {
        // Each printed word is handed out once; if none arrives within ten seconds the test fails
        // with IllegalStateException.
        final String word = queue.poll(10, TimeUnit.SECONDS);
        if (null == word) {
            throw new IllegalStateException("nothing printed");
        }
        return word;
    }

    @Override
    protected void after() {
        process.destroy();
    }
}
