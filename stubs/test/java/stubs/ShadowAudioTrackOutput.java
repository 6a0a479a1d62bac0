/*
 * Stand-in for the phone's sound output: a Robolectric shadow of android.media.AudioTrack, registered
 * for every run in robolectric.properties. It takes the short[] samples written (and keeps them in
 * played, so a run can read what was played), so a static track counts as loaded and plays; once
 * it plays it reports the marker set with setNotificationMarkerPosition to the track's listener, as
 * the hardware does when the data has played.
 */
package stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(AudioTrack.class)
public class ShadowAudioTrackOutput extends ShadowAudioTrack {

    /** The samples of every track written, one entry a write, in order. */
    public static final List<short[]> played = new ArrayList<>();

    @RealObject
    private AudioTrack track;
    private int framesWritten;
    private int marker;
    private AudioTrack.OnPlaybackPositionUpdateListener listener;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
                                     boolean isBlocking) {
        synchronized (played) {
            played.add(Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts));
        }
        framesWritten += sizeInShorts;
        return sizeInShorts;
    }

    @Implementation
    protected int setNotificationMarkerPosition(int markerInFrames) {
        marker = markerInFrames;
        return AudioTrack.SUCCESS;
    }

    @Implementation
    protected void setPlaybackPositionUpdateListener(AudioTrack.OnPlaybackPositionUpdateListener listener,
                                                     android.os.Handler handler) {
        this.listener = listener;
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        // Unlike AudioTrack, which calls the listener later on the handler's thread once playback
        // reaches the marker, this stub calls it at once inside play() and ignores the handler.
        if (listener != null && marker > 0 && marker <= framesWritten) listener.onMarkerReached(track);
    }
}
