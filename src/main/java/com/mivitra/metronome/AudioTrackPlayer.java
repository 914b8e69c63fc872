/*
 * Plays the metronome by streaming 16-bit mono PCM into two AudioTracks, one for the tone clips
 * and one for the human_* clips, each fed by its own background thread. The constructor loads the
 * clips from raw resources, builds both tracks and then sizes one note slot from the bpm
 * preference and the current jiezou_type_array row in Singleton. play() starts the tracks and
 * their fill loops; on each slot a loop reads Singleton's bar arrays to pick a clip and writes
 * exactly one slot's bytes with a blocking write. A position callback fires once per slot, counts
 * it and reports the count to the MetronomeActivity context. stop() ends the loops by leaving the
 * PLAYING state, and a tone-change broadcast swaps in new tone clips, even mid-play.
 */
package com.mivitra.metronome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AudioTrackPlayer {
    private final Context context;

    private String TAG = "jdoe";
    /**
     * Number of periodic position callbacks since stop() last reset it, passed to the activity on
     * every slot.
     */
    int play_count;

    SharedPreferences sp;

    /**
     * Volatile because the broadcast receiver replaces the whole list while the fill thread keeps
     * reading it; index 0 is blank, 1 normal, 2 stagger, 3 accent.
     */
    volatile ArrayList<byte[]> tone_array;
    /**
     * Indexed by pai_index, the beat in the bar; each clip is read in bytes_per_sound slices
     * starting at jiezou_index * bytes_per_sound.
     */
    ArrayList<byte[]> human_sound_array;

    AudioTrack audioTrack;
    AudioTrack humanAudioTrack;

    private Thread fillDataThread;
    private Thread human_sound_write_thread;
    private final ToneChangedBroadcastReceiver toneChangedBroadcastReceiver = new ToneChangedBroadcastReceiver();

    /**
     * Every write to either track is exactly bytes_per_sound bytes, so the slot length, not the
     * clip length, sets the tempo.
     */
    int bytes_per_sound;
    int frame_per_sound;

    //音频数据格式
    int sample_rate = 44100;                               //采样率
    int play_mode = AudioTrack.MODE_STREAM;         //AudioTrack 播放模式
    int channel_config = AudioFormat.CHANNEL_OUT_MONO;    //声道配置
    int channel_count = 1;                                //通道数
    int bits_per_sample_format = AudioFormat.ENCODING_PCM_16BIT;      //采样位格式
    int bits_per_sample = 16;                             //采样位格式

    int min_buffer_size=AudioTrack.getMinBufferSize(sample_rate, channel_config, bits_per_sample_format);
    //分配的AudioTrack缓冲区
    int real_buffer_size = sample_rate * channel_count * 2*2;

    public AudioTrackPlayer(Context context){
        this.context=context;
        sp = this.context.getSharedPreferences("config", Context.MODE_PRIVATE);

        configureToneData();
        configureHumanSound();
        initAudioTrack();
        initHumanAudioTrack();
        // Must run after both tracks exist, because on N and above it calls setBufferSizeInFrames
        // on them.
        configureBytesPerSound();

        // A broadcast with this action sent through LocalBroadcastManager rebuilds tone_array;
        // release() unregisters the receiver.
        IntentFilter intentFilter = new IntentFilter("铃声改变");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.registerReceiver(toneChangedBroadcastReceiver, intentFilter);
    }

    /**
     * Rebuilds tone_array from the "sound" preference. The new list is filled first and then put in
     * place, so a fill thread never reads a half-built one. If any read fails, nothing is added and
     * the list is empty.
     */
    void configureToneData(){
        ArrayList<byte[]> tone_array = new ArrayList<>();

        int sound_preference = sp.getInt("sound",0);
        int blank_id=context.getResources().getIdentifier("blank", "raw", context.getPackageName());
        int tone_accent=context.getResources().getIdentifier("tone_"+sound_preference+"_0","raw",context.getPackageName());
        int tone_stagger=context.getResources().getIdentifier("tone_"+sound_preference+"_1","raw",context.getPackageName());
        int tone_normal=context.getResources().getIdentifier("tone_"+sound_preference+"_2","raw",context.getPackageName());
        try {
            byte[] blank = readBytesFromRawFile(blank_id);
            byte[] accent = readBytesFromRawFile(tone_accent);
            byte[] stagger = readBytesFromRawFile(tone_stagger);
            byte[] normal = readBytesFromRawFile(tone_normal);
            //不能改变顺序
            tone_array.add(blank);
            tone_array.add(normal);
            tone_array.add(stagger);
            tone_array.add(accent);
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.tone_array = tone_array;
    }

    void configureHumanSound(){
        human_sound_array = new ArrayList<>();

        int[] human_numbers={R.raw.human_0,R.raw.human_1,R.raw.human_2,R.raw.human_3,R.raw.human_4,R.raw.human_5};

        for (int i = 0; i < human_numbers.length; i++) {
            // A failed read skips only that clip, so any later clips move down to lower indices.
            try {
                byte[] human_number = readBytesFromRawFile(human_numbers[i]);
                human_sound_array.add(human_number);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private byte[] readBytesFromRawFile(int rawFileId) throws IOException{
        InputStream in = context.getResources().openRawResource(rawFileId);
        int length = in.available();
        byte[] bytes = new byte[length];
        in.read(bytes);
        in.close();
        return bytes;
    }

    void configureBytesPerSound() {
        // 16-bit mono at 44100 Hz gives 88200 bytes per second.
        int bytes_per_second  = sample_rate * channel_count * bits_per_sample  / 8; // 每秒钟数据帧byte大小
        int bpm = sp.getInt("bpm",60);
        float seconds_per_beat=(float)60/bpm;
        Singleton singleton = Singleton.getInstance();
        // The length of the current jiezou_type_array row is the number of note slots in each
        // beat.
        int notes_per_beat= singleton.jiezou_type_array[singleton.getJiezou_type()].length;

        // 需要计算frame_per_sound，bytes_per_sound需要是frame_per_sound的倍数
        int bytes_per_frame = channel_count * (bits_per_sample / 8);
        // The cast comes before the division, so bytes are rounded and frames then truncated.
        // Example: bpm 60 and 4 notes give 88200 × 1.0 / 4 + 0.5 = 22050.5 → 22050 bytes → 11025
        // frames; bpm 120 and 3 notes give 14700 bytes → 7350 frames. Rebuilding bytes_per_sound
        // from whole frames keeps each write on a 2-byte sample boundary.
        frame_per_sound = (int)(bytes_per_second * seconds_per_beat / notes_per_beat + 0.5) / bytes_per_frame;
        bytes_per_sound = bytes_per_frame * frame_per_sound;
        // Limits each buffer to three slots, e.g. 33075 frames at bpm 60 with 4 notes, so blocking
        // writes run at most about three notes ahead of what is heard; below N the full buffer
        // stays in use.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            audioTrack.setBufferSizeInFrames(frame_per_sound*3);
            humanAudioTrack.setBufferSizeInFrames(frame_per_sound*3);
        }
    }
    
    //初始化传输流的 AudioTrack
    public void initAudioTrack() {

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            audioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(bits_per_sample_format)
                            .setSampleRate(sample_rate)
                            .setChannelMask(channel_config)
                            .build())
                    .setTransferMode(play_mode)
                    .setBufferSizeInBytes(real_buffer_size)
                    .build();
        } else {

            audioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,//指定在流类型
                    sample_rate,//采样率
                    channel_config,//声道配置
                    bits_per_sample_format,//设置音频数据格式
                    real_buffer_size,  //分配的缓冲区大小
                    play_mode); //模式: 数据流模式。你必须以不断写入数据（“流”）的方式AudioTrack。另一种模式是静态缓冲区模式（MODE_STATIC），在MODE_STATIC它先将所有的音频数据传输到音频接收器的缓冲区中。

        }
    }

    void initHumanAudioTrack() {

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            humanAudioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(bits_per_sample_format)
                            .setSampleRate(sample_rate)
                            .setChannelMask(channel_config)
                            .build())
                    .setTransferMode(play_mode)
                    .setBufferSizeInBytes(real_buffer_size)
                    .build();
        } else {

            humanAudioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,//指定在流类型
                    sample_rate,//采样率
                    channel_config,//声道配置
                    bits_per_sample_format,//设置音频数据格式
                    real_buffer_size,  //分配的缓冲区大小
                    play_mode); //模式: 数据流模式。你必须以不断写入数据（“流”）的方式AudioTrack。另一种模式是静态缓冲区模式（MODE_STATIC），在MODE_STATIC它先将所有的音频数据传输到音频接收器的缓冲区中。
        }
    }

    public void play() {
        // The period equals the frames written per slot, so the listener fires once per note slot.
        audioTrack.setPositionNotificationPeriod(frame_per_sound);
        audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack audioTrack) {
            }

            @Override
            public void onPeriodicNotification(AudioTrack audioTrack) {
                play_count++;
                onPeriodicNotificationMethod();
            }
        });

        Singleton singleton=Singleton.getInstance();
        // Human clips play only for VIP users, and then only if the human_sound preference is on;
        // it defaults to on.
        boolean human_sound = singleton.isVIP() ? sp.getBoolean("human_sound",true):false;
        if (human_sound) {
            // Each track is started before its fill loop, because a loop runs only while its track
            // reports PLAYING and would exit at once otherwise.
            humanAudioTrack.play();
            fillHumanSoundBufferWithData();
        }
        audioTrack.play();
        fillBufferWithData();
        // Reports the first slot at once with the current play_count; the listener reports each
        // following slot as its period passes.
        onPeriodicNotificationMethod();
    }

    //填充节奏音轨缓冲区
    void fillBufferWithData(){
        fillDataThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Singleton singleton = Singleton.getInstance();
                // i counts slots since this loop began; Singleton is read again on every slot, so
                // changes to the bar or the row apply from the next write.
                int i = 0;
                while (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    int num = singleton.jiezou_type_array[singleton.getJiezou_type()].length;
                    // pai_index is the beat in the bar and jiezou_index the note in the beat.
                    // Example: 2 notes per beat and paihao_up_array[paihao] = 4; slot 5 gives beat
                    // 5 / 2 % 4 = 2 and note 5 % 2 = 1.
                    int pai_index = i / num % singleton.paihao_up_array[singleton.paihao];
                    // A beat whose indicator entry isn't 1, or a note whose row entry isn't 1,
                    // still gets a slot, but a blank one, so the timing holds.
                    if (singleton.indicator_state_array[pai_index] == 1) {
                        int jiezou_index = i % num;
                        if (singleton.jiezou_type_array[singleton.getJiezou_type()][jiezou_index] == 1) {
                            writeDataToBuffer(singleton.jiezou_block_state_array[jiezou_index]);
                        } else {
                            writeDataToBuffer(0);
                        }
                    } else {
                        writeDataToBuffer(0);
                    }
                    i++;
                }
            }
        });
        fillDataThread.start();
    }

    void writeDataToBuffer(int data_index){
        // Each write skips the first 44 bytes of the clip and sends one slot, so a clip needs at
        // least 44 + bytes_per_sound bytes. In stream mode the write blocks until the track has
        // room, which paces the loop to playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            audioTrack.write(tone_array.get(data_index),44, bytes_per_sound, AudioTrack.WRITE_BLOCKING);
        else
            audioTrack.write(tone_array.get(data_index),44, bytes_per_sound);
    }

    //填充人声缓冲区
    void fillHumanSoundBufferWithData() {

        human_sound_write_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Singleton singleton = Singleton.getInstance();

                int i = 0;
                while (humanAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    // Same slot arithmetic as fillBufferWithData, so slot i on both tracks means
                    // the same beat and note.
                    int num = singleton.jiezou_type_array[singleton.getJiezou_type()].length;
                    int pai_index = i / num % singleton.paihao_up_array[singleton.paihao];
                    if (singleton.indicator_state_array[pai_index] == 1) {
                        int jiezou_index = i % num;
                        writeDataToHumanAudioTrackBuffer(pai_index, jiezou_index, false);
                    } else {
                        // A muted beat still takes one blank slot, which keeps this track in step
                        // with the tone track.
                        writeDataToHumanAudioTrackBuffer(0, 0, true);
                    }
                    i++;
                }
            }
        });
        human_sound_write_thread.start();

    }

    void writeDataToHumanAudioTrackBuffer(int pai_index, int jiezou_index, boolean write_silence_data) {
        if (write_silence_data) {
            // Silence is read from offset 0 of the blank tone clip, not from 44.
            humanAudioTrack.write(tone_array.get(0), 0, bytes_per_sound);
        } else {
            // Reads the jiezou_index-th slice of the beat's clip; with 22050-byte slots, note 1
            // starts at byte 22050, so a clip needs notes × bytes_per_sound bytes to cover every
            // note.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                humanAudioTrack.write(human_sound_array.get(pai_index), jiezou_index * bytes_per_sound, bytes_per_sound, AudioTrack.WRITE_BLOCKING);
            else
                humanAudioTrack.write(human_sound_array.get(pai_index), jiezou_index * bytes_per_sound, bytes_per_sound);
        }
    }

    /**
     * Stopping ends the fill loops, whose condition is PLAYING, and waits for them to finish, so a
     * quick restart never runs beside an old one. Flush discards queued data, so the next play
     * starts fresh. play_count resets only when the rhythm track was playing.
     */
    public void stop(){
        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.stop();//停止播放audioTrack
            join(fillDataThread);
            play_count=0;
            audioTrack.flush();
        }
        if (humanAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            humanAudioTrack.stop();//停止播放audioTrack
            join(human_sound_write_thread);
            humanAudioTrack.flush();
        }
    }

    /**
     * If the wait is interrupted, the interrupt flag is set again so callers can still see it, and
     * stop() carries on without the thread having finished.
     */
    private void join(Thread thread) {
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Stops playback, stops listening for tone changes and frees both tracks. The player can't be
     * used after this.
     */
    public void release(){
        stop();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(toneChangedBroadcastReceiver);
        audioTrack.release();
        humanAudioTrack.release();
    }

    /**
     * The context must be a MetronomeActivity, or the cast throws.
     */
    void onPeriodicNotificationMethod() {
        ((MetronomeActivity)context).onPeriodicNotificationMethod(play_count);
    }

    private class ToneChangedBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A running fill loop picks up the new clips on its next write, because it fetches
            // tone_array again each time.
            configureToneData();
        }
    }
}
