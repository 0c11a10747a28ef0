/*
 * Robolectric tests of DVAudio's named sound channels: loading, playing, looping, stopping and the
 * timing of one-shot sounds. Each test first starts the activity through
 * CahiersCollege6emeTest.start. played reads the sound pool shadow's record of plays.
 * loadCompletes plays the device's part by calling the pool's load listener directly.
 */
package pl.pelsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.welsavio.poranabobasa.CahiersCollege6emeTest;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** The game's sound channels, driven as the native game drives them once the activity runs. */
@RunWith(RobolectricTestRunner.class)
public class DVAudioTest {

    @Before
    public void startTheGame() {
        CahiersCollege6emeTest.start();
    }

    private static List<Playback> played() {
        return ReflectionHelpers.getField(shadowOf(DVAudio.soundPool), "playedSounds");
    }

    /** Plays the device, which tells the pool that this sample has loaded. */
    private static void loadCompletes(int sampleId) {
        SoundPool.OnLoadCompleteListener listener = ReflectionHelpers.getField(shadowOf(DVAudio.soundPool), "listener");
        listener.onLoadComplete(DVAudio.soundPool, sampleId, 0);
    }

    @Test
    public void setSoundPlaysOnceLoadedWithItsVolumeSpeedAndLoop() {
        // Going by the checks below, the arguments are channel, file, speed, volume, play once
        // loaded, and loop.
        DVAudio.setSound("music", "beep", 1.5f, 0.4f, true, true);
        // Nothing plays until the pool reports that the sample has loaded.
        assertTrue(played().isEmpty());
        assertFalse(DVAudio.isPlaying("music"));

        int sample = DVAudio.loadedSounds.get("music");
        loadCompletes(sample);
        // The Playback fields are the sample, left and right volume 0.4, priority 1, loop -1
        // (meaning forever) and rate 1.5.
        assertEquals(Arrays.asList(new Playback(sample, 0.4f, 0.4f, 1, -1, 1.5f)), played());
        assertTrue(DVAudio.isPlaying("music"));

        // Another channel's sample loads; on a device it has its own id (Robolectric gives each 0).
        DVAudio.setSound("click", "beep", 1f, 1f, false, false);
        // A load event for a different sample id must not start the music channel again.
        loadCompletes(sample + 1);
        assertEquals("another sample's load plays nothing", 1, played().size());
    }

    @Test
    public void aLoopingChannelPlaysUntilStoppedWithItsLatestSpeedAndVolume() {
        DVAudio.setSound("music", "beep", 1f, 1f, false, true);
        DVAudio.setSpeed("music", 0.5f);
        DVAudio.setVolume("music", 0.2f);
        DVAudio.play("music");
        int sample = DVAudio.loadedSounds.get("music");
        // play uses the speed and volume set after setSound, 0.5 and 0.2, not the ones given to
        // setSound.
        assertEquals(Arrays.asList(new Playback(sample, 0.2f, 0.2f, 1, -1, 0.5f)), played());

        // After a minute of clock time, a looping channel still counts as playing.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        assertTrue(DVAudio.isPlaying("music"));
        DVAudio.stop("music");
        assertFalse(DVAudio.isPlaying("music"));

        DVAudio.play("music");
        DVAudio.setSound("music", "beep", 1f, 1f, false, true);
        assertFalse("setSound stops the channel's stream", DVAudio.isPlaying("music"));
    }

    @Test
    public void aOneShotStopsPlayingOnceItsLengthAtItsSpeedHasPassed() {
        DVAudio.setSound("click", "beep", 2f, 1f, false, false); // 250 ms, at double speed 125 ms
        DVAudio.play("click");
        // At 120 ms of its 125 ms the one-shot still counts as playing, and at 130 ms it no longer
        // does.
        ShadowSystemClock.advanceBy(Duration.ofMillis(120));
        assertTrue(DVAudio.isPlaying("click"));
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        assertFalse(DVAudio.isPlaying("click"));
    }

    @Test
    public void aMissingSoundFileIsLoggedAndNothingIsLoaded() {
        // No file named missing exists, so setSound logs the FileNotFoundException under the
        // DVAudio tag and leaves the channel without a sample.
        DVAudio.setSound("voice", "missing", 1f, 1f, true, false);
        assertNull(DVAudio.loadedSounds.get("voice"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DVAudio");
        assertTrue(logs.get(logs.size() - 1).msg.startsWith("exception: class java.io.FileNotFoundException"));
    }

    @Test
    public void stopAllStopsPlayedChannelsAndSkipsThoseNeverPlayed() {
        DVAudio.setSound("music", "beep", 1f, 1f, false, true);
        // click is set up but never played, and stopAll must pass over it without failing.
        DVAudio.setSound("click", "beep", 1f, 1f, false, false);
        DVAudio.play("music");
        DVAudio.stopAll();
        assertFalse(DVAudio.isPlaying("music"));
    }
}
