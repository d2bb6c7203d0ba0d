/*
 * Starts or reuses a local web server for the application and opens it in the desktop browser.
 * main parses shortcut options against the install directory and the per-user data folder, then
 * launch probes the port. A healthy reply with the expected app name is reused, and an occupied
 * port gets a short wait. Otherwise any legacy queue file is copied in before Main.start runs the
 * server. The returned Session keeps the launcher alive until that server stops, EventLog keeps a
 * capped launcher.log beside the data file, and any failure ends in a Portuguese dialog and exit
 * code 1.
 */
package br.com.obralix;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class DesktopLauncher {
  private DesktopLauncher() {}

  public static void main(String[] args) {
    Options options = null;
    // This is read straight from args rather than from Options, so the error dialog stays
    // suppressed even when Options.parse itself throws.
    boolean noBrowser = List.of(args).contains("--no-browser");
    try {
      options = Options.parse(
          args,
          applicationRoot(Path.of(DesktopLauncher.class.getProtectionDomain()
              .getCodeSource().getLocation().toURI())),
          System.getenv(), System.getProperty("os.name"),
          Path.of(System.getProperty("user.home")));
      // For a reused instance awaitStopped returns at once and the launcher simply exits;
      // otherwise the server is closed even if the wait is interrupted.
      try (Session session = launch(options)) { session.awaitStopped(); }
    } catch (Exception e) {
      // options is still null when parsing failed, so there is no data folder to log into and only
      // the message is shown.
      if (options != null)
        new EventLog(options.data().getParent()).record(Event.START_FAILED, e);
      if (e instanceof InterruptedException) Thread.currentThread().interrupt();
      // BindException comes from launch when the port answers but never reports healthy.
      // IllegalArgumentException covers parse and applicationRoot, and also a non-numeric --port,
      // because NumberFormatException is a subclass.
      String message = e instanceof BindException
          ? "A porta local já está sendo usada por outro programa. Feche esse programa ou use outra porta no atalho."
          : e instanceof IllegalArgumentException
          ? "As opções do atalho são inválidas. Reinstale o atalho ou confira a porta e os caminhos configurados."
          : "Não foi possível abrir o Laboratório Saúde e Vida. Confira se o pacote está completo e se a pasta de dados pode ser gravada.";
      if (!noBrowser) showMessage(message, JOptionPane.ERROR_MESSAGE);
      System.err.println(message);
      System.exit(1);
    }
  }
  /**
   * A jar's own folder is the root. From a classes directory it checks up to five directories, the
   * start included, for a web subfolder; for example, /app/target/classes yields /app when
   * /app/web exists.
   */
  static Path applicationRoot(Path path) {
    Path current = path.toAbsolutePath().normalize();
    if (current.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")) {
      return current.getParent();
    }
    for (int i = 0; i < 5 && current != null; i += 1, current = current.getParent()) {
      if (Files.isDirectory(current.resolve("web"))) return current;
    }
    throw new IllegalArgumentException("Application directory unavailable");
  }

  /**
   * data is always absolute, normalized and has a parent. explicitData records that --data was
   * given, which turns legacy migration off.
   */
  record Options(
      int port, Path data, Path web, boolean noBrowser, boolean explicitData, List<Path> legacyFiles) {
    static Options parse(
        String[] args, Path root, Map<String, String> env, String osName, Path userHome) {
      boolean windows = osName.toLowerCase(Locale.ROOT).startsWith("windows");
      // A blank or relative environment value is ignored in favour of the conventional folder
      // under the user's home.
      Path base = windows
          ? environmentPath(env.get("LOCALAPPDATA"),
              userHome.resolve("AppData/Local"))
          : environmentPath(env.get("XDG_DATA_HOME"),
              userHome.resolve(".local/share"));
      Path dataFile =
          base.resolve(windows ? "SaudeEVida/data/queue.json"
              : "saude-e-vida/data/queue.json");
      Path webDir = root.resolve("web");
      int port = 8080;
      boolean noBrowser = false;
      boolean explicitData = false;
      // Only option names reach seen, because values are skipped by ++index, so repeating any
      // flag, --no-browser included, is rejected.
      Set<String> seen = new HashSet<>();
      for (int index = 0; index < args.length; index += 1) {
        String arg = args[index];
        if (!seen.add(arg)) throw new IllegalArgumentException("Duplicate launch option");
        if (arg.equals("--no-browser")) {
          noBrowser = true;
          continue;
        }
        // A known option must be followed by a non-blank value, so a trailing --port or "--port"
        // "" fails here.
        if (!Set.of("--port", "--data", "--web").contains(arg)
            || index + 1 >= args.length || args[index + 1].isBlank()) {
          throw new IllegalArgumentException("Invalid launch option");
        }
        String value = args[++index];
        switch (arg) {
          case "--port" -> port = Integer.parseInt(value);
          case "--data" -> {
            dataFile = Path.of(value);
            explicitData = true;
          }
          case "--web" -> webDir = Path.of(value);
          default -> throw new IllegalArgumentException("Invalid launch option");
        }
      }
      // Ports below 1024 are refused along with out-of-range ones; the default 8080 passes.
      if (port < 1024 || port > 65535) {
        throw new IllegalArgumentException("Invalid local port");
      }
      Path absoluteData = dataFile.toAbsolutePath().normalize();
      // For example, --data / normalizes to the filesystem root, which has no parent folder to
      // hold the log or lock files.
      if (absoluteData.getParent() == null) {
        throw new IllegalArgumentException("Data must name a file");
      }
      // Order matters: migrate copies the first existing candidate, so the older per-user folder
      // wins over data/queue.json under the install root.
      List<Path> legacyFiles = List.of(
          base.resolve(windows ? "FilaClara/data/queue.json"
              : "fila-clara/data/queue.json"),
          root.resolve("data/queue.json"));
      return new Options(port, absoluteData, webDir.toAbsolutePath().normalize(),
          noBrowser, explicitData, legacyFiles);
    }
    private static Path environmentPath(String value, Path fallback) {
      return value != null && !value.isBlank() && Path.of(value).isAbsolute()
          ? Path.of(value) : fallback;
    }
  }

  /**
   * A running healthy instance is preferred over starting a second server, so double-clicking the
   * shortcut only opens another browser tab.
   */
  static Session launch(Options options) throws IOException, InterruptedException {
    EventLog log = new EventLog(options.data().getParent());
    if (healthy(options.port())) {
      log.record(Event.REUSED, null);
      openBrowser(options, log);
      return new Session(null);
    }
    // Something accepts connections but is not yet healthy, which may be another launcher's server
    // still starting; after two seconds without health the port counts as taken.
    if (portOpen(options.port())) {
      if (awaitHealth(options.port(), 2_000)) {
        log.record(Event.REUSED, null);
        openBrowser(options, log);
        return new Session(null);
      }
      throw new BindException("Local port occupied");
    }
    // Migration runs only for the default data path, never over a path the user chose with --data.
    if (!options.explicitData() && migrate(options.data(), options.legacyFiles())) {
      log.record(Event.LEGACY_COPIED, null);
    }
    Main.AppServer server;
    try {
      server = Main.start(
          new String[] { "--port", Integer.toString(options.port()), "--data",
              options.data().toString(), "--web", options.web().toString() },
          () -> log.record(Event.STOPPED, null));
    } catch (BindException e) {
      // Another launcher may have bound the port between the probes above and this start; if it
      // turns healthy it is reused instead.
      if (awaitHealth(options.port(), 2_000)) {
        log.record(Event.REUSED, null);
        openBrowser(options, log);
        return new Session(null);
      }
      throw e;
    }
    try {
      // Uses the port the server reports rather than the requested one.
      if (!awaitHealth(server.port(), 5_000)) throw new IOException("Local server readiness failed");
      log.record(Event.STARTED, null);
      openBrowser(options, log);
      return new Session(server);
    } catch (IOException | InterruptedException | RuntimeException e) {
      // The server is closed on any failure after it started, so the port is not left bound by a
      // launcher that is about to exit.
      server.close();
      throw e;
    }
  }

  /**
   * A null server marks a reused instance that this process does not own and must not stop.
   */
  static final class Session implements AutoCloseable {
    private final Main.AppServer server;
    Session(Main.AppServer server) { this.server = server; }
    boolean reused() { return server == null; }
    void awaitStopped() throws InterruptedException {
      if (server == null) return;
      // Waits in one-day slices until the server reports it has stopped.
      while (!server.awaitStopped(1, TimeUnit.DAYS)) {}
    }
    @Override public void close() {
      if (server != null) server.close();
    }
  }

  /**
   * Healthy means a 200 from /api/health on loopback with JSON whose app is "fila-facil" and
   * status is "ok". Proxy.NO_PROXY keeps a system proxy out of the loopback call, and any error
   * counts as unhealthy.
   */
  static boolean healthy(int port) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) URI.create(
          "http://127.0.0.1:" + port + "/api/health").toURL().openConnection(Proxy.NO_PROXY);
      connection.setConnectTimeout(500);
      connection.setReadTimeout(500);
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      if (connection.getResponseCode() != 200) return false;
      try (InputStream input = connection.getInputStream()) {
        // Reading one byte past the cap tells an oversized body apart from one of exactly 4096
        // bytes.
        byte[] bytes = input.readNBytes(4097);
        if (bytes.length > 4096) return false;
        Map<String, Object> response =
            QueueStore.object(Json.parse(new String(bytes, StandardCharsets.UTF_8)));
        return "fila-facil".equals(response.get("app"))
            && "ok".equals(response.get("status"));
      }
    } catch (IOException | RuntimeException ignored) {
      return false;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Only a TCP connect with a 500 ms timeout; it says nothing about what is listening.
   */
  private static boolean portOpen(int port) {
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
      return true;
    } catch (IOException ignored) { return false; }
  }

  /**
   * The do-while probes at least once even for a zero timeout, then polls every 100 ms; each probe
   * can take up to a second of its own timeouts, so a 2000 ms wait may run longer.
   */
  private static boolean awaitHealth(int port, int timeoutMillis)
      throws InterruptedException {
    long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
    do {
      if (healthy(port)) return true;
      Thread.sleep(100);
    } while (System.nanoTime() < deadline);
    return false;
  }

  /**
   * Returns true only when a legacy file was actually copied into place; an existing data file is
   * never overwritten.
   */
  static boolean migrate(Path data, List<Path> legacyFiles)
      throws IOException, InterruptedException {
    if (Files.exists(data)) return false;
    // Candidates are normalized so one that already is the data path is not copied onto itself.
    Path source = legacyFiles.stream()
        .map(candidate -> candidate.toAbsolutePath().normalize())
        .filter(candidate -> !candidate.equals(data)
            && Files.isRegularFile(candidate))
        .findFirst().orElse(null);
    if (source == null) return false;
    Files.createDirectories(data.getParent());
    // The lock file in the data folder serializes concurrent launchers. tryLock is polled every 50
    // ms for five seconds, and a lock already held inside this JVM counts as not acquired.
    try (FileChannel channel = FileChannel.open(data.getParent()
        .resolve(".legacy-migration.lock"), StandardOpenOption.CREATE,
        StandardOpenOption.WRITE)) {
      FileLock lock = null;
      long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
      while (lock == null) {
        try {
          lock = channel.tryLock();
        } catch (OverlappingFileLockException ignored) {
        }
        if (lock == null) {
          if (System.nanoTime() >= deadline) {
            throw new IOException("Another migration is active");
          }
          Thread.sleep(50);
        }
      }
      try {
        // Checked again under the lock because another launcher may have finished migrating while
        // this one waited.
        if (Files.exists(data)) return false;
        // Copying into a temp file in the same folder and then moving it means the data file never
        // appears half-written. If the target shows up meanwhile, move throws
        // FileAlreadyExistsException and the copy is discarded.
        Path temp = Files.createTempFile(data.getParent(), ".legacy-", ".json");
        try {
          Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING);
          try {
            Files.move(temp, data);
            return true;
          } catch (FileAlreadyExistsException concurrent) { return false; }
        } finally { Files.deleteIfExists(temp); }
      } finally {
        lock.release();
      }
    }
  }

  /**
   * Tries the desktop browse action, then xdg-open on Linux. Any failure is logged and the address
   * is shown in a dialog instead, since the server itself is running.
   */
  private static void openBrowser(Options options, EventLog log) {
    if (options.noBrowser()) return;
    URI uri = URI.create("http://127.0.0.1:" + options.port() + "/");
    try {
      if (!GraphicsEnvironment.isHeadless()
          && Desktop.isDesktopSupported()
          && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(uri);
      } else if (System.getProperty("os.name").toLowerCase(Locale.ROOT).equals("linux")) {
        new ProcessBuilder("xdg-open", uri.toString()).redirectOutput(
            ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
      } else {
        throw new IOException("Desktop browser unavailable");
      }
    } catch (Exception e) {
      log.record(Event.BROWSER_FAILED, e);
      showMessage("O sistema está funcionando. Abra este endereço no navegador:\n" + uri,
          JOptionPane.INFORMATION_MESSAGE);
    }
  }

  /**
   * Skipped when headless; invokeAndWait blocks until the dialog is dismissed, and any failure to
   * show it is ignored.
   */
  private static void showMessage(String message, int messageType) {
    if (GraphicsEnvironment.isHeadless()) {
      return;
    }
    try {
      SwingUtilities.invokeAndWait(
          () -> JOptionPane.showMessageDialog(null, message,
              "Laboratório Saúde e Vida", messageType));
    } catch (Exception ignored) {
    }
  }

  enum Event { STARTED, STOPPED, REUSED, LEGACY_COPIED, START_FAILED, BROWSER_FAILED }

  /**
   * Each line holds an ISO-8601 timestamp, the event name and, if given, only the exception's
   * simple class name, never its message. I/O errors are swallowed so logging can never break a
   * launch.
   */
  static final class EventLog {
    static final int MAX_BYTES = 64 * 1024;
    private final Path file;
    EventLog(Path directory) { this.file = directory.resolve("launcher.log"); }
    void record(Event event, Throwable error) {
      byte[] line = (Instant.now() + " " + event.name()
          + (error == null ? "" : " " + error.getClass().getSimpleName()) + "\n")
          .getBytes(StandardCharsets.UTF_8);
      try {
        Files.createDirectories(file.getParent());
        try (FileChannel channel = FileChannel.open(file,
            StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
          try (FileLock lock = channel.tryLock()) {
            // When another process holds the lock the event is dropped rather than waited for.
            if (lock == null) return;
            // The log is cleared instead of rotated; for example, 65530 bytes plus a 30-byte line
            // exceeds 65536, so the file is truncated to empty first.
            if (channel.size() + line.length > MAX_BYTES) channel.truncate(0);
            channel.position(channel.size());
            ByteBuffer buffer = ByteBuffer.wrap(line);
            while (buffer.hasRemaining()) channel.write(buffer);
          }
        }
      } catch (IOException | OverlappingFileLockException ignored) {
      }
    }
  }
}
