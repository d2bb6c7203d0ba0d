package br.com.obralix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {
    @TempDir
    Path folder;

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    private static Process launcher(String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "br.com.obralix.DesktopLauncher"));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    private static List<String> events(Path dataFolder) throws IOException {
        return Files.readAllLines(dataFolder.resolve("launcher.log")).stream().map(line -> line.split(" ")[1]).toList();
    }

    private DesktopLauncher.Options options(int port, String... extra) {
        List<String> args = new ArrayList<>(List.of("--no-browser", "--port", Integer.toString(port)));
        args.addAll(List.of(extra));
        return DesktopLauncher.Options.parse(args.toArray(String[]::new), Path.of("").toAbsolutePath(),
                Map.of("XDG_DATA_HOME", folder.toString()), "Linux", folder);
    }

    @Test
    void startAnswersThenASecondStartReusesItAndStopLogsStopped() throws Exception {
        int port = freePort();
        String data = folder.resolve("data/queue.json").toString();
        Process process = launcher("--no-browser", "--port", Integer.toString(port), "--data", data);
        try {
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
            while (!DesktopLauncher.healthy(port) && System.nanoTime() < deadline) Thread.sleep(100);
            assertEquals(200, TestHttp.send(port, "GET", "/", null).statusCode());
            try (DesktopLauncher.Session second = DesktopLauncher.launch(options(port, "--data", data))) {
                assertTrue(second.reused());
            }
            process.destroy();
            assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        } finally {
            process.destroyForcibly();
        }
        assertEquals(List.of("STARTED", "REUSED", "STOPPED"), events(folder.resolve("data")));
        assertFalse(DesktopLauncher.healthy(port));
    }

    @Test
    void badOptionsOrAPortHeldByAnotherProgramEndWithAMessage() throws Exception {
        Process badPort = launcher("--no-browser", "--port", "80");
        assertEquals(1, badPort.waitFor());
        assertTrue(new String(badPort.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).contains("opções do atalho são inválidas"));

        try (ServerSocket other = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Process held = launcher("--no-browser", "--port", Integer.toString(other.getLocalPort()),
                    "--data", folder.resolve("data/queue.json").toString());
            assertEquals(1, held.waitFor());
            assertTrue(new String(held.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).contains("porta local já está sendo usada"));
            assertEquals(List.of("START_FAILED"), events(folder.resolve("data")));
            assertThrows(BindException.class, () -> DesktopLauncher.launch(options(other.getLocalPort(), "--data", folder.resolve("b/q.json").toString())));
        }
    }

    @Test
    void optionsAreCheckedAndDefaultToTheUserDataFolder() {
        for (List<String> args : List.of(List.of("--port", "8081", "--port", "8082"), List.of("--port", "1023"),
                List.of("--port", "70000"), List.of("--port", "oito"), List.of("--data"), List.of("--web", " "), List.of("--modo", "x"))) {
            assertThrows(IllegalArgumentException.class,
                    () -> DesktopLauncher.Options.parse(args.toArray(String[]::new), folder, Map.of(), "Linux", folder), args.toString());
        }
        DesktopLauncher.Options linux = DesktopLauncher.Options.parse(new String[0], folder, Map.of("XDG_DATA_HOME", "relativo"), "Linux", folder);
        assertEquals(folder.resolve(".local/share/saude-e-vida/data/queue.json"), linux.data());
        assertEquals(8080, linux.port());
        assertEquals(folder.resolve("web"), linux.web());
        DesktopLauncher.Options windows = DesktopLauncher.Options.parse(new String[0], folder, Map.of("LOCALAPPDATA", folder.toString()), "Windows 11", folder);
        assertEquals(folder.resolve("SaudeEVida/data/queue.json"), windows.data());
    }

    @Test
    void firstStartCopiesTheLegacyFileAndRewritesItInTheCurrentSchema() throws Exception {
        Path legacy = folder.resolve("fila-clara/data/queue.json");
        Files.createDirectories(legacy.getParent());
        String old = "{\"schemaVersion\":1,\"revision\":1,\"counters\":{\"clinica\":1,\"laboratorio\":0,\"farmacia\":0},"
                + "\"tickets\":[{\"id\":\"7b40dcbb-9528-4678-aca2-45ab80d1e098\",\"number\":\"C001\",\"name\":\"Maria Souza\","
                + "\"serviceId\":\"clinica\",\"priority\":\"normal\",\"status\":\"waiting\",\"createdAt\":\"2026-01-05T10:00:00Z\","
                + "\"calledAt\":null,\"destinationId\":null,\"finishedAt\":null}],\"calls\":[]}";
        Files.writeString(legacy, old);
        int port = freePort();
        Path data = folder.resolve("saude-e-vida/data/queue.json");
        try (DesktopLauncher.Session session = DesktopLauncher.launch(options(port))) {
            assertFalse(session.reused());
            TestHttp.Reply state = TestHttp.get(port, "/api/state");
            assertEquals("Maria Souza", state.get("tickets", "0", "name"));
            assertEquals("C002", TestHttp.post(port, "/api/register",
                    Map.of("name", "Ana Paula", "serviceId", "clinica", "priority", "normal")).get("ticket", "number"));
        }
        assertEquals(2L, QueueStore.object(Json.parse(Files.readString(data))).get("schemaVersion"));
        assertEquals(old, Files.readString(legacy));
        assertEquals(List.of("LEGACY_COPIED", "STARTED", "STOPPED"), events(data.getParent()));
        assertFalse(DesktopLauncher.migrate(data, List.of(legacy)));
    }
}
