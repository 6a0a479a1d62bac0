/*
 * Renders the activity's binary payload into audio samples, saves them as a WAV file next to the
 * template, and then offers to open it. The framing matches the live sender: 64-byte chunks, last
 * one first, each written as an index byte, the chunk and a CRC byte. Writes go to the sample
 * recorder, and the shared recording flag keeps one chunk in flight. Once recording is done,
 * recordedSamples is written out and the result is shown on the main thread.
 */
package app.rc.model;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import ua.com.torderen.rctimer.MainActivity;

public class WavExporter implements Runnable {
    public final MainActivity activity;
    public final Context context;

    public WavExporter(MainActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void run() {
        // The template's ".rc.json" suffix becomes ".wav", so "timer.rc.json" gives "timer.wav"; a
        // path without that suffix just gains ".wav".
        final File wavFile = new File(activity.templatePath.replace(".rc.json", "") + ".wav");
        Exception error = null;
        try {
            // Emptied before encoding; writeWavFile below reads this field once the last chunk has
            // finished.
            activity.recordedSamples = new short[]{};
            byte[] data = this.activity.buildBinaryPayload();
            // Payload goes out in 64-byte chunks, last chunk first
            int chunks = (int) Math.ceil(data.length / (double) 64);
            // Chunk order and CRC follow the live sender, so 150 bytes give indices 2, 1 and then
            // 0.
            for (int i = chunks - 1; i >= 0; i--) {
                int start = i * 64;
                int end = Math.min(start + 64, data.length);
                byte[] chunk = Arrays.copyOfRange(data, start, end);
                byte crc = (byte) this.activity.crcTable.compute((byte) i, chunk);
                while (activity.recording) {
                    Thread.sleep(100);
                }
                this.activity.recording = true;
                this.activity.sampleRecorder.write(new byte[]{(byte) i});
                this.activity.sampleRecorder.write(chunk);
                this.activity.sampleRecorder.write(new byte[]{crc});
                Thread.sleep(500);
            }
            // The final chunk must finish rendering before its samples are saved.
            while (this.activity.recording) {
                Thread.sleep(100);
            }
            MainActivity.writeWavFile(activity, activity.recordedSamples, wavFile);
        } catch (Exception e) {
            error = e;
        }
        final Exception failure = error;
        // Runs on the main thread even after a failure. The dialog appears only when the file was
        // written; a failure is told instead.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                activity.showProgress(false);
                if (failure != null) {
                    Toast.makeText(context, "Аудиофайл " + wavFile.getPath() + " не создан: "
                            + failure.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Аудиофайл создан");
                String msg = "Аудиофайл " + wavFile.getPath() + " создан. Открыть его в плеере?";
                builder.setMessage(msg);
                builder.setPositiveButton(android.R.string.yes, (new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            try {
                                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                m.invoke(null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // The data type lets any app that plays audio offer to open the file.
                        intent.setDataAndType(Uri.fromFile(wavFile), "audio/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(intent);
                    }
                }));
                builder.setNegativeButton(android.R.string.no, null);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.show();
            }
        });
    }
}
