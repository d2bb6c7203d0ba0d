/*
 * Turns patient call events and a fixed test sentence into spoken audio bytes through a provider,
 * keeping results in a cache limited by entry count and total bytes. When several requests ask for
 * the same text, the first caller synthesizes it and completes a shared future, and the others
 * wait on that future. Two semaphores limit the work: at most three requests may pass the cache
 * check, and only one synthesis runs at a time. Callers beyond those limits get a 429 at once
 * instead of waiting in a queue. Every returned array is a clone, so callers never share the
 * cached bytes.
 */
package br.com.obralix;

import br.com.obralix.QueueStore.ApiException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Derives audible call prompts locally from the prepared Piper voice. */
public final class SpeechService {
  static final int MAX_AUDIO_BYTES = 8 * 1024 * 1024;
  static final int MAX_CACHE_ENTRIES = 32;
  static final int MAX_CACHE_BYTES = 16 * 1024 * 1024;
  static final String TEST_TEXT = "Teste de voz. Maria de Oliveira. Dirija-se ao consultório um.";

  @FunctionalInterface
  interface Provider {
    byte[] synthesize(String text, String language, String voice)
      throws IOException, InterruptedException;
  }

  private final String language;
  private final String voice;
  private final Provider provider;
  /**
   * Access order is true, so a get moves an entry to the end; the first key in iteration is
   * therefore the least recently used, and that is the one evicted.
   */
  private final Map<String, byte[]> cache = new LinkedHashMap<>(16, 0.75f, true);
  /**
   * Maps each text to the future of its running synthesis; entries are added and removed only
   * while holding the cache lock.
   */
  private final Map<String, CompletableFuture<byte[]>> inFlight = new LinkedHashMap<>();
  private final Semaphore requests = new Semaphore(3);
  private final Semaphore synthesizer = new Semaphore(1);
  /**
   * Running sum of the byte lengths held in cache, guarded by the cache lock and updated on every
   * put and removal.
   */
  private int cachedBytes;

  public static SpeechService fromEnvironment() {
    return fromDirectory(Path.of("voice"));
  }

  /**
   * If loading the voice fails, the service gets a null provider, so status reports configured
   * false and audio requests answer 503 instead of startup failing.
   */
  public static SpeechService fromDirectory(Path voiceDirectory) {
    try {
      return new SpeechService("pt-BR", "faber-medium",
        LocalSpeechClient.fromDirectory(voiceDirectory));
    } catch (IOException | RuntimeException exception) {
      return new SpeechService("pt-BR", "faber-medium", null);
    }
  }

  SpeechService(String language, String voice, Provider provider) {
    this.language = language;
    this.voice = voice;
    this.provider = provider;
  }

  public Map<String, Object> status() {
    return Map.of("configured", provider != null, "provider", "piper",
      "language", language, "offline", true);
  }

  public byte[] callAudio(QueueStore store, long id) {
    var event = store.callEvent(id);
    return audio("Atenção. " + event.get("name") + ". Dirija-se a " +
      event.get("destinationName") + ".");
  }

  public byte[] testAudio() {
    return audio(TEST_TEXT);
  }

  private byte[] audio(String text) {
    if (provider == null) {
      throw new ApiException(503, "O pacote de voz local está incompleto. Reinstale o pacote completo do Centro Clínico Aurora.");
    }
    // Fast path: a cache hit returns without taking either semaphore.
    synchronized (cache) {
      var cached = cache.get(text);
      if (cached != null) return cached.clone();
    }
    if (!requests.tryAcquire()) {
      throw busy();
    }
    try {
      // The first request for a text synthesizes it; concurrent requests wait on the same future.
      var isOwner = false;
      CompletableFuture<byte[]> future;
      synchronized (cache) {
        // Checked again under the lock because another owner may have cached this text after the
        // fast path.
        var cached = cache.get(text);
        if (cached != null) return cached.clone();
        future = inFlight.get(text);
        if (future == null) {
          // If a different text is already being synthesized, this caller gets a 429; the outer
          // finally still releases its request permit.
          if (!synthesizer.tryAcquire()) throw busy();
          future = new CompletableFuture<>();
          inFlight.put(text, future);
          isOwner = true;
        }
      }
      if (isOwner) {
        try {
          var audio = provider.synthesize(text, language, voice);
          if (!LocalSpeechClient.validWave(audio)) {
            throw new ApiException(502, "O motor de voz local retornou um áudio inválido.");
          }
          var copy = audio.clone();
          synchronized (cache) {
            // Evicts least recently used entries until the new clip fits. For example, with 15 MiB
            // cached and a 2 MiB clip, entries are removed until the total plus 2 MiB is at most
            // 16 MiB. The isEmpty check lets a clip larger than the limit still be stored.
            while (!cache.isEmpty() && (cache.size() >= MAX_CACHE_ENTRIES ||
                cachedBytes + copy.length > MAX_CACHE_BYTES)) {
              var eldest = cache.keySet().iterator().next();
              cachedBytes -= cache.remove(eldest).length;
            }
            cache.put(text, copy);
            cachedBytes += copy.length;
          }
          future.complete(copy);
        } catch (ApiException exception) {
          future.completeExceptionally(exception);
        } catch (InterruptedException exception) {
          Thread.currentThread().interrupt();
          future.completeExceptionally(
            new ApiException(503, "A preparação da voz foi interrompida."));
        } catch (IOException | RuntimeException exception) {
          future.completeExceptionally(new ApiException(502, "Não foi possível preparar a voz local. Confira se o pacote foi extraído por completo."));
        } finally {
          // Clearing the in-flight entry and freeing the synthesizer even after a failure lets the
          // next request start a new attempt.
          synchronized (cache) {
            inFlight.remove(text);
          }
          synthesizer.release();
        }
      }
      try {
        return future.get(35, TimeUnit.SECONDS).clone();
      } catch (ExecutionException exception) {
        // An ApiException raised by the owner, such as the 502 for invalid audio, passes through
        // with its status; any other cause becomes a generic 502.
        if (exception.getCause() instanceof ApiException known) throw known;
        throw new ApiException(502, "Não foi possível preparar a voz local.");
      } catch (TimeoutException exception) {
        throw new ApiException(504, "A voz local demorou para responder. Tente novamente.");
      } catch (InterruptedException exception) {
        Thread.currentThread().interrupt();
        throw new ApiException(503, "A preparação da voz foi interrompida.");
      }
    } finally {
      requests.release();
    }
  }

  private static ApiException busy() {
    return new ApiException(429, "A voz local está preparando outra chamada. Tente novamente em instantes.");
  }
}
