package kz.obrilia.app;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in backend (stubs/server) on the ports that the obrilia.host and
 * obrilia.chat.host settings name, with the state of its seed file.
 */
public final class Backend {
    private static Process process;
    private static boolean hooked;

    public static synchronized void start() throws Exception {
        if (process != null && process.isAlive()) return;
        ProcessBuilder pb = new ProcessBuilder("node", "server.js").directory(new File("stubs/server"));
        pb.environment().put("PORT", String.valueOf(URI.create(System.getProperty("obrilia.host")).getPort()));
        pb.environment().put("CHAT_PORT", String.valueOf(URI.create(System.getProperty("obrilia.chat.host")).getPort()));
        pb.redirectErrorStream(true);
        process = pb.start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("ready")) { }
        if (line == null) throw new IllegalStateException("backend did not start");
        Thread drain = new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception ignored) { } });
        drain.setDaemon(true);
        drain.start();
        if (!hooked) Runtime.getRuntime().addShutdownHook(new Thread(Backend::stop));
        hooked = true;
    }

    public static synchronized void stop() {
        if (process == null) return;
        process.destroy();
        try {
            process.waitFor(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        process = null;
    }

    /** A fresh backend: the seed data again. */
    public static void restart() throws Exception {
        stop();
        start();
    }

    /** A request to the backend as another device sends it: a form body if given. Returns the answer's bytes. */
    public static byte[] call(String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("obrilia.host") + path).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** The same under an account's token, if one is given; returns the body as text. */
    public static String api(String method, String path, String token, String form) throws Exception {
        String query = token == null ? "" : (path.contains("?") ? "&" : "?") + "access-token=" + token;
        return new String(call(method, path + query, form), "UTF-8");
    }

    /** An account's token, as its login answers. */
    public static String token(String email, String password) throws Exception {
        return new JSONObject(api("POST", "/login", null, "email=" + email + "&password=" + password)).getString("auth_key");
    }
}
