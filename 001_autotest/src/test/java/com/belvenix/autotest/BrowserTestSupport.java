/*
 * Serves files from the checkout's root over a JDK HttpServer on a free localhost port. It
 * installs a launcher built from the project's autotest.properties as the run configuration.
 * settings() turns the path settings into absolute paths under the root and points httpBaseURL at
 * the server. launch runs TestRunnerLauncher.main on a temporary settings file and returns what it
 * printed.
 */
package com.belvenix.autotest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Serves the checkout's root over HTTP, as the application server does, and gives the settings
 * of a run on the sample pages in headless-or-Xvfb Chromium.
 */
abstract class BrowserTestSupport {

    /**
     * The root is the parent of the working directory, normalized so that the startsWith check
     * below compares clean paths.
     */
    static final Path ROOT = Paths.get("..").toAbsolutePath().normalize();
    static final String BROWSER = "*googlechrome " + ROOT.resolve("stubs/chromium-wrapper.sh");
    static HttpServer server;

    @BeforeAll
    static void serve() throws Exception {
        // Port 0 lets the system pick a free port, and baseURL reads back the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            Path file = ROOT.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            // After normalization, a request path climbing out with ".." no longer starts with
            // ROOT, so it gets a 404 like a missing file.
            boolean found = file.startsWith(ROOT) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".js") ? "text/javascript" : "text/html");
            // A length of -1 sends a 404 with no body. A 200 declares the exact byte count.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // This runs after start, because settings() calls baseURL, which needs the bound port.
        ConfiguredBase.config = new TestRunnerLauncher(settings());
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    static void assertPng(String file) throws Exception {
        byte[] image = Files.readAllBytes(Paths.get(file));
        // Bytes 1 to 3 of a PNG file's signature spell "PNG".
        assertEquals("PNG", new String(image, 1, 3, "US-ASCII"), file);
    }

    static String baseURL() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    static Properties settings() throws Exception {
        Properties settings = new Properties();
        settings.load(Files.newInputStream(ROOT.resolve("001_autotest/src/main/resources/autotest.properties")));
        for (String path : new String[] {"fileRoot", "testRoot", "userExtensionsFile", "seleniumTemplateFile"}) {
            settings.setProperty(path, ROOT.resolve(settings.getProperty(path)).toString());
        }
        settings.setProperty("browser", BROWSER);
        settings.setProperty("httpBaseURL", baseURL());
        // .test pages that never show results give up after 3 seconds instead of the configured
        // value.
        settings.setProperty("testRunnerTimeout", "3");
        return settings;
    }

    /** Runs the launcher on the sample pages with these settings changed, and returns what it printed. */
    static String launch(String... changes) throws Exception {
        Properties settings = settings();
        // The changes come as name, value pairs. An odd count throws an
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < changes.length; i += 2) settings.setProperty(changes[i], changes[i + 1]);
        File file = File.createTempFile("autotest", ".properties");
        settings.store(Files.newOutputStream(file.toPath()), null);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured with autoflush. The finally block restores System.out and deletes the
        // temporary file even when main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            TestRunnerLauncher.main(new String[] {file.getPath()});
        } finally {
            System.setOut(out);
            file.delete();
        }
        // Echoes the captured output so it still shows in the test log.
        System.out.print(printed);
        return printed.toString();
    }
}
