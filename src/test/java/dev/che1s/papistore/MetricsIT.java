/*
 * Checks that the bStats reporter follows config changes across reloads, by watching a thread
 * named bStats-Metrics in the server's thread dump. awaitMetricsThread runs jcmd Thread.print
 * against the server process until that thread's presence matches what is wanted or the attempts
 * run out. The test also requires a clean stop with exit code 0 and no WARN in the output.
 */
package dev.che1s.papistore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Job 12: the bStats reporter follows bstats.enabled across reloads. */
class MetricsIT {

    @Test
    void reloadStopsAndRestartsTheReporter() throws Exception {
        try (StandIn server = StandIn.start(StandIn.folder())) {
            server.await("Plugin has been enabled.");
            // The first start must have written the shared bStats config with a server uuid.
            assertTrue(Files.readString(server.folder.resolve("plugins/bStats/config.yml")).contains("serverUuid: "));
            assertEquals(true, awaitMetricsThread(server, true));
            Path config = server.data.resolve("config.yml");
            // Every "enabled: true" in config.yml becomes false, and the reload must then make the
            // thread disappear.
            Files.writeString(config, Files.readString(config).replace("enabled: true", "enabled: false"));
            server.send("papistore reload");
            server.await("PAPIStore reloaded.");
            assertEquals(false, awaitMetricsThread(server, false));
            Files.writeString(config, Files.readString(config).replace("enabled: false", "enabled: true"));
            server.send("papistore reload");
            server.await("PAPIStore reloaded.");
            assertEquals(true, awaitMetricsThread(server, true));
            // The server must stop with exit code 0 and log no warnings over the whole run.
            assertEquals(0, server.stop());
            assertFalse(server.output().contains("WARN"), server.output());
        }
    }

    /** Polls the server's thread dump until the bStats thread is there or gone, as wanted. */
    private static boolean awaitMetricsThread(StandIn server, boolean wanted) throws Exception {
        String jcmd = Path.of(System.getProperty("java.home"), "bin", "jcmd").toString();
        // Starts as the opposite of wanted so the loop runs at least once.
        boolean present = !wanted;
        // Up to 50 dumps with 100 ms pauses, about five seconds plus dump time.
        for (int i = 0; i < 50 && present != wanted; i++) {
            Process dump = new ProcessBuilder(jcmd, String.valueOf(server.pid()), "Thread.print").redirectErrorStream(true).start();
            // jcmd prints thread names in double quotes, so the quotes keep the match to this
            // exact name.
            present = new String(dump.getInputStream().readAllBytes()).contains("\"bStats-Metrics\"");
            // Output is read fully before waiting, so jcmd can't block on a full pipe.
            dump.waitFor();
            if (present != wanted) {
                Thread.sleep(100);
            }
        }
        return present;
    }
}
