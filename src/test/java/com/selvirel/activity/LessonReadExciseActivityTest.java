/*
 * Robolectric tests of the read-aloud exercise screen for lesson L1. setUp fetches the lesson's
 * two files through ServiceLauncher, converts the .isb file to a WAV, registers that WAV with
 * ShadowMediaPlayer, and starts the activity with both paths as extras. The first test follows the
 * screen's own timing on the main looper: a prompt dialog that is gone after two seconds, then the
 * teacher animation, then a recording phase marked by blue text and a WAV file, and finally black
 * text and the event area. The other tests check that a row click leaves the order label at 1/2,
 * that the title's left button finishes the screen, and that VoiceRecorder reports an early stop
 * exactly once.
 */
package com.selvirel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.ServiceHost;
import com.selvirel.SignIn;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.util.ContentParser;
import com.selvirel.util.FileUtils;
import com.selvirel.util.itools.VoiceRecorder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LessonReadExciseActivityTest {
    /**
     * As a JUnit rule, the server is started before setUp runs its downloads and is torn down
     * after each test.
     */
    @Rule
    public final SignIn.Server server = new SignIn.Server();
    private LessonReadExciseActivity activity;

    @Before
    public void setUp() {
        // The lesson's files as the lesson screen downloads them before it opens this one.
        String xat = download("http://content.example/lesson/L1.xat");
        // The converted WAV path, not the .isb path, is what the activity receives, so it is also
        // the source the shadow player must know.
        String wav = ContentParser.convertIsbToWav(download("http://content.example/lesson/L1.isb"));
        // MediaInfo(60000, 0) gives the shadow player a 60 000 ms duration and a 0 ms preparation
        // delay for this source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The isb extra carries the converted WAV path rather than the downloaded .isb file.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonReadExciseActivity.class)
                .putExtra("LESSONID", "L1").putExtra("spreak_xat_url", xat).putExtra("spreak_isb_url", wav);
        // setup() runs create, start, resume and visible, so the list and the first prompt already
        // exist when each test begins.
        activity = Robolectric.buildActivity(LessonReadExciseActivity.class, intent).setup().get();
    }

    /**
     * Starts the service's page-data request and waits until its ResultReceiver stores the
     * RESPONSE_RESULT string, which callers use as a local file path. The one-element array lets
     * the anonymous receiver hand its result out. With a null Handler, the receiver runs
     * onReceiveResult on the thread that sends it, and ServiceHost.await polls until the result is
     * non-null.
     */
    private static String download(String url) {
        String[] path = new String[1];
        ServiceLauncher.getSpeakPageData(RuntimeEnvironment.getApplication(), url, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                path[0] = resultData.getString("com.selvirel.activity.RESPONSE_RESULT");
            }
        });
        ServiceHost.await(() -> path[0] != null);
        return path[0];
    }

    /** Runs the main looper's clock on until done holds (10 s of real time at most). */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Each round checks done first, then fails once 10 000 ms of wall time have passed, then
        // moves the paused looper clock 50 ms on. The 20 ms sleep gives background threads time to
        // progress between rounds.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void promptThenTeacherThenRecordingOfTheFirstSentence() throws InterruptedException {
        ListView list = activity.findViewById(R.id.activity_lesson_read_excise_centerview);
        // Two rows, one for each sentence of lesson L1.
        assertEquals(2, list.getAdapter().getCount());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // Moving the looper clock 2000 ms on lets the prompt's delayed dismissal run; the teacher
        // animation is visible afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(prompt.isShowing());
        assertEquals(View.VISIBLE, view(R.id.lesson_list_selected_item_playTeacherAnim).getVisibility());

        // Blue text marks the recording phase of the first sentence. The teacher part plays in
        // real time, so a polling loop is needed here rather than a single idle.
        until(() -> ((TextView) view(R.id.lesson_list_selected_item_textview)).getCurrentTextColor() == Color.BLUE);
        assertEquals(View.VISIBLE, view(R.id.lesson_list_selected_item_recordAnim).getVisibility());
        // The 0 in record_wavs-0.wav is the first sentence's index.
        assertTrue(new File(FileUtils.getLessonDir() + "/record_wavs-0.wav").exists());
        // The recording ends when its animation turns GONE. After that the text is black again and
        // the event area is shown.
        until(() -> view(R.id.lesson_list_selected_item_recordAnim).getVisibility() == View.GONE);
        assertEquals(Color.BLACK, ((TextView) view(R.id.lesson_list_selected_item_textview)).getCurrentTextColor());
        assertEquals(View.VISIBLE, view(R.id.lesson_list_selected_item_eventArea).getVisibility());
    }

    @Test
    public void rowsStayLockedAndBackCloses() {
        ListView list = activity.findViewById(R.id.activity_lesson_read_excise_centerview);
        // Clicking the second row and idling leaves the order label at 1/2, so a click does not
        // change the current sentence.
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1/2", ((TextView) view(R.id.lesson_list_selected_item_order)).getText().toString());
        view(R.id.other_title_left).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecordingStoppedBeforeItsTimeEndsOnce() {
        int[] ends = new int[1];
        VoiceRecorder recorder = new VoiceRecorder();
        // 1000 ms is the recording's length. The test later idles 2000 ms, past that length, to
        // catch any second end message from the timer.
        recorder.duration = 1000;
        recorder.start(FileUtils.getLessonDir() + "/record_wavs-early.wav", new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only messages with what == 1000 are counted; the test treats these as the end
                // signal.
                ends[0] += msg.what == 1000 ? 1 : 0;
            }
        });
        // stop(true) ends the recording before its 1000 ms are up. Exactly one end message must
        // follow, with no second one when the time expires.
        recorder.stop(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));    // past the recording's time
        assertEquals(1, ends[0]);
    }
}
