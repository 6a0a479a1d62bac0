/*
 * Sends the activity's binary payload through its playback renderer on a worker thread, then
 * reports back on the main thread. The payload is split into 64-byte chunks, and each is framed as
 * an index byte, the chunk and a CRC byte. The shared playing flag keeps one chunk in flight: it
 * is set here, and the loop waits until it is cleared elsewhere.
 */
package app.rc.model;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.Arrays;

import ua.com.torderen.rctimer.MainActivity;

public class AudioSender implements Runnable {
    public final MainActivity activity;

    public AudioSender(MainActivity activity) {
        this.activity = activity;

    }

    @Override
    public void run() {
        Exception error = null;
        try {
            byte[] data = this.activity.buildBinaryPayload();
            // Payload goes out in 64-byte chunks, last chunk first
            int chunks = (int) Math.ceil(data.length / (double) 64);
            // For 150 bytes, chunks is 3: index 2 carries bytes 128 to 149, then indices 1 and 0
            // follow. An empty payload sends nothing.
            for (int i = chunks - 1; i >= 0; i--) {
                int start = i * 64;
                int end = Math.min(start + 64, data.length);
                byte[] chunk = Arrays.copyOfRange(data, start, end);
                // The CRC covers the chunk index together with the chunk's bytes.
                byte crc = (byte) this.activity.crcTable.compute((byte) i, chunk);
                while (this.activity.playing) {
                    Thread.sleep(100);
                }
                this.activity.playing = true;
                this.activity.playbackRenderer.write(new byte[]{(byte) i});
                this.activity.playbackRenderer.write(chunk);
                this.activity.playbackRenderer.write(new byte[]{crc});
                Thread.sleep(500);
            }
            // Waits for the last chunk to finish before the progress indicator is hidden.
            while (this.activity.playing) {
                Thread.sleep(100);
            }
            Thread.sleep(200);
        } catch (Exception e) {
            error = e;
        }
        final Exception failure = error;
        // Posted even when sending throws, so the progress indicator is always hidden, and a
        // failure is told.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                activity.showProgress(false);
                if (failure != null) Toast.makeText(activity, "Передача прервана: "
                        + failure.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
