/*
 * Tests that SpeechService produces valid WAV audio for a called queue entry. They also check that
 * it stays unconfigured when its voice directory is absent, when its config points outside the
 * directory, or when its model file is too small. Finally they check that speech output is
 * validated, cached after success and fetched again after a failure. A helper copies the
 * stubs/voice tree into JUnit's temporary folder and pads the model file before each use, so tests
 * never modify the source tree.
 */
package br.com.obralix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpeechTest {
    @TempDir
    Path folder;

    /** The stand-in bundle of stubs/voice with the blank 1 MiB model the README's start step makes. */
    private Path bundle() throws IOException {
        Path source = Path.of("stubs/voice");
        Path target = folder.resolve("voice");
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk lists the source root before its contents, so each directory is created
            // before the files inside it are copied.
            for (Path file : files.toList()) {
                Path copy = target.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(copy);
                else Files.copy(file, copy, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        try (RandomAccessFile model = new RandomAccessFile(target.resolve("pt_BR-faber-medium.onnx").toFile(), "rw")) {
            // 1 << 20 is 1,048,576 bytes. Setting the length extends the file with zeros, so only
            // its size matters here.
            model.setLength(1 << 20);
        }
        return target;
    }

    @Test
    void callIsSpokenAsAValidWaveThroughTheStandInBundle() throws Exception {
        SpeechService speech = SpeechService.fromDirectory(bundle());
        assertEquals(true, speech.status().get("configured"));
        try (QueueStore store = new QueueStore(folder.resolve("queue.json"))) {
            store.register("Maria Souza", "clinica", "normal");
            // callNext answers a map whose "call" entry holds the eventId of the entry just
            // called, which is the entry registered above.
            long eventId = (Long) ((Map<?, ?>) store.callNext("clinica", "consultorio-1").get("call")).get("eventId");
            byte[] audio = speech.callAudio(store, eventId);
            assertTrue(LocalSpeechClient.validWave(audio));
            // More than half a second of speech at 22050 Hz, 16-bit mono.
            assertTrue(audio.length > 22_050);
            // eventId + 1 names an event that was never issued, so callAudio must answer 404
            // rather than speaking anything.
            QueueStore.ApiException gone = assertThrows(QueueStore.ApiException.class, () -> speech.callAudio(store, eventId + 1));
            assertEquals(404, gone.status);
        }
    }

    @Test
    void incompleteOrEscapingBundleLeavesTheVoiceUnconfigured() throws Exception {
        QueueStore.ApiException missing = assertThrows(QueueStore.ApiException.class,
                () -> SpeechService.fromDirectory(folder.resolve("nenhum")).testAudio());
        assertEquals(503, missing.status);
        Path voice = bundle();
        // Replacing the program path with one that climbs out through "../" must be enough on its
        // own to leave the voice unconfigured.
        Files.writeString(voice.resolve("config.json"), Files.readString(voice.resolve("config.json")).replace("piper/piper", "../piper"));
        assertEquals(false, SpeechService.fromDirectory(voice).status().get("configured"));
        Path small = folder.resolve("small");
        Files.move(voice, small);
        // The directory is moved and its config path restored, so the only remaining difference is
        // the model size set below.
        Files.writeString(small.resolve("config.json"), Files.readString(small.resolve("config.json")).replace("../piper", "piper/piper"));
        try (RandomAccessFile model = new RandomAccessFile(small.resolve("pt_BR-faber-medium.onnx").toFile(), "rw")) {
            // At 1000 bytes the model is far below the 1 MiB written by bundle(), and that alone
            // must leave the voice unconfigured.
            model.setLength(1000);
        }
        assertEquals(false, SpeechService.fromDirectory(small).status().get("configured"));
    }

    @Test
    void audioIsCheckedCachedAndRetriedAfterAFailure() throws Exception {
        byte[] wave = LocalSpeechClient.wave(new byte[] {1, 2, 3, 4});
        AtomicInteger calls = new AtomicInteger();
        // The fake client throws on its first call, returns two bytes that are not a WAV on its
        // second, and returns the valid wave after that.
        SpeechService speech = new SpeechService("pt-BR", "faber-medium", (text, language, voice) -> {
            if (calls.incrementAndGet() == 1) throw new IOException("falhou");
            return calls.get() == 2 ? new byte[] {1, 2} : wave;
        });
        assertEquals(502, assertThrows(QueueStore.ApiException.class, speech::testAudio).status);
        // A thrown IOException and an invalid wave both surface as 502, and neither result is
        // cached.
        assertEquals(502, assertThrows(QueueStore.ApiException.class, speech::testAudio).status);
        assertArrayEquals(wave, speech.testAudio());
        assertArrayEquals(wave, speech.testAudio());
        // The fourth testAudio is served from cache, so the client is called only three times.
        assertEquals(3, calls.get());
    }
}
