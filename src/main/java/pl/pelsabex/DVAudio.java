/*
 * Plays WAV assets through one shared SoundPool, one stream per named channel, and estimates
 * whether each channel is still sounding. The constructor must run before any static method,
 * because it creates the pool and every map they read. setSound loads a file for a channel and
 * records its settings and length, optionally playing it once loading finishes. play, setSpeed,
 * setVolume and stop then act on that channel's latest stream. started and isPlaying judge
 * playback from uptime against the computed length rather than asking the pool.
 */
package pl.pelsabex;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.SystemClock;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * All state is static and keyed by channel name: loadedSounds holds sample ids from load(),
 * streamIds holds the stream id of the channel's latest play(), lengths the sound's length in ms at
 * speed 1, and playingUntil the uptime at which the channel's stream ends (Long.MAX_VALUE while it
 * loops) until it is stopped.
 */
public class DVAudio {
    static Context context;
    static SoundPool soundPool;
    static DVAudio single;

    static HashMap<String, Integer> loadedSounds;
    static HashMap<String, Integer> streamIds;
    static HashMap<String, Float> volumes;
    static HashMap<String, Float> speeds;
    static HashMap<String, Boolean> loops;
    static HashMap<String, Long> lengths;
    static HashMap<String, Long> playingUntil;

    static int[] pausedElements;

    public DVAudio(Context c) {
        context = c;
        single = this;

        loadedSounds = new HashMap<String, Integer>();
        streamIds = new HashMap<String, Integer>();
        volumes = new HashMap<String, Float>();
        speeds = new HashMap<String, Float>();
        loops = new HashMap<String, Boolean>();
        lengths = new HashMap<String, Long>();
        playingUntil = new HashMap<String, Long>();
        // The pool mixes at most 18 streams at once on the music stream.
        soundPool = new SoundPool(18, AudioManager.STREAM_MUSIC, 100);
    }

    static void setSound(final String channel, String soundFile, final float speed, final float volume, boolean play, final boolean loop) {
        Log.e("DVAudio", "setSound");
        Integer streamId = streamIds.get(channel);
        // Any stream the channel already has is stopped and its end time dropped before the new
        // sample replaces it.
        if (streamId != null) {
            soundPool.stop(streamId);
            playingUntil.remove(channel);
        }
        try {
            AssetFileDescriptor afd = context.getAssets().openFd("WinSoundsProd/" + soundFile + ".wav");
            final int soundId = soundPool.load(afd, 1);
            // The length comes from a second stream over the same descriptor, so the pool's load
            // and this header parse each read the file independently.
            long length = wavLength(afd.createInputStream());

            // SoundPool treats -1 as loop forever and 0 as play once.
            final int loopValue = (loop ? -1 : 0);
            loadedSounds.put(channel, soundId);
            volumes.put(channel, volume);
            speeds.put(channel, speed);
            loops.put(channel, loop);
            lengths.put(channel, length);

            if (play) {
                // Playing must wait for the load to finish, so it is started from the completion
                // callback rather than here.
                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        // The listener fires for every sample the pool loads, so only this call's
                        // sample id starts playback.
                        if (sampleId != soundId)
                            return; // another channel's sample
                        int streamId = DVAudio.soundPool.play(soundId, volume, volume, 1, loopValue, speed);
                        DVAudio.streamIds.put(channel, streamId);
                        started(channel, loop, speed);
                    }
                });
            }
        } catch (IOException ex) {
            Log.e("DVAudio", "exception: " + ex.getClass() + ": " + ex.getMessage());
        }
    }

    /**
     * The stored speed applies to later play calls, while a live stream has its rate changed
     * immediately.
     */
    static void setSpeed(String channel, float speed) {
        Log.e("DVAudio", "setSpeed");
        speeds.put(channel, speed);
        Integer streamId = streamIds.get(channel);
        if (streamId != null) {
            Log.e("DVAudio", "setRate");
            soundPool.setRate(streamId,speed);
        }
    }

    static void setVolume(String channel, float volume) {
        Log.e("DVAudio", "setVolume");
        volumes.put(channel, volume);
        Integer streamId = streamIds.get(channel);
        if (streamId != null) {
            soundPool.setVolume(streamId, volume, volume);
        }
    }

    /**
     * The end time is removed even when the channel has no stream, so isPlaying reports false
     * afterwards.
     */
    static void stop(String channel) {
        Integer streamId = streamIds.get(channel);
        if (streamId != null) {
            Log.e("DVAudio", "stopping!" + streamId.toString());
            soundPool.stop(streamId);
        }
        playingUntil.remove(channel);
        Log.e("DVAudio", "stop");
    }

    static void play(String channel) {
        Integer soundId = loadedSounds.get(channel);
        if (soundId != null) {
            // Volume, loop flag and speed are unboxed from the maps, which setSound fills together
            // with loadedSounds, so a loaded channel has all of them.
            int streamId = soundPool.play(soundId, volumes.get(channel), volumes.get(channel), 1, loops.get(channel) ? -1 : 0, speeds.get(channel));
            streamIds.put(channel, streamId);
            started(channel, loops.get(channel), speeds.get(channel));
        }
        Log.e("DVAudio", "play");
    }

    static boolean isPlaying(String channel) {
        Log.e("DVAudio", "isPlaying");
        Long until = playingUntil.get(channel);
        // A channel never started, stopped, or past its estimated end reports false.
        return until != null && SystemClock.uptimeMillis() < until;
    }

    // A looping sound plays until it is stopped, a one-shot for its length at its speed.
    private static void started(String channel, boolean loop, float speed) {
        // For example, a 2000 ms sound at speed 2 ends 1000 ms after now, while a loop never ends.
        playingUntil.put(channel, loop ? Long.MAX_VALUE : SystemClock.uptimeMillis() + (long) (lengths.get(channel) / speed));
    }

    // A WAV file's length in ms at speed 1: its data size over its byte rate.
    private static long wavLength(InputStream in) throws IOException {
        DataInputStream wav = new DataInputStream(in);
        try {
            // The reader assumes the fmt chunk comes before the data chunk, since byteRate is only
            // set there.
            wav.skipBytes(12); // "RIFF", file size, "WAVE"
            long byteRate = 0;
            while (true) {
                byte[] id = new byte[4];
                wav.readFully(id);
                // readInt is big-endian, so reversing the bytes yields the little-endian size
                // stored in WAV chunk headers.
                int size = Integer.reverseBytes(wav.readInt());
                String chunk = new String(id, "US-ASCII");
                if (chunk.equals("data")) {
                    // The multiplication is done in long so large sizes do not overflow, e.g.
                    // 176400 bytes at 88200 bytes per second gives 2000 ms.
                    return size * 1000L / byteRate;
                } else if (chunk.equals("fmt ")) {
                    wav.skipBytes(8); // format, channels, sample rate
                    byteRate = Integer.reverseBytes(wav.readInt());
                    // Twelve bytes of the fmt body were consumed, so the remaining size minus 12
                    // is skipped.
                    wav.skipBytes(size - 12);
                } else {
                    // Chunks are padded to an even length, so a 7-byte chunk skips 8 bytes.
                    wav.skipBytes(size + (size & 1));
                }
            }
        } finally {
            wav.close();
        }
    }

    static void getResponse() {
        Log.e("DVAudio", "getResponse");
    }

    static void stopAll() {
        // Only channels that setSound loaded are visited.
        Set<String> keys = loadedSounds.keySet();
        for (Iterator<String> i = keys.iterator(); i.hasNext();) {
            String key = i.next();
            Integer value = streamIds.get(key);
            // channels loaded but never played have no stream
            if (value != null) {
                soundPool.stop(value);
            }
        }
        // Clearing all end times makes isPlaying false for every channel.
        playingUntil.clear();
        Log.e("DVAudio", "stopAll");
    }

    static void pauseAll() {
        // autoPause pauses every active stream in the pool, and playAll resumes them with
        // autoResume.
        soundPool.autoPause();
        Log.e("DVAudio", "pauseAll");
    }

    static void playAll() {

        soundPool.autoResume();

        Log.e("DVAudio", "playAll");
    }

    static void playMe() {
        Log.e("DVAudio", "playMePlease");
    }

}
