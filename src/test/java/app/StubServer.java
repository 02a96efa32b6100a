/*
 * Starts the Python stub server on port 0 and builds the base URL from the first line the server
 * prints, the port it actually bound. use then points the debug settings at that base, and stop
 * destroys the process, so every construction needs a matching stop.
 */
package app;

import app.cache.DebugSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import net.bravidex.darksky.DarkSkyApp;

// Test helper: runs stubs/server/stub_server.py on a free port and points the app's endpoints at it.
public final class StubServer {
    public final Process process;
    public final String base;

    public StubServer() throws IOException { this(null); }

    /** log: where the server's request log (its stderr) goes; null discards it. */
    public StubServer(File log) throws IOException {
        process = new ProcessBuilder("python3", "stubs/server/stub_server.py", "0")
                .redirectError(log == null ? ProcessBuilder.Redirect.DISCARD : ProcessBuilder.Redirect.to(log)).start();
        // Blocks until the server prints its port; if the process exits first, readLine returns
        // null and base ends in "null".
        base = "http://127.0.0.1:" + new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    }

    /** As the debug screen does: debug mode on, the forecast, map and map-multi endpoints at this server. */
    public DebugSettings use() {
        DebugSettings settings = DarkSkyApp.getDebugSettings();
        settings.debugMode = true;
        settings.setForecastUrl(base);
        settings.setMapUrl(base);
        settings.setMapMultiUrl(base);
        return settings;
    }

    public void stop() { process.destroy(); }
}
