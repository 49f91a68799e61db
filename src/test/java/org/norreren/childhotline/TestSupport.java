package org.norreren.childhotline;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.selmevia.general.thematrix.basic.MxRunnable;

import standin.StandInServer;

/**
 * Test helpers: the stand-in server the network jobs talk to, an echo server for the HTTP
 * clients, and waiting for work that other threads post to the main thread.
 */
public class TestSupport {
    public static final File UPLOADS = new File("target/stub-uploads");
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
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("lan", lan).commit();
    }

    /**
     * Runs the main looper until the condition holds, for up to ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /**
     * Plain HTTP on a free port: answers with the status its path names (/status/404, else 200),
     * sets the cookie sid=abc and echoes "METHOD query | Cookie | Content-Type | body".
     */
    public static HttpServer echo() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String reply = ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " | "
                    + ex.getRequestHeaders().getFirst("Cookie") + " | " + ex.getRequestHeaders().getFirst("Content-Type")
                    + " | " + new String(ex.getRequestBody().readAllBytes(), UTF_8);
            byte[] out = reply.getBytes(UTF_8);
            ex.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
            ex.sendResponseHeaders(path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        return server;
    }

    /**
     * A callback that adds each result it gets to the list (make it a synchronized list when
     * another thread calls back).
     */
    public static MxRunnable into(final List<HashMap<String, Object>> results) {
        return new MxRunnable() {
            @Override
            public void run(HashMap<String, Object> data) {
                results.add(data);
            }
        };
    }
}
