/*
 * Runs measuring sessions end to end: each test fills MainActivity's form, starts it, builds
 * TheService from the intent that start sends, feeds amplitudes through Mic and checks the music
 * stream volume. Mic.play returns once the recording thread has taken each reading, so the volume
 * is asserted at once. The status text arrives through the main looper, so it is awaited with
 * Launch.until.
 */
package com.peltara.app;

import static org.junit.Assert.assertEquals;

import android.media.AudioManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

/** Amplitudes 10, 100, 1000 and 10000 are readings of 20, 40, 60 and 80 dB; the stream has 15 steps. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecordDemoTest {
    /**
     * A new Mic is built for each test instance and registers itself as the source of every
     * AudioRecord read, so the recording thread waits until the test plays an amplitude.
     */
    private final Mic mic = new Mic();
    private MainActivity a;
    private TheService service;

    @Test
    public void exactModeSetsTheVolumeFromEachReadingUntilMeasuringStops() throws Exception {
        measure("0,15,0", true, false);

        mic.play(1000);
        assertEquals(11, music());
        // The status shows the 60 dB reading and 11 of 15 steps.
        Launch.until(() -> status().equals("当前噪音大小：60分贝\n当前手机音量：11格/15格"));
        mic.play(100);
        assertEquals(7, music());

        a.stop();
        // Unblocks the read the recording thread is waiting in, so it can see the stop and blank
        // the status.
        mic.silence();
        Launch.until(() -> status().equals(" "));
    }

    @Test
    public void averagedModeAppliesTheMeanOfTwentyReadingsOnTheTwentyFirst() throws Exception {
        measure("0,15,0", false, false);
        int before = music();

        mic.play(100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
                10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000);
        assertEquals(before, music());
        mic.play(10);
        // Ten 40 dB and ten 80 dB readings average to 60 dB, which maps to 11 steps, as in the
        // exact test.
        assertEquals(11, music());
    }

    @Test
    public void reverseMirrorsAgainstMaxThenClampsToMinAndMax() throws Exception {
        // Adjust is -5, max 12 and min 4. The mirrored level is max minus the adjusted level, so
        // 14 clamps to 12 and 2 clamps to 4.
        measure("-5,12,4", true, true);

        mic.play(10); // -5 + 3 = -2, mirrored 14
        assertEquals(12, music());
        mic.play(100); // -5 + 7 = 2, mirrored 10
        assertEquals(10, music());
        mic.play(10000); // -5 + 15 = 10, mirrored 2
        assertEquals(4, music());
    }

    @Test
    public void readingBelowZeroDecibelsIsDropped() throws Exception {
        measure("0,15,0", true, false);

        mic.play(1000);
        mic.play(0);
        assertEquals(11, music());
        Launch.until(() -> status().startsWith("当前噪音大小：60分贝"));
    }

    @Test
    public void zeroDelayMeasuresWithoutPause() throws Exception {
        measure("0,15,0,0", true, false);

        mic.play(1000, 100);
        assertEquals(7, music());
    }

    /** Fills the form and starts measuring as Scanner does when a headset is plugged in. */
    private void measure(String numbers, boolean exact, boolean reverse) {
        ShadowSettings.setCanDrawOverlays(true);
        a = Launch.mainActivity();
        Launch.fillForm(a, numbers, exact, reverse);
        a.start();
        service = Robolectric.buildService(TheService.class, Launch.nextStartedService(TheService.class))
                .create().get();
    }

    private int music() {
        return service.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private String status() {
        return ((TextView) a.findViewById(R.id.textView5)).getText().toString();
    }
}
