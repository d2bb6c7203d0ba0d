/*
 * Turns Portuguese text into WAV audio by running a speech executable bundled in a local
 * directory. fromDirectory validates the bundle's config.json and the voice model config it names,
 * keeps every path inside the bundle's real path, and builds a client holding the resolved
 * executable, model and phonemizer data. synthesize writes the text as one JSON line to the child
 * process, collects raw PCM from its output on a separate thread and wraps it with wave. validWave
 * accepts exactly the header layout that wave writes.
 */
package br.com.obralix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class LocalSpeechClient implements SpeechService.Provider {
  /**
   * Must equal the model config's audio.sample_rate, which fromDirectory enforces; the WAV header
   * declares this rate for the raw output.
   */
  static final int SAMPLE_RATE = 22050;
  static final int TIMEOUT_SECONDS = 30;
  private final Path executable;
  private final Path model;
  private final Path modelConfig;
  private final Path espeakData;

  private LocalSpeechClient(
      Path executable, Path model, Path modelConfig, Path espeakData) {
    this.executable = executable;
    this.model = model;
    this.modelConfig = modelConfig;
    this.espeakData = espeakData;
  }

  static LocalSpeechClient fromDirectory(Path directory) throws IOException {
    // Resolving symlinks first makes the startsWith checks below compare real locations.
    Path bundle = directory.toRealPath();
    Path configPath = safePath(bundle, "config.json", false);
    if (!Files.isRegularFile(configPath) || Files.size(configPath) > 16_384)
      throw new IOException("Invalid voice configuration");
    Map<String, Object> config =
        QueueStore.object(Json.parse(Files.readString(configPath)));
    if (!"piper".equals(config.get("provider")) || !"pt-BR".equals(config.get("language")))
      throw new IOException("Invalid voice provider");
    String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
    // Only Windows and Linux have an executable key; any other system is rejected.
    String key = os.startsWith("windows") ? "windowsExecutable"
        : os.equals("linux") ? "linuxExecutable" : "";
    if (key.isEmpty()) throw new IOException("Unsupported voice platform");
    Path executable = safePath(bundle, config.get(key), false);
    Path model = safePath(bundle, config.get("model"), false);
    Path modelConfig = safePath(bundle, config.get("modelConfig"), false);
    // Size bounds reject a truncated model under 1 MiB or an oversized model config over 64 KiB;
    // the executable bit is only checked on Linux.
    if ((os.equals("linux") && !Files.isExecutable(executable))
        || Files.size(model) < 1_048_576 || Files.size(modelConfig) > 65_536)
      throw new IOException("Incomplete voice runtime");
    Map<String, Object> voice = QueueStore.object(Json.parse(Files.readString(modelConfig)));
    Map<String, Object> audio = QueueStore.object(voice.get("audio"));
    Map<String, Object> espeak = QueueStore.object(voice.get("espeak"));
    if (!(audio.get("sample_rate") instanceof Number rate)
        || rate.intValue() != SAMPLE_RATE || !"pt-br".equals(espeak.get("voice")))
      throw new IOException("Invalid voice model");
    // The phonemizer data is taken from beside the executable, not from the config, and its real
    // path must still lie inside the bundle.
    Path espeakData = executable.getParent().resolve("espeak-ng-data").toRealPath();
    if (!espeakData.startsWith(bundle) || !Files.isDirectory(espeakData))
      throw new IOException("Invalid phonemizer data");
    return new LocalSpeechClient(executable, model, modelConfig, espeakData);
  }

  /**
   * Rejects non-strings, blanks, colons, backslashes, absolute paths and any path that normalizes
   * to start with "..", such as "bin/../../x". The real path must then lie in the bundle and be of
   * the requested kind; toRealPath throws if it does not exist.
   */
  private static Path safePath(Path bundle, Object value, boolean directory)
      throws IOException {
    if (!(value instanceof String text) || text.isBlank() || text.contains(":")
        || text.contains("\\")) throw new IOException("Invalid voice path");
    Path relative = Path.of(text);
    if (relative.isAbsolute() || relative.normalize().startsWith("..")) {
      throw new IOException("Voice path outside bundle");
    }
    Path resolved = bundle.resolve(relative).normalize().toRealPath();
    if (!resolved.startsWith(bundle)
        || (directory ? !Files.isDirectory(resolved) : !Files.isRegularFile(resolved))) {
      throw new IOException("Voice path outside bundle");
    }
    return resolved;
  }

  /**
   * synthesize feeds stdin one JSON line and readPcm treats stdout as raw samples, matching the
   * --json-input and --output_raw flags.
   */
  List<String> command() {
    return List.of(executable.toString(), "--model", model.toString(), "--config",
        modelConfig.toString(), "--espeak_data", espeakData.toString(), "--json-input",
        "--output_raw", "--length_scale", "1.05", "--sentence_silence", "0.2",
        "--quiet");
  }

  @Override
  public byte[] synthesize(String text, String language, String voice)
      throws IOException, InterruptedException {
    // Text is capped at 2048 UTF-8 bytes, not characters.
    if (!"pt-BR".equals(language) || text == null || text.isBlank()
        || text.getBytes(StandardCharsets.UTF_8).length > 2_048) {
      throw new IOException("Invalid local speech input");
    }
    ProcessBuilder builder = new ProcessBuilder(command())
        .directory(executable.getParent().toFile())
        .redirectError(ProcessBuilder.Redirect.DISCARD);
    if (System.getProperty("os.name").toLowerCase(Locale.ROOT).startsWith("windows")) {
      // Windows environment names are case-insensitive, so every spelling of PATH is removed
      // before it is replaced with the Java runtime's bin folder alone.
      builder.environment().keySet().removeIf(name -> name.equalsIgnoreCase("PATH"));
      builder.environment().put("PATH", Path.of(
          System.getProperty("java.home"), "bin").toAbsolutePath().toString());
    }
    Process process = builder.start();
    // Stdout is drained on its own daemon thread so the child cannot block on a full pipe while
    // this thread waits for it to exit.
    FutureTask<byte[]> reader = new FutureTask<>(() -> readPcm(process));
    Thread readerThread = new Thread(reader, "local-voice-pcm");
    readerThread.setDaemon(true);
    readerThread.start();
    try {
      // Closing stdin after the single line signals that there is no more input.
      try (OutputStream input = process.getOutputStream()) {
        input.write((Json.stringify(Map.of("text", text)) + "\n")
            .getBytes(StandardCharsets.UTF_8));
      }
      if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        throw new QueueStore.ApiException(504,
            "A voz local demorou para responder. Tente novamente.");
      }
      if (process.exitValue() != 0) throw new IOException("Local voice process failed");
      // The reader gets two more seconds after exit; an oversized output surfaces here as an
      // ExecutionException and becomes the invalid output error.
      return wave(reader.get(2, TimeUnit.SECONDS));
    } catch (ExecutionException | TimeoutException e) {
      throw new IOException("Invalid local voice output");
    } finally {
      // The child is killed and its streams closed on every path, including a timeout or an
      // exception.
      if (process.isAlive()) process.destroyForcibly();
      reader.cancel(true);
      try { process.getInputStream().close(); } catch (IOException ignored) {}
      try { process.getOutputStream().close(); } catch (IOException ignored) {}
    }
  }

  private static byte[] readPcm(Process process) throws IOException {
    try (InputStream input = process.getInputStream();
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8_192];
      int count;
      while ((count = input.read(buffer)) != -1) {
        // The 44-byte header is left out of the limit, so the finished WAV stays within the size
        // validWave allows.
        if (output.size() + count > SpeechService.MAX_AUDIO_BYTES - 44) {
          process.destroyForcibly();
          throw new IOException("Local voice output exceeds limit");
        }
        output.write(buffer, 0, count);
      }
      return output.toByteArray();
    }
  }

  // RIFF/WAVE chunk tags are written as little-endian ints.
  static byte[] wave(byte[] pcm) throws IOException {
    // Samples are 16-bit, so an odd byte count cannot be valid PCM.
    if (pcm == null || pcm.length == 0 || pcm.length % 2 != 0
        || pcm.length > SpeechService.MAX_AUDIO_BYTES - 44) {
      throw new IOException("Invalid PCM data");
    }
    ByteBuffer buffer = ByteBuffer.allocate(44 + pcm.length)
        .order(ByteOrder.LITTLE_ENDIAN);
    // The header declares one channel of 16-bit samples, so the byte rate is SAMPLE_RATE * 2 and
    // the block align is 2. For 1000 bytes of PCM the array is 1044 bytes and the RIFF size is 36
    // + 1000.
    buffer.putInt(0x46464952).putInt(36 + pcm.length).putInt(0x45564157)
        .putInt(0x20746D66).putInt(16).putShort((short) 1).putShort((short) 1)
        .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2)
        .putShort((short) 16).putInt(0x61746164).putInt(pcm.length).put(pcm);
    return buffer.array();
  }

  /**
   * 46 bytes is the header plus one sample. The getInt and getShort calls advance the buffer, so
   * their order must follow the header field by field.
   */
  static boolean validWave(byte[] wave) {
    if (wave == null || wave.length < 46 || wave.length > SpeechService.MAX_AUDIO_BYTES
        || wave.length % 2 != 0) return false;
    ByteBuffer buffer = ByteBuffer.wrap(wave).order(ByteOrder.LITTLE_ENDIAN);
    return buffer.getInt() == 0x46464952 && buffer.getInt() == wave.length - 8
        && buffer.getInt() == 0x45564157 && buffer.getInt() == 0x20746D66
        && buffer.getInt() == 16 && buffer.getShort() == 1 && buffer.getShort() == 1
        && buffer.getInt() == SAMPLE_RATE && buffer.getInt() == SAMPLE_RATE * 2
        && buffer.getShort() == 2 && buffer.getShort() == 16
        && buffer.getInt() == 0x61746164 && buffer.getInt() == wave.length - 44;
  }
}
