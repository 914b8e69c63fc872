// Stand-in for TarsosDSP's Android part, which is not served: the microphone is read through
// android.media.AudioRecord (mono, 16-bit) as a stream and handed to the jar's AudioDispatcher,
// so that the jar's own processors do the audio work.
package be.tarsos.dsp.io.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.InputStream;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.io.TarsosDSPAudioFormat;
import be.tarsos.dsp.io.UniversalAudioInputStream;

public class AudioDispatcherFactory {
    public static AudioDispatcher fromDefaultMicrophone(int sampleRate, int audioBufferSize, int bufferOverlap) {
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, audioBufferSize * 2));
        audioRecord.startRecording();
        InputStream microphone = new InputStream() {
            @Override
            public int read(byte[] b, int off, int len) {
                int n = audioRecord.read(b, off, len);
                return n < 0 ? -1 : n;
            }

            @Override
            public int read() {
                byte[] one = new byte[1];
                return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
            }

            @Override
            public void close() {
                audioRecord.release();
            }
        };
        TarsosDSPAudioFormat format = new TarsosDSPAudioFormat(sampleRate, 16, 1, true, false);
        return new AudioDispatcher(new UniversalAudioInputStream(microphone, format), audioBufferSize, bufferOverlap);
    }
}
