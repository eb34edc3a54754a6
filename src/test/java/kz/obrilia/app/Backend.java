package kz.obrilia.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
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
}
