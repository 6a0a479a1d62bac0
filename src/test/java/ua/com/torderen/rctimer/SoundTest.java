/*
 * Checks the sound output end to end. Sending plays FSK frames and saving to WAV writes them, and
 * decode() reads them back the way a receiver would. The frames must carry the payload in 64-byte
 * chunks, each framed with its index and a CRC-8, and played from the last chunk to the first.
 * ShadowAudioTrackOutput collects what is played.
 */
package ua.com.torderen.rctimer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.torderen.rctimer.MainActivityTest.crc8;
import static ua.com.torderen.rctimer.Screens.choose;
import static ua.com.torderen.rctimer.Screens.idleUntil;
import static ua.com.torderen.rctimer.Screens.start;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.rc.model.ActionState;
import app.rc.model.CrcTable;
import stubs.ShadowAudioTrackOutput;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    /**
     * Samples per bit that decode() expects; at 44100 Hz this is 450 bits per second.
     */
    private static final int BIT = 98;

    @Before
    public void clearPlayed() {
        // played is shared by all tests, so it is emptied before each one.
        ShadowAudioTrackOutput.played.clear();
    }

    /** Steps in two channels, enough for a payload of two 64-byte chunks. */
    private static void addSteps(MainActivity activity) {
        // 30 steps of type 3 make the payload longer than 64 bytes, so it splits into the two
        // chunks checked below.
        for (int i = 0; i < 30; i++) activity.channelSteps.get(0).add(new ActionState(3, 0, 0, 2 * i, 10 + i, 0));
        activity.channelSteps.get(1).add(new ActionState(7, 0, 0, 0, 0, 0));
    }

    @Test
    public void sendPlaysEveryFrameLastChunkFirst() throws Exception {
        MainActivity activity = start();
        addSteps(activity);
        // The main button sends; a progress dialog stays up until all frames are played.
        activity.findViewById(R.id.button).performClick();
        assertTrue(activity.pd.isShowing());
        idleUntil(() -> !activity.pd.isShowing());

        byte[] payload = activity.buildBinaryPayload();
        // Rounds up: a payload of 65 to 128 bytes gives two chunks.
        assertEquals(2, (payload.length + 63) / 64);
        List<byte[]> frames = new ArrayList<>();
        for (short[] track : ShadowAudioTrackOutput.played) frames.addAll(decode(track));
        // Each played track must hold exactly one frame.
        assertEquals(ShadowAudioTrackOutput.played.size(), frames.size());
        assertPayloadFrames(payload, frames);
    }

    @Test
    public void wavHoldsTheFramesAndOpensInAPlayer() throws Exception {
        File template = new File(RuntimeEnvironment.getApplication().getFilesDir(), "x.rc.json");
        // An empty template file gives the activity a template path, and the WAV is written next
        // to it.
        Files.write(template.toPath(), "[[],[],[],[]]".getBytes(StandardCharsets.UTF_8));
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("template", template.getPath()).commit();
        MainActivity activity = start();
        addSteps(activity);
        choose(activity, R.id.wav);
        idleUntil(() -> !activity.pd.isShowing());

        // The WAV is named after the template without .rc.json: x.rc.json gives x.wav.
        File wav = new File(template.getParentFile(), "x.wav");
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", ascii(bytes, 0));
        // The RIFF size counts everything after its own eight header bytes.
        assertEquals(bytes.capacity() - 8, bytes.getInt(4));
        assertEquals("WAVEfmt ", ascii(bytes, 8) + ascii(bytes, 12));
        assertEquals(16, bytes.getInt(16));
        assertEquals(1, bytes.getShort(20));
        // Format 1 is PCM, with one channel.
        assertEquals(1, bytes.getShort(22));
        assertEquals(44100, bytes.getInt(24));
        // The byte rate is 44100 samples * 2 bytes = 88200, and the block align is 2 bytes per
        // mono 16-bit sample.
        assertEquals(88200, bytes.getInt(28));
        assertEquals(2, bytes.getShort(32));
        assertEquals(16, bytes.getShort(34));
        assertEquals("data", ascii(bytes, 36));
        // The data chunk length is in bytes, two per sample.
        short[] samples = new short[bytes.getInt(40) / 2];
        bytes.position(44);
        bytes.asShortBuffer().get(samples);
        // The file holds exactly the samples the activity recorded.
        assertArrayEquals(activity.recordedSamples, samples);
        assertPayloadFrames(activity.buildBinaryPayload(), decode(samples));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Аудиофайл создан", Screens.title(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Accepting the dialog opens the file in a player through its file URI and an audio type.
        assertEquals(Uri.fromFile(wav), view.getData());
        assertEquals("audio/*", view.getType());

        // A file that can't be written is told, not offered.
        assertTrue(wav.delete() && wav.mkdir());
        // A directory in the WAV's place makes the write fail.
        choose(activity, R.id.wav);
        idleUntil(() -> !activity.pd.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A failure shows a toast naming the path, and no dialog.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Аудиофайл " + wav.getPath() + " не создан"));
    }

    @Test
    public void crcTableIsCrc8WithPolynomial0x31() {
        CrcTable crc = new CrcTable();
        int value = 0xff;
        // Feeding "123456789" through the table from the 0xff preset must give the check value
        // 0xF7.
        for (byte b : "123456789".getBytes(StandardCharsets.US_ASCII)) value = crc.table[(value ^ b) & 0xff];
        assertEquals(0xF7, value);
        byte[] chunk = {1, -2, 3, 127, -128};
        byte[] indexAndChunk = {5, 1, -2, 3, 127, -128};
        // compute() must match the bit-by-bit CRC over the index followed by the chunk.
        assertEquals(crc8(indexAndChunk), crc.compute((byte) 5, chunk));
    }

    private static String ascii(ByteBuffer bytes, int at) {
        return new String(bytes.array(), at, 4, StandardCharsets.US_ASCII);
    }

    /** Each frame is [index, chunk, CRC-8 of both], last chunk first; the chunks make the payload. */
    private static void assertPayloadFrames(byte[] payload, List<byte[]> frames) {
        int chunks = (payload.length + 63) / 64;
        assertEquals(chunks, frames.size());
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int i = 0; i < chunks; i++) {
            // Frames come last chunk first, so chunk i is frame chunks - 1 - i and must carry
            // index i.
            byte[] frame = frames.get(chunks - 1 - i);
            assertEquals(i, frame[0]);
            assertEquals(crc8(Arrays.copyOf(frame, frame.length - 1)), frame[frame.length - 1] & 0xff);
            // Everything between the index byte and the CRC byte is chunk data.
            joined.write(frame, 1, frame.length - 2);
        }
        assertArrayEquals(payload, joined.toByteArray());
        // The reassembled payload must also end in its own CRC over the bytes before it.
        assertEquals(crc8(Arrays.copyOf(payload, payload.length - 1)), payload[payload.length - 1] & 0xff);
    }

    /**
     * Reads the sound back as a receiver would: a bit with two sine periods (three zero crossings)
     * is a 1, one with one period is a 0; characters are a start bit 0, eight data bits least
     * significant first and a stop bit 1; ten or more 1 bits between characters start a frame.
     */
    static List<byte[]> decode(short[] samples) {
        List<byte[]> frames = new ArrayList<>();
        ByteArrayOutputStream frame = null;
        int ones = 0;
        int bit = 0;
        int bits = samples.length / BIT;
        // The sound must be a whole number of bits.
        assertEquals(0, samples.length % BIT);
        while (bit < bits) {
            // Idle 1 bits are counted; ten or more before a start bit begin a new frame.
            if (bitAt(samples, bit) == 1) {
                ones++;
                bit++;
                continue;
            }
            if (ones >= 10) {
                frame = new ByteArrayOutputStream();
                // A null placeholder is filled with the frame's bytes as each character is read.
                frames.add(null);
            }
            ones = 0;
            int value = 0;
            // The data bits follow the start bit at index bit, least significant first.
            for (int i = 0; i < 8; i++) value |= bitAt(samples, bit + 1 + i) << i;
            assertEquals("stop bit", 1, bitAt(samples, bit + 9));
            frame.write(value);
            frames.set(frames.size() - 1, frame.toByteArray());
            // Skips the start bit, the eight data bits and the stop bit.
            bit += 10;
        }
        return frames;
    }

    private static int bitAt(short[] samples, int bit) {
        int crossings = 0;
        // Counts sign changes between neighbouring samples inside this bit only. A one-period bit
        // changes sign once and a two-period bit three times, so a threshold of 2 separates them.
        for (int k = bit * BIT; k < (bit + 1) * BIT - 1; k++) {
            if ((samples[k] >= 0) != (samples[k + 1] >= 0)) crossings++;
        }
        return crossings >= 2 ? 1 : 0;
    }
}
