/*
 * Converts a raw speech recording to WAV with sox, then sends it through a WhisperClient pointed
 * at the StandIn server four ways: plain transcription, translation, verbose JSON and SRT
 * subtitles. The machine running the test needs sox and the recording at the given path.
 */
package com.zalsavan.llm.audio;

import com.zalsavan.llm.StandIn;
import com.zalsavan.models.chat.AudioPart;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** J16: Whisper transcription and translation of real speech (pocketsphinx's test recording). */
class WhisperClientTest {

    @Test
    void transcribesAndTranslatesSpeech(@TempDir Path dir) throws Exception {
        File wav = dir.resolve("goforward.wav").toFile();
        // The raw file has no header, so sox is told its format: 16 kHz, signed 16-bit samples,
        // one channel. The exit code must be 0, so a failed conversion stops the test before any
        // request.
        Process sox = new ProcessBuilder("sox", "-t", "raw", "-r", "16000", "-e", "signed", "-b", "16", "-c", "1",
                "/usr/share/pocketsphinx/test/data/goforward.raw", wav.getPath()).inheritIO().start();
        assertEquals(0, sox.waitFor());
        StandIn.point("OPENAI", "/openai/v1");
        WhisperClient whisper = new WhisperClient();

        // Only the shape of the third word is fixed, so the transcript is matched by pattern
        // rather than compared exactly.
        assertTrue(whisper.transcribe(wav).matches("go forward \\w+ meters"));
        assertTrue(whisper.translate(wav).contains("go forward"));
        WhisperClient.TranscriptionResult verbose = whisper.transcribe(AudioPart.fromFile(wav),
                WhisperClient.TranscriptionOptions.builder().language("en")
                        .responseFormat(WhisperClient.ResponseFormat.VERBOSE_JSON).build());
        // Verbose JSON adds the duration in seconds and per-word entries; the fourth entry, index
        // 3, is "meters".
        assertEquals(2.79, verbose.getDuration().orElseThrow(), 0.01);
        assertEquals("meters", verbose.getWords().get(3).get("word"));
        String srt = whisper.transcribe(AudioPart.fromFile(wav), WhisperClient.TranscriptionOptions.builder()
                .responseFormat(WhisperClient.ResponseFormat.SRT).build()).getText();
        assertTrue(srt.startsWith("1\n00:00:00,"), srt);
    }
}
