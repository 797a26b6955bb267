package com.peltara.app;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The microphone for ShadowAudioRecord: each read fills the whole buffer with the next amplitude
 * played, so a reading is 20 * log10(amplitude) dB. A read waits until an amplitude is played.
 */
final class Mic implements ShadowAudioRecord.AudioRecordSource {
    private final BlockingQueue<Short> amplitudes = new LinkedBlockingQueue<>();
    // The first read that waits takes the first permit, so a permit stands for a reading handled.
    private final Semaphore reads = new Semaphore(-1);

    Mic() {
        ShadowAudioRecord.setSource(this);
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        reads.release();
        try {
            Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, amplitudes.take());
        } catch (InterruptedException e) {
            return 0;
        }
        return sizeInShorts;
    }

    /** Plays one reading per amplitude and returns once the recording thread has handled them all. */
    void play(int... amplitude) throws InterruptedException {
        for (int a : amplitude) {
            amplitudes.add((short) a);
        }
        assertTrue(reads.tryAcquire(amplitude.length, 10, TimeUnit.SECONDS));
    }

    /** Lets a waiting read return silence, a reading that is dropped, without waiting for it. */
    void silence() {
        amplitudes.add((short) 0);
    }
}
