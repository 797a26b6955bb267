/*
 * Measures ambient noise from the microphone and sets the music stream volume to follow it.
 * TheService creates an instance and calls getNoiseLevel, which opens a recorder and starts a
 * thread. Each pass of that thread reads a buffer, turns it into a decibel figure, hands it to
 * start and then waits MainActivity.delay milliseconds. start maps the figure to a volume level,
 * either per reading or from an average of 20 readings, clamps it to MainActivity's limits,
 * applies it through setVolume and posts a status text.
 */
package com.peltara.app;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;
import android.widget.TextView;

public class AudioRecordDemo {

    private static final String TAG = "AudioRecord";
    // 音频源：音频输入-麦克风
    private final static int AUDIO_INPUT = MediaRecorder.AudioSource.MIC;
    // 采样率
    static final int SAMPLE_RATE_IN_HZ = 8000;
    // 声道 默认
    private final static int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_DEFAULT;
    // 编码
    private final static int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    // 缓冲区大小

    static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, CHANNEL_CONFIG, AUDIO_FORMAT);

    AudioRecord mAudioRecord;

    /**
     * Holds 20 readings for the averaged mode; index counts how many are filled.
     */
    int[] volumes = new int[20];
    int index = 0;
    int nowvolume = 0;
    Context context;
    /**
     * Read from MainActivity.main at construction, so the activity must have run onCreate before
     * any instance is made; it is the top of the music stream's scale, used to scale decibels into
     * volume steps.
     */
    int theMaxVolume=((AudioManager) MainActivity.main.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);

    public AudioRecordDemo(Context context) {
        nowvolume = ((AudioManager) MainActivity.main.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
        this.context = context;
    }

    boolean isGetVoiceRun;
    Object mLock = new Object();

    public void getNoiseLevel() {
        // Guards only this instance against a second recording; each new instance starts with the
        // flag clear.
        if (isGetVoiceRun) {
            Log.e(TAG, "还在录着呢");
            return;
        }

        mAudioRecord = new AudioRecord(AUDIO_INPUT, SAMPLE_RATE_IN_HZ, CHANNEL_CONFIG, AUDIO_FORMAT, BUFFER_SIZE);
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e("sound", "mAudioRecord初始化失败");
            return;
        }
        isGetVoiceRun = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                mAudioRecord.startRecording();
                short[] buffer = new short[BUFFER_SIZE];
                while (isGetVoiceRun) {
                    //r是实际读取的数据长度，一般而言r会小于buffersize
                    int r = 0;

                    if (MainActivity.isRun) {
                        r = mAudioRecord.read(buffer, 0, BUFFER_SIZE);

                        long v = 0;
                        for (int i = 0; i < r; i++) {
                            v += buffer[i] * buffer[i];
                        }
                        // Mean square of the samples in decibels: for r samples all of amplitude
                        // 100, v/r is 10000 and the result is 40. Silence gives negative infinity,
                        // and a read returning zero or a negative code gives NaN or negative
                        // infinity, so the check below drops these.
                        double tmpvolume = 10 * Math.log10(v / (double) r);
                        if (tmpvolume >= 0) {
                            start(tmpvolume);
                        }
                        synchronized (mLock) {
                            try {
                                // This is a timed pause of MainActivity.delay milliseconds between
                                // measurements. A delay of 0 means no pause, as wait(0) never times out.
                                if (MainActivity.delay > 0)
                                    mLock.wait(MainActivity.delay);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Once the activity clears isRun, the loop blanks the status text and
                        // breaks, falling through to stop and release the recorder.
                        MainActivity.main.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ((TextView) MainActivity.main.findViewById(R.id.textView5)).setText(" ");
                            }
                        });
                        break;
                    }
                }

                mAudioRecord.stop();
                mAudioRecord.release();
                mAudioRecord = null;
            }
        }).start();
    }

    private void start(final double volume) {
        int loudness = MainActivity.adjust;
        if (MainActivity.isExact) {
            // The cast applies to volume before the multiply, and the division truncates: with
            // adjust 0, a 60 dB reading and a 15-step stream, 60*15/80 gives 11; reversed with
            // maxVolume 15 it becomes 4. Clamping comes after the reversal.
            loudness = MainActivity.adjust + (int) volume * theMaxVolume / 80;
            if (MainActivity.isReverse) {
                loudness = MainActivity.maxVolume - loudness;
            }
            if (loudness > MainActivity.maxVolume) {
                loudness = MainActivity.maxVolume;
            } else if (loudness < MainActivity.minVolume) {
                loudness = MainActivity.minVolume;
            }
            setVolume(loudness);
        } else {
            // After twenty readings are stored, the next call averages them with integer division,
            // applies the level, and starts a fresh array holding the current reading as its first
            // entry; a sum of 1000 gives 50, then 50*15/80 gives 9 steps.
            if (index == volumes.length) {
                int sum = 0;
                for (int i = 0; i < volumes.length; i++)
                    sum += volumes[i];
                loudness = MainActivity.adjust + sum / volumes.length * theMaxVolume / 80;
                if (MainActivity.isReverse) {
                    loudness = MainActivity.maxVolume - loudness;
                }
                if (loudness >= MainActivity.maxVolume) {
                    loudness = MainActivity.maxVolume;
                } else if (loudness <= MainActivity.minVolume) {
                    loudness = MainActivity.minVolume;
                }

                setVolume(loudness);

                index = 0;
                volumes = new int[20];

                volumes[index++] = (int) volume;
            } else {
                volumes[index++] = (int) volume;
            }
        }

        // Posted to the activity's handler because the text view must change on the UI thread; the
        // text also refreshes in averaged mode when no volume was set.
        MainActivity.main.handler.post(new Runnable() {

            @Override
            public void run() {
                ((TextView) MainActivity.main.findViewById(R.id.textView5)).setText("当前噪音大小：" + (int) volume + "分贝\n当前手机音量：" + nowvolume + "格/" + theMaxVolume+"格");
            }
        });
    }

    private void setVolume(int level) {
        nowvolume = level;
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, level, 0); // level:音量绝对值
    }

}
