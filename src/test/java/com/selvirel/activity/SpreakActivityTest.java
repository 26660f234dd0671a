/*
 * Robolectric tests of a lesson's speaking screen, opened with the intent the lesson list really
 * starts, against the SignIn.Server rule. The listen tab plays the teacher audio sentence by
 * sentence, marks each one with a colour span, and can loop. The follow-read tab shows a headset
 * tip and records the learner. Single practice scores one sentence on a long press. Sequence
 * practice plays each sentence, records the learner's turn, scores it, and reports averaged scores
 * on leaving. The microphone is faked with a tone or silence read at real-time pace, so several
 * tests sleep for real. Lesson files are cached and checked against the MD5 values carried in the
 * intent.
 */
package com.selvirel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.ServiceHost;
import com.selvirel.SignIn;
import com.selvirel.util.FileUtils;
import com.selvirel.util.Md5Util;
import com.selvirel.view.OnActivityToFragmentListener;
import com.selvirel.view.SpreakFollowReadFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpreakActivityTest {
    /**
     * Every test uses the application context to build intents and resolve strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final SignIn.Server server = new SignIn.Server();

    @Before
    public void setUp() {
        FileUtils.extractModelFile(app); // the service's start duty, done when the app starts
        // The teacher audio is given a 4000 ms duration so the players can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileUtils.getSingleDir() + "/L1.wav"), new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    /** The intent the lesson list starts the speaking screen with, for the course's first lesson. */
    private Intent lessonIntent() {
        // Course C1's lesson list is built first, because its row click produces the extras the
        // speaking screen needs.
        Intent intent = new Intent(app, LessonListActivity.class).putExtra("COURSE_ID", "C1").putExtra("COURSE_NAME", "Greetings and Small Talk");
        LessonListActivity list = Robolectric.buildActivity(LessonListActivity.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.my_read_course_lv);
        // Rows arrive asynchronously; the extra 100 ms of looper time lets the list lay out its
        // children, so getChildAt(0) is not null.
        ServiceHost.await(() -> rows.getAdapter().getCount() == 6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Clicking the first row's content starts the speaking screen, which Robolectric records
        // but does not launch.
        rows.getChildAt(0).findViewById(R.id.lession_item_content).performClick();
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it found.
        ServiceHost.await(() -> (started[0] = shadowOf(list).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Opens the lesson and waits until its teacher audio and model are loaded. */
    private SpreakActivity open() {
        return open(lessonIntent());
    }

    /**
     * The same intent can be opened twice, as the cache test does.
     */
    private static SpreakActivity open(Intent lesson) {
        SpreakActivity screen = Robolectric.buildActivity(SpreakActivity.class, lesson).setup().get();
        // The screen is ready when its teacher data field is set, the loading dialog has closed,
        // and row 0 of the listen list has text.
        ServiceHost.await(() -> ReflectionHelpers.getField(screen, "mTeacherData") != null
                && !ShadowDialog.getLatestDialog().isShowing() && listenText(screen).length() > 0);
        return screen;
    }

    /** The listen tab's text as a row shows it. */
    private static CharSequence listenText(SpreakActivity screen, int row) {
        ListView list = screen.findViewById(R.id.spreak_listen_lv);
        // A missing list, or one with too few rows, gives an empty text, so polling callers keep
        // waiting instead of failing.
        if (list == null || list.getAdapter().getCount() <= row) {
            return "";
        }
        // Builds a fresh row view, which reflects the adapter's current state.
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.spreak_listen_content)).getText();
    }

    private static CharSequence listenText(SpreakActivity screen) {
        return listenText(screen, 0);
    }

    private static String highlighted(SpreakActivity screen) {
        return highlighted(screen, 0);
    }

    private static String highlighted(SpreakActivity screen, int row) {
        CharSequence text = listenText(screen, row);
        // Unstyled text has nothing marked, and only the first foreground span is read.
        if (!(text instanceof Spanned)) {
            return null;
        }
        Spanned spanned = (Spanned) text;
        ForegroundColorSpan[] spans = spanned.getSpans(0, text.length(), ForegroundColorSpan.class);
        return spans.length == 0 ? null : text.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString();
    }

    private static int iconOf(SpreakActivity screen, int id) {
        // getCreatedFromResId names the drawable resource last set on the icon.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String textOf(SpreakActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The microphone: a tone (a voice) or silence, delivered at the pace of a real recording. */
    private static void microphone(boolean voice) {
        // The recorder reads this source on its own thread.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Counts samples across reads, so the sine wave continues without a jump between
            // buffers.
            private long sample;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                try {
                    // Sleeping size / 32 ms paces the reads: for example, a 3200-byte read takes
                    // 100 ms, matching 16000 samples a second of two bytes each.
                    Thread.sleep(size / 32); // 16 kHz, 16-bit: 32 bytes a millisecond
                } catch (InterruptedException e) {
                    // An interrupted read returns no bytes.
                    return 0;
                }
                // Writes whole 16-bit samples low byte first; an odd trailing byte is left as it
                // was.
                for (int i = 0; i + 1 < size; i += 2, sample++) {
                    // When voice is true, the value is a 220 Hz sine at a 16 kHz rate with
                    // amplitude 8000; otherwise it is 0.
                    short value = voice ? (short) (8000 * Math.sin(2 * Math.PI * 220 * sample / 16000)) : 0;
                    buffer[offset + i] = (byte) value;
                    buffer[offset + i + 1] = (byte) (value >> 8);
                }
                return size;
            }
        });
    }

    /** Switches to the follow-read tab and closes the headset tip it shows. */
    private static void followTab(SpreakActivity screen) {
        screen.findViewById(R.id.tab_spreak_read_layout).performClick();
        // The follow-read list must hold the lesson's two sentences before the tip is checked.
        ServiceHost.await(() -> followRows(screen) == 2);
        assertEquals(screen.getString(R.string.content_headset), dialogText());
        // The tip's OK button closes it before the test goes on.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
    }

    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_content)).getText().toString();
    }

    private static int followRows(SpreakActivity screen) {
        ListView list = screen.findViewById(R.id.spreak_read_lv);
        // The follow-read list has header or footer views, so its adapter is a
        // HeaderViewListAdapter and the sentence count comes from the wrapped adapter. A missing
        // list counts as zero.
        return list == null ? 0 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** A follow-read row as the list shows it. */
    private static View followRow(SpreakActivity screen, int position) {
        ListView list = screen.findViewById(R.id.spreak_read_lv);
        // Positions are those of the wrapped adapter, so header views are not counted.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(position, null, list);
    }

    private static String rowText(SpreakActivity screen, int position, int id) {
        // Each call builds the row again, so it shows the adapter's state after any click.
        return ((TextView) followRow(screen, position).findViewById(id)).getText().toString();
    }

    /** Lets real time pass for the recorder and the players' timers. */
    private static void pause(long millis) {
        try {
            // Real sleep, unlike idling the looper, lets the recorder thread and the players'
            // timers move on.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void release(View button) {
        // Only ACTION_UP is sent, because the press began with performLongClick and lifting the
        // finger ends the recording.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void listenTabPlaysTheSentencesInTurnWithHighlightAndLoop() {
        SpreakActivity screen = open();
        assertEquals("Saying Hello", textOf(screen, R.id.other_title_center));
        // Before playing, the centre label is spreak_start.
        assertEquals(app.getString(R.string.spreak_start), textOf(screen, R.id.bottom_center_text));

        View play = screen.findViewById(R.id.bottom_center_view);
        // The first click starts from sentence one, marks it, and sets the pause icon and the
        // continue label.
        play.performClick();
        assertEquals("Hello, how are you?", highlighted(screen));
        assertEquals(R.drawable.pause, iconOf(screen, R.id.bottom_center_icon));
        assertEquals(app.getString(R.string.spreak_continue), textOf(screen, R.id.bottom_center_text));
        // A second click stops playing, and the icon and label return to play and start.
        play.performClick();
        assertEquals(R.drawable.play, iconOf(screen, R.id.bottom_center_icon));
        assertEquals(app.getString(R.string.spreak_start), textOf(screen, R.id.bottom_center_text));

        // Looping: after the last sentence the first plays again.
        screen.findViewById(R.id.bottom_left_layout).performClick();
        // This first press of the mode button shows order_paly, the looping mode here.
        assertEquals(R.drawable.order_paly, iconOf(screen, R.id.bottom_left_view));
        play.performClick();
        // Waiting for the second sentence and then the first again proves that the run went round.
        ServiceHost.await(() -> "I am fine, thank you.".equals(highlighted(screen)));
        ServiceHost.await(() -> "Hello, how are you?".equals(highlighted(screen)));

        // Not looping: playing stops after the last sentence.
        screen.findViewById(R.id.bottom_left_layout).performClick();
        // Changing the mode while playing affects the current run, which stops on the last
        // sentence and leaves it marked.
        assertEquals(R.drawable.single_cycle, iconOf(screen, R.id.bottom_left_view));
        ServiceHost.await(() -> iconOf(screen, R.id.bottom_center_icon) == R.drawable.play);
        assertEquals("I am fine, thank you.", highlighted(screen));
    }

    @Test
    public void followTabShowsTheHeadsetTipAndSwitchesCaptions() {
        SpreakActivity screen = open();
        followTab(screen);
        assertEquals("Hello, how are you?", rowText(screen, 0, R.id.item_course_text));

        // In follow-read, the bottom-left button opens the caption chooser.
        screen.findViewById(R.id.bottom_left_layout).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.switch_captions_view).getVisibility());
        screen.findViewById(R.id.show_cn_view).performClick();
        assertEquals(app.getString(R.string.spreak_cn), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.captions_cn, iconOf(screen, R.id.bottom_left_view));
        // Choosing a caption closes the chooser window and switches row text to the lesson's
        // Chinese line.
        assertEquals(View.GONE, screen.findViewById(R.id.window_center_layout).getVisibility());
        assertEquals("你好，你好吗？", rowText(screen, 0, R.id.item_course_text));

        screen.findViewById(R.id.bottom_left_layout).performClick();
        screen.findViewById(R.id.off_captions_view).performClick();
        // Captions off leaves the row text empty.
        assertEquals("", rowText(screen, 0, R.id.item_course_text));
        screen.findViewById(R.id.bottom_left_layout).performClick();
        screen.findViewById(R.id.show_en_view).performClick();
        assertEquals("Hello, how are you?", rowText(screen, 0, R.id.item_course_text));

        // The chooser answers the same way in sequence practice.
        screen.findViewById(R.id.bottom_rigth_view).performClick();
        // bottom_rigth_view has switched to sequence practice, and the chooser is then used
        // exactly as before.
        screen.findViewById(R.id.bottom_left_layout).performClick();
        screen.findViewById(R.id.show_cn_view).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.window_center_layout).getVisibility());
        assertEquals(R.drawable.captions_cn, iconOf(screen, R.id.bottom_left_view));
        assertEquals("你好，你好吗？", rowText(screen, 0, R.id.item_course_text));
    }

    @Test
    public void singlePracticeRecordsScoresAndReplaysOneSentence() {
        // Name of the learner's recording of the first sentence; its media info lets the replay
        // below prepare it.
        String recording = FileUtils.getRecorderDir() + "/L1-0.wav";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording), new ShadowMediaPlayer.MediaInfo(1500, 0));
        SpreakActivity screen = open();
        followTab(screen);
        microphone(true);

        View button = screen.findViewById(R.id.bottom_center_view);
        // A long press starts recording the current sentence and opens the recording window with
        // its index and text.
        button.performLongClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.press_spreak_layout).getVisibility());
        assertEquals("1/2", textOf(screen, R.id.read_index_text));
        assertEquals("Hello, how are you?", textOf(screen, R.id.record_content_view));
        assertEquals(app.getString(R.string.press_up_stop), textOf(screen, R.id.bottom_center_text));
        // Records 1.5 s of tone in real time before the button is lifted.
        pause(1500);
        release(button);
        assertEquals(View.GONE, screen.findViewById(R.id.window_center_layout).getVisibility());
        // 800 ms of looper time lets the screen post the scoring toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(app.getString(R.string.tip_score_loading), ShadowToast.getTextOfLatestToast());
        // Scoring runs off the main thread, and the row's score text is filled when it returns.
        ServiceHost.await(() -> !rowText(screen, 0, R.id.item_course_score).isEmpty());
        String total = rowText(screen, 0, R.id.total_score);
        // The score line is get_score_text formatted with the total, and a tone earns more than
        // zero.
        assertEquals(app.getString(R.string.get_score_text, total), rowText(screen, 0, R.id.item_course_score));
        assertTrue(Integer.parseInt(total) > 0);

        View row = followRow(screen, 0);
        // Clicking the total opens the row's detail view and clicking the score closes it;
        // followRow is called again after each click to read the adapter's new state.
        row.findViewById(R.id.total_score_view).performClick();
        assertEquals(View.VISIBLE, followRow(screen, 0).findViewById(R.id.item_up_view).getVisibility());
        followRow(screen, 0).findViewById(R.id.item_course_score).performClick();
        assertEquals(View.GONE, followRow(screen, 0).findViewById(R.id.item_up_view).getVisibility());

        TextView sentence = followRow(screen, 0).findViewById(R.id.item_course_text);
        // While the recording is replayed, the sentence turns from black to rgb(141, 149, 82).
        assertEquals(Color.BLACK, sentence.getCurrentTextColor());
        followRow(screen, 0).findViewById(R.id.item_course_record_audio).performClick();
        assertEquals(Color.rgb(141, 149, 82), ((TextView) followRow(screen, 0).findViewById(R.id.item_course_text)).getCurrentTextColor());

        // Leaving after single practice gives only RESULT_CANCELED.
        screen.findViewById(R.id.other_title_left_layout).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aScoreWithNoWordLinesScoresTheSentence() {
        SpreakActivity screen = open();
        followTab(screen);
        // The fragment is found by type among the screen's fragments and called through
        // OnActivityToFragmentListener.
        OnActivityToFragmentListener follow = (OnActivityToFragmentListener) screen.getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof SpreakFollowReadFragment).findFirst().get();
        // A raw score line holding a total and five labelled values but no word lines still yields
        // its total, 86, as the returned text.
        assertEquals("86", follow.getStringValue("86 WB=+0.90 FY=+0.80 JZ=+0.70 ZY=+0.60 YD=+0.50", 1500));
        // The first row's content_score then shows 90.
        assertEquals("90", rowText(screen, 0, R.id.content_score));
    }

    /** Switches to sequence practice and starts the follow-read run. */
    private static void startSequence(SpreakActivity screen) {
        // Each press of bottom_rigth_view switches practice mode, confirmed here by the toast, the
        // icon and the press_down_start label.
        screen.findViewById(R.id.bottom_rigth_view).performClick();
        assertEquals(screen.getString(R.string.spreak_switch_sequence_practice), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.set_sequence_practice, iconOf(screen, R.id.bottom_rigth_view));
        assertEquals(screen.getString(R.string.press_down_start), textOf(screen, R.id.bottom_center_text));
        // In sequence mode a plain click, not a long press, starts the run at sentence 1 of 2.
        screen.findViewById(R.id.bottom_center_view).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.follow_read_study_layout).getVisibility());
        assertEquals("1/2", textOf(screen, R.id.follow_read_index_text));
        assertEquals("Hello, how are you?", textOf(screen, R.id.follow_record_content_view));
    }

    @Test
    public void sequenceFollowReadScoresEachSentenceAndReportsTheFollowScore() {
        // Media info for the first recording lets the run replay it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileUtils.getRecorderDir() + "/L1-0.wav"), new ShadowMediaPlayer.MediaInfo(1500, 0));
        SpreakActivity screen = open();
        followTab(screen);
        microphone(true);
        startSequence(screen);

        // The teacher's sentence plays, then the learner's turn is recorded and scored.
        ServiceHost.await(() -> textOf(screen, R.id.follow_read_index_text).equals("2/2"));
        // Reaching 2/2 means sentence one was played, recorded and scored, and its total is shown
        // as the previous item's score.
        String total = rowText(screen, 0, R.id.total_score);
        assertEquals(app.getString(R.string.pre_item_score, total), textOf(screen, R.id.follow_read_center_text));

        // Two clicks on play_iv switch its icon to pause_video_white and back to
        // play_source_press, and the second sentence is still current.
        screen.findViewById(R.id.play_iv).performClick();
        assertEquals(R.drawable.pause_video_white, iconOf(screen, R.id.play_iv));
        screen.findViewById(R.id.play_iv).performClick();
        assertEquals(R.drawable.play_source_press, iconOf(screen, R.id.play_iv));
        assertEquals("I am fine, thank you.", textOf(screen, R.id.follow_record_content_view));
        // follow_back_read ends the run and closes its window.
        screen.findViewById(R.id.follow_back_read).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.window_center_layout).getVisibility());

        // Leaving reports the averages over the lesson's two sentences.
        screen.findViewById(R.id.other_title_left_layout).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result holds five space-separated numbers. The first is the sum of sentence totals
        // divided by two with integer division; for example, 85 for the first sentence and nothing
        // for the second gives 85 / 2 = 42.
        String[] score = shadowOf(screen).getResultIntent().getStringExtra("follow_score").split(" ");
        assertEquals(5, score.length);
        assertEquals(Integer.parseInt(total) / 2, Integer.parseInt(score[0]));
    }

    @Test
    public void aPauseWhileATurnIsScoredHoldsTheRunAndAnotherTabStopsItsRecording() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileUtils.getRecorderDir() + "/L1-0.wav"), new ShadowMediaPlayer.MediaInfo(1500, 0));
        SpreakActivity screen = open();
        followTab(screen);
        microphone(true);
        startSequence(screen);

        // Paused as the first turn's scoring starts (its result not yet handed to the main thread).
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 15000; !app.getString(R.string.tip_score_loading).equals(ShadowToast.getTextOfLatestToast()); ) {
            assertTrue("no scoring", System.currentTimeMillis() < end);
            if (main.isIdle()) {
                pause(5);
            } else {
                main.runOneTask();
            }
        }
        // The pause lands while scoring is under way; the score still arrives, but the run stays
        // on sentence one.
        screen.findViewById(R.id.play_iv).performClick();
        ServiceHost.await(() -> !rowText(screen, 0, R.id.item_course_score).isEmpty());
        assertEquals("1/2", textOf(screen, R.id.follow_read_index_text));
        screen.findViewById(R.id.play_iv).performClick();    // going on starts the next sentence
        assertEquals("2/2", textOf(screen, R.id.follow_read_index_text));

        // The recorder field is set once the second sentence's recording has begun.
        ServiceHost.await(() -> ReflectionHelpers.getField(screen, "recorder") != null);
        // Leaving for the listen tab closes the window and clears both the recorder and its timer.
        screen.findViewById(R.id.tab_spreak_listen_layout).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.window_center_layout).getVisibility());
        assertNull(ReflectionHelpers.getField(screen, "recorder"));
        assertNull(ReflectionHelpers.getField(screen, "recordTimer"));
    }

    @Test
    public void aSilentTurnScoresZeroAndLeavingThenReportsNoScore() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileUtils.getRecorderDir() + "/L1-0.wav"), new ShadowMediaPlayer.MediaInfo(1500, 0));
        SpreakActivity screen = open();
        followTab(screen);
        // Silence makes the recorded turn score zero.
        microphone(false);
        startSequence(screen);
        ServiceHost.await(() -> textOf(screen, R.id.follow_read_index_text).equals("2/2"));
        // The silent first sentence scores 0.
        assertEquals(app.getString(R.string.get_score_text, "0"), rowText(screen, 0, R.id.item_course_score));
        screen.findViewById(R.id.follow_back_read).performClick();
        // With no score above zero, leaving sets RESULT_CANCELED and no result intent.
        screen.findViewById(R.id.other_title_left_layout).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertNull(shadowOf(screen).getResultIntent());
    }

    @Test
    public void cachedLessonFilesAreReusedWhenTheirMd5MatchesAndFetchedAgainWhenNot() throws Exception {
        Intent lesson = lessonIntent();
        // The first opening fetches the lesson files and caches them.
        open(lesson);
        File model = new File(FileUtils.getSingleDir() + "/L1.les");
        // Overwriting the model makes its MD5 differ from the one in the intent.
        Files.write(model.toPath(), "damaged".getBytes(StandardCharsets.UTF_8));

        // Clearing the service log keeps only the second opening's requests.
        shadowOf(app).clearStartedServices();
        Robolectric.buildActivity(SpreakActivity.class, lesson).setup();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> fetched = new ArrayList<>();
        for (Intent request : shadowOf(app).getAllStartedServices()) {
            fetched.add(request.getStringExtra("com.selvirel.activity.REQUEST_IP"));
        }
        // Only the damaged .les model is requested again; files whose MD5 still matches are
        // reused.
        assertEquals(List.of("http://data.example/lesson/L1.les"), fetched);
        // After the new download, the file's MD5 matches spreak_les_url_md5 again.
        ServiceHost.await(() -> lesson.getStringExtra("spreak_les_url_md5").equals(Md5Util.getFileMd5(model.getPath())));
    }

    @Test
    public void withTheServerDownTheScreenUnblocksAndRefusesToRecord() {
        Intent lesson = lessonIntent();
        // The intent was obtained while the server was up, so from here only the lesson files are
        // unreachable.
        server.server.stop();
        SpreakActivity screen = Robolectric.buildActivity(SpreakActivity.class, lesson).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // When loading fails, the loading dialog must close instead of blocking the screen, and no
        // listen text appears.
        ServiceHost.await(() -> !loading.isShowing());
        assertEquals("", listenText(screen).toString());

        screen.findViewById(R.id.tab_spreak_read_layout).performClick();
        ServiceHost.await(() -> screen.findViewById(R.id.spreak_read_lv) != null);
        // With no model loaded, a long press shows load_score_waiting and does not open the
        // recording window.
        screen.findViewById(R.id.bottom_center_view).performLongClick();
        assertEquals(app.getString(R.string.load_score_waiting), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.window_center_layout).getVisibility());
    }

    @Test
    public void aSpeakersPrefixStaysOutOfTheHighlightAndEachSpeakerHasARow() throws Exception {
        Intent lesson = lessonIntent();
        // A lesson file written by hand whose sentences start with a speaker prefix such as [A]:.
        File content = new File(FileUtils.getSingleDir() + "/L1.xat");
        content.getParentFile().mkdirs();
        Files.write(content.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><lesson><title>Saying Hello</title>"
                + "<teacher id=\"A\"><gender>female</gender></teacher><teacher id=\"B\"><gender>male</gender></teacher>"
                + "<s t=\"A\" st=\"00:00.300\" et=\"00:01.700\"><tt>你好</tt><ot>[A]:Hello, how are you?</ot><ps>hello how are you</ps></s>"
                + "<s t=\"B\" st=\"00:02.000\" et=\"00:03.650\"><tt>我很好</tt><ot>[B]:I am fine, thank you.</ot><ps>i am fine thank you</ps></s>"
                + "</lesson>").getBytes(StandardCharsets.UTF_8));
        // Putting the file's MD5 in the intent makes the screen reuse this file instead of
        // fetching one.
        lesson.putExtra("spreak_xat_url_md5", Md5Util.getFileMd5(content.getPath()));
        SpreakActivity screen = open(lesson);
        // The row shows the prefix, while the mark below covers only the sentence after it.
        assertEquals("[B]:I am fine, thank you.", listenText(screen, 1).toString());

        screen.findViewById(R.id.bottom_center_view).performClick();
        assertEquals("Hello, how are you?", highlighted(screen, 0));
        ServiceHost.await(() -> "I am fine, thank you.".equals(highlighted(screen, 1)));
        // When the second speaker's sentence plays, the listen list smooth-scrolls to row 1.
        assertEquals(1, shadowOf((ListView) screen.findViewById(R.id.spreak_listen_lv)).getSmoothScrolledPosition());
    }
}
