package com.selvirel.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.widget.ListView;

import com.selvirel.ServiceHost;
import com.selvirel.SignIn;
import com.selvirel.adapter.YHLessonInfoAdapter1;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.util.FileUtils;
import com.selvirel.util.SessionStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * What the lesson screens' tests share: the stand-in server, a microphone that hears given clips,
 * media info for the teacher WAV and the recordings, and waiting while the main looper's clock runs.
 * Lesson L1 of the stand-in: "Hello, how are you?" (1400 ms) and "I am fine, thank you." (1650 ms).
 */
final class Lessons extends SignIn.Server {
    static final int[] L1_MS = {1400, 1650};

    @Override
    protected void before() {
        super.before();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileUtils.getSingleDir() + "/L1.wav"),
                new ShadowMediaPlayer.MediaInfo(3950, 0));
        for (int i = 0; i < L1_MS.length; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileUtils.getRecorderDir() + "/record_wavs-" + i + ".wav"),
                    new ShadowMediaPlayer.MediaInfo(L1_MS[i], 0));
        }
    }

    @Override
    protected void after() {
        // the service's download thread outlives it: let it finish what is queued before the next test's server comes
        SignIn.reply(r -> ServiceLauncher.getSpeakPageData(app(), "http://content.example/lesson/L1.les", r));
        super.after();
        ShadowAudioRecord.clearSource();
    }

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Hands on service intents and runs the main looper, its clock 100 ms on each round, until done
     * (30 s at most: the teacher's segments play in real time).
     */
    static void run(BooleanSupplier done) {
        for (int tries = 1; ; tries++) {
            try {
                ServiceHost.await(() -> {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    return done.getAsBoolean();
                });
                return;
            } catch (AssertionError e) {
                if (tries == 3) {
                    throw e;
                }
            }
        }
    }

    /** The n-th recording hears clips[n] (the last clip again after that), then nothing more. */
    static void microphone(byte[]... clips) {
        Map<AudioRecord, int[]> heard = new WeakHashMap<>();    // recording -> {clip, bytes heard}
        int[] recordings = {0};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                int[] at;
                synchronized (heard) {
                    at = heard.computeIfAbsent(record, r -> new int[]{Math.min(recordings[0]++, clips.length - 1), 0});
                }
                byte[] clip = clips[at[0]];
                int n = Math.min(size, clip.length - at[1]);
                if (n <= 0) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return 0;
                }
                System.arraycopy(clip, at[1], buffer, offset, n);
                at[1] += n;
                return n;
            }
        });
    }

    /** 16 kHz 16-bit PCM: a 220 Hz tone at the teacher's level, its last third much quieter. */
    static byte[] tone(int ms) {
        byte[] pcm = new byte[ms * 32];
        for (int n = 0; n < ms * 16; n++) {
            double level = n < ms * 16 * 2 / 3 ? 9000 : 900;
            short s = (short) (level * Math.sin(2 * Math.PI * 220 * n / 16000));
            pcm[2 * n] = (byte) s;
            pcm[2 * n + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    static byte[] silence(int ms) {
        return new byte[ms * 32];
    }

    /** The expanded row's views (the list's selected row). */
    static YHLessonInfoAdapter1.ItemHolder selectedRow(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            YHLessonInfoAdapter1.ItemHolder holder = (YHLessonInfoAdapter1.ItemHolder) list.getChildAt(i).getTag();
            if (holder.selectedText != null) {
                return holder;
            }
        }
        return null;
    }

    /** Signs in through the app's own login request and keeps the name, as the login screen does. */
    static void signIn(String user, String password) {
        SignIn.reply(r -> ServiceLauncher.startLogin(app(), "http://app.service.example/?z=app&m=login", user, password, "loginsubmit", r));
        SessionStore.getInstance().saveUserName(user);
    }

    static Intent lesson(String id) {
        // as the home page's Android.pushToLessonView(id) starts it (HomeWebsFragment)
        return new Intent(app(), LessonInfoActivity.class).putExtra("LESSONID", id);
    }
}
