package com.norbero;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts stubs/server.py once per JVM (the api.base setting marks it started) on a free port of 127.0.0.1 and points the api.base setting
 * at it, so constants.Api builds its URLs on the stand-in server. Also plays the host's part that
 * Robolectric leaves out: an installed package always has a signature.
 */
public final class StubServer {

    private StubServer() {
    }

    public static synchronized String start() {
        String base = System.getProperty("api.base");
        if (base == null) {
            try {
                base = "http://127.0.0.1:" + launch(new File("stubs/server.py").getAbsolutePath()) + "/api/";
                System.setProperty("api.base", base);
            } catch (Exception e) {
                throw new IllegalStateException("stub server did not start", e);
            }
        }
        return base;
    }

    /** Starts the server script on a free port of 127.0.0.1 and answers that port; it stops with the JVM. */
    static int launch(String script) throws IOException {
        Process p = new ProcessBuilder("python3", script, "0").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line = out.readLine();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        new Thread(() -> {
            try {
                while (out.readLine() != null) {
                }
            } catch (Exception ignored) {
            }
        }).start();
        return Integer.parseInt(line.replaceAll("\\D", ""));
    }

    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor();

    /**
     * The host's part: a signed installed package and a device id, as a real device has. And the
     * app's requests one at a time: loopj 1.4.9 shares one HttpContext between parallel requests
     * (its issue #918), so Home's five requests at once, each answering the server's Basic auth
     * challenge, fail now and then (401, "Connection has been shut down").
     */
    public static void host() {
        App.client.setThreadPool(SERIAL);
        direct();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(pkg);
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
    }

    private static HttpServer gateway;

    /**
     * From now on in this test, the app's requests go through a gateway whose server is down: it
     * answers each with 502 and an HTML page.
     */
    static synchronized void failingGateway() throws IOException {
        if (gateway == null) {
            gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            gateway.createContext("/", x -> {
                byte[] page = "<html><body><h1>502 Bad Gateway</h1></body></html>".getBytes();
                x.getResponseHeaders().set("Content-Type", "text/html");
                x.sendResponseHeaders(502, page.length);
                x.getResponseBody().write(page);
                x.close();
            });
            gateway.start();
        }
        App.client.setProxy("127.0.0.1", gateway.getAddress().getPort());
    }

    /** The app's requests go straight to the server again. */
    static void direct() {
        App.client.getHttpClient().getParams().removeParameter("http.route.default-proxy");
    }

    /**
     * Lets the main looper run until the condition holds or ten seconds pass: the app's HTTP
     * client answers on the main looper, from its own threads.
     */
    public static boolean idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
