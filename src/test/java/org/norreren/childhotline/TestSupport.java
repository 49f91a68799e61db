/*
 * Every member is static. startStandIn and chooseLanguage set up what QRActivity reaches at start,
 * waitFor runs the main looper while other threads finish, echo and its private helpers serve one
 * raw HTTP exchange per connection, and into collects MxRunnable results into a list.
 */
package org.norreren.childhotline;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.selmevia.general.thematrix.basic.MxRunnable;

import standin.StandInServer;

/**
 * Test helpers: the stand-in server the network jobs talk to, an echo server for the HTTP
 * clients, and waiting for work that other threads post to the main thread.
 */
public class TestSupport {
    /**
     * The path is relative to the working directory of the test run.
     */
    public static final File UPLOADS = new File("target/stub-uploads");
    /**
     * Static per class loader, which is why a second loader can still meet a bound port.
     */
    private static boolean started;

    /**
     * Starts stubs/server on 127.0.0.1:443 with the key pair QRActivity signs with. A test class
     * run in another Robolectric class loader may have started it already.
     */
    public static synchronized void startStandIn() throws Exception {
        if (!started) {
            try {
                StandInServer.start(443, new File("target/stub-tls.p12"), "changeit", "YOUR_PUBLIC_KEY",
                        "YOUR_PRIVATE_KEY", new File("stubs/server/posts.json"), UPLOADS);
            } catch (BindException alreadyRunning) {
            }
            started = true;
        }
    }

    /**
     * Stores a chosen language, as a second start finds it, so a screen opens without the
     * first-run relaunch.
     */
    public static void chooseLanguage(String lan) {
        // commit writes synchronously, so the value is stored before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("lan", lan).commit();
    }

    /**
     * Runs the main looper until the condition holds, for up to ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 rounds of 20 ms is ten seconds. Each round first runs whatever is posted to the main
        // looper.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a condition that never holds fails the test here.
        assertTrue(condition.call());
    }

    /**
     * Plain HTTP on a free loopback port, written on a bare socket so that the header names stay
     * as sent, one thread a connection: answers with the status its path names (/status/404, else
     * 200), sets the cookies sid=abc and token=YQ== and echoes "METHOD query | Cookie |
     * Content-Type | body".
     */
    public static ServerSocket echo() throws IOException {
        // Port 0 takes any free port; the caller reads it with getLocalPort.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    daemon(() -> {
                        // try-with-resources closes the socket after one answer, which matches the
                        // Connection: close header.
                        try (Socket open = socket) {
                            answer(open);
                        } catch (IOException dropped) {
                        }
                    });
                } catch (IOException closed) {
                    return;
                }
            }
        });
        return server;
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    private static void answer(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        // Request line: method, target and version, split on spaces.
        String[] request = line(in).split(" ");
        URI target = URI.create(request[1]);
        Map<String, String> headers = new HashMap<>();
        for (String header = line(in); !header.isEmpty(); header = line(in)) {
            // Header names are lower-cased for lookup and values are trimmed after the first
            // colon, so "Content-Type: text/plain" is stored as content-type -> text/plain.
            headers.put(header.substring(0, header.indexOf(':')).toLowerCase(), header.substring(header.indexOf(':') + 1).trim());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equals(headers.get("transfer-encoding"))) {
            // Each chunk starts with a hex size line, so "1a" means 26 bytes. The loop update
            // reads the CRLF after the chunk, and size 0 ends the loop.
            for (int size; (size = Integer.parseInt(line(in), 16)) > 0; line(in)) {
                body.write(in.readNBytes(size));
            }
            // Reads the empty line that follows the zero-size chunk.
            line(in);
        } else {
            // Without Content-Length, as for a GET, no body is read.
            body.write(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))));
        }
        String path = target.getPath();
        // A missing header or query prints as null, so GET /x?a=1 with no cookie echoes "GET a=1 |
        // null | null | ".
        byte[] reply = (request[0] + " " + target.getRawQuery() + " | " + headers.get("cookie") + " | " + headers.get("content-type")
                + " | " + body.toString("UTF-8")).getBytes(UTF_8);
        OutputStream out = socket.getOutputStream();
        // "/status/" is 8 characters, so /status/404 gives status 404; any other path gives 200.
        out.write(("HTTP/1.1 " + (path.startsWith("/status/") ? path.substring(8) : "200") + " Echo\r\n"
                + "Set-Cookie: sid=abc; Path=/\r\nSet-Cookie: token=YQ==\r\nContent-Length: " + reply.length + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
        out.write(reply);
    }

    private static String line(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Each byte becomes one char and CR is dropped, which suits the ASCII request line and
        // headers; body bytes are read with readNBytes instead.
        for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /**
     * A callback that adds each result it gets to the list (make it a synchronized list when
     * another thread calls back).
     */
    public static MxRunnable into(final List<HashMap<String, Object>> results) {
        // The list is shared with the caller, which reads the results after the callback has run.
        return new MxRunnable() {
            @Override
            public void run(HashMap<String, Object> data) {
                results.add(data);
            }
        };
    }
}
