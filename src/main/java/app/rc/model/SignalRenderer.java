/*
 * Buffers the bytes given to write() and hands them to a single worker thread. The worker waits
 * until writes have paused, takes everything buffered as one frame, turns it into FSK samples and
 * passes them to the listener. pending, lastWrite and worker are guarded by the renderer's
 * monitor. worker is non-null only while a render is waiting, so a burst of writes shares one
 * thread and becomes one frame.
 */
package app.rc.model;

import java.io.ByteArrayOutputStream;

/**
 * Turns bytes into sound: 16-bit mono samples at 44100 Hz. Each byte goes as an asynchronous serial
 * character (a start bit 0, eight data bits least significant first, a stop bit 1), each bit
 * config.offset samples long, in binary FSK: a 1 is two whole sine periods within its bit, a 0 is
 * one. A frame starts with ten 1 bits so that a receiver finds the first start bit.
 * <p>
 * write() collects bytes. Once no write has come for PAUSE_MS, the renderer's own thread renders all
 * that it collected as one frame and hands it to the listener.
 */
public class SignalRenderer {

    /**
     * Called on the worker thread, not on the thread that wrote.
     */
    public interface Listener {
        void onRendered(short[] rendered);
    }

    private static final long PAUSE_MS = 100;
    private static final int PREAMBLE_BITS = 10;
    private static final double AMPLITUDE = 32000;

    private final ProtocolConfig config;
    private final Listener listener;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private long lastWrite;
    private Thread worker;

    public SignalRenderer(ProtocolConfig config, Listener listener) {
        this.config = config;
        this.listener = listener;
    }

    public synchronized void write(byte[] data) {
        pending.write(data, 0, data.length);
        lastWrite = System.currentTimeMillis();
        if (worker == null) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    renderWhenIdle();
                }
            });
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void renderWhenIdle() {
        byte[] frame;
        synchronized (this) {
            long wait;
            // write() never notifies, so the loop wakes only on timeouts; each write moves
            // lastWrite forward and so extends the wait.
            while ((wait = lastWrite + PAUSE_MS - System.currentTimeMillis()) > 0) {
                try {
                    // wait() gives up the monitor, so writes can keep adding to pending in the
                    // meantime.
                    wait(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
            frame = pending.toByteArray();
            pending.reset();
            // Clearing worker lets the next write start a fresh thread and a fresh frame.
            worker = null;
        }
        // Rendering and the callback run outside the lock, so writers are not blocked meanwhile.
        listener.onRendered(render(frame));
    }

    private short[] render(byte[] frame) {
        int bitSamples = config.offset;
        // Ten bits per byte after the preamble: 66 bytes with offset 98 give (10 + 660) * 98 =
        // 65660 samples.
        short[] out = new short[(PREAMBLE_BITS + frame.length * 10) * bitSamples];
        int pos = 0;
        for (int i = 0; i < PREAMBLE_BITS; i++) pos = bit(out, pos, 1, bitSamples);
        for (byte b : frame) {
            pos = bit(out, pos, 0, bitSamples);
            for (int i = 0; i < 8; i++) pos = bit(out, pos, (b >> i) & 1, bitSamples);
            pos = bit(out, pos, 1, bitSamples);
        }
        return out;
    }

    private static int bit(short[] out, int pos, int value, int bitSamples) {
        int periods = value == 1 ? 2 : 1;
        for (int k = 0; k < bitSamples; k++) {
            // Each bit restarts at phase zero, and a whole number of periods per bit keeps this in
            // line with where the previous bit ended.
            out[pos + k] = (short) Math.round(AMPLITUDE * Math.sin(2 * Math.PI * periods * k / bitSamples));
        }
        return pos + bitSamples;
    }
}
