/*
 * Drives LessonInfoActivity, the lesson screen, under Robolectric and checks what it shows, plays,
 * records, scores and downloads. Each test builds the activity from a Lessons.lesson(id) intent,
 * then waits through shown() until the sentence list has more than one row and 200 ms of looper
 * time have passed, and only then taps the buttons held by a row's ItemHolder. Microphone input is
 * set through Lessons.microphone before the screen opens, and unplayable recordings through
 * ShadowMediaPlayer.addException. The lesson's .isb, .wav, .les and .xat files stay in
 * FileUtils.getSingleDir() between opens within a test, so tests rewrite them to decide which ones
 * the next open keeps or fetches.
 */
package com.selvirel.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.ServiceHost;
import com.selvirel.SignIn;
import com.selvirel.adapter.YHLessonInfoAdapter1;
import com.selvirel.entity.Content;
import com.selvirel.kernel.SelvirelKernel;
import com.selvirel.util.FileUtils;
import com.selvirel.util.Md5Util;
import com.selvirel.util.itools.ScoreParser;
import com.selvirel.util.itools.VoisePlayingIcon;
import com.selvirel.view.dialog.LoadingDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Delayed main-looper work runs only when a test moves the clock with idleFor, which is why the
 * waits below give exact millisecond counts.
 */
@RunWith(RobolectricTestRunner.class)
public class LessonInfoActivityTest {
    @Rule
    public final Lessons lessons = new Lessons();

    /**
     * Every call builds a fresh activity, created, started and resumed by setup(), while files
     * saved by an earlier call are still on disk.
     */
    private LessonInfoActivity open(String id) {
        return shown(Robolectric.buildActivity(LessonInfoActivity.class, Lessons.lesson(id)).setup().get());
    }

    private static LessonInfoActivity shown(LessonInfoActivity screen) {
        // The null check comes first because findViewById gives null until the lesson content has
        // been added; more than one child means both L1 sentences are laid out.
        Lessons.run(() -> list(screen) != null && list(screen).getChildCount() > 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));    // the rows' listener comes 200 ms later
        return screen;
    }

    /**
     * A null result is meaningful here: the failure tests assert it to show that the lesson list
     * never appeared.
     */
    private static ListView list(LessonInfoActivity screen) {
        return screen.findViewById(R.id.fragment_yhlesson_lists_view_listview);
    }

    /**
     * Keeps the Thread object itself so the test can later check that the thread ended after the
     * view was hidden; a renamed or inaccessible field fails the test as an AssertionError.
     */
    private static Thread animation(VoisePlayingIcon icon) {
        try {
            java.lang.reflect.Field thread = VoisePlayingIcon.class.getDeclaredField("animThread");
            thread.setAccessible(true);
            return (Thread) thread.get(icon);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(View row) {
        // The adapter stores its ItemHolder as each row's tag.
        YHLessonInfoAdapter1.ItemHolder h = (YHLessonInfoAdapter1.ItemHolder) row.getTag();
        // Prefers selectedText when the holder has one, so the same helper reads both the selected
        // row and plain rows.
        return String.valueOf((h.selectedText != null ? h.selectedText : h.itemText).getText());
    }

    @Test
    public void opensTheLessonFromTheHomePageLink() {
        // Built without shown() so that the headset tip and the permission request can be checked
        // before the lesson content arrives.
        LessonInfoActivity screen = Robolectric.buildActivity(LessonInfoActivity.class, Lessons.lesson("L1")).setup().get();
        // the engine has its acoustic model from onCreate on, before the service (which also copies it) ever ran
        assertFalse(new SelvirelKernel().SelvirelRecSpeaker(new byte[320], "Hello").contains("acoustic model"));
        // Index 0 is the first dialog shown, the headset tip, which comes before the loading
        // dialog.
        TextView tip = ShadowDialog.getShownDialogs().get(0).findViewById(R.id.text_content);
        assertEquals(screen.getString(R.string.content_headset), tip.getText().toString());
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);

        // This is the same instance as above; shown() now waits for the two sentence rows.
        shown(screen);
        assertEquals("Saying Hello", ((TextView) screen.findViewById(R.id.other_title_center)).getText().toString());
        assertEquals("Hello, how are you?", text(list(screen).getChildAt(0)));
        assertEquals("I am fine, thank you.", text(list(screen).getChildAt(1)));
        // the three files are where the md5 check looks, the .isb converted to the teacher WAV
        for (String name : new String[]{"L1.isb", "L1.wav", "L1.les", "L1.xat"}) {
            // File.length() is 0 for a missing file, so this check proves that each file exists
            // and has content.
            assertTrue(name, new File(FileUtils.getSingleDir(), name).length() > 0);
        }
        // The latest dialog, opened after the tip, must have closed once everything arrived.
        assertFalse(((Dialog) ShadowDialog.getLatestDialog()).isShowing());
    }

    @Test
    public void sentenceIsPlayedRecordedScoredAndReplayed() {
        // Two recordings follow: the first hears a 1400 ms tone and the second 1400 ms of silence,
        // and the two scores asserted below depend on that order.
        Lessons.microphone(Lessons.tone(1400), Lessons.silence(1400));
        LessonInfoActivity screen = open("L1");
        YHLessonInfoAdapter1.ItemHolder row = Lessons.selectedRow(list(screen));

        // The teacher segment starts at once, so the animation is visible without any idling.
        row.playTeacherBtn.performClick();
        assertEquals(View.VISIBLE, row.teacherAnim.getVisibility());
        // Captured while playback runs, because the test needs the same Thread object after
        // playback ends.
        Thread anim = animation(row.teacherAnim);
        Lessons.run(() -> row.teacherAnim.getVisibility() == View.GONE);    // the segment's end stops it
        Lessons.run(() -> !anim.isAlive());    // and ends the animation's thread

        row.recordBtn.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));    // the recorder starts
        // Index 0 names the first recording made on this screen.
        File wav = new File(FileUtils.getRecorderDir(), "record_wavs-0.wav");
        // Busy-waits on the wall clock for up to 5 s, because the recorder writes from its own
        // thread in real time and idleFor does not advance that; the file must reach 44 + 1400 ×
        // 32 = 44,844 bytes.
        for (long end = System.currentTimeMillis() + 5000; wav.length() < 44 + 1400 * 32 && System.currentTimeMillis() < end; ) {
            Thread.yield();    // the microphone's tone reaches the file
        }
        // The limit works out to 1.5 × 1400 + 1000 = 3100 ms, so after 3050 ms the record
        // animation must still show, and the next 100 ms passes the limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3050));
        assertEquals(View.VISIBLE, row.recordAnim.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));    // its limit: 1.5 x 1400 ms + 1 s
        assertEquals(View.GONE, row.recordAnim.getVisibility());
        Lessons.run(() -> row.selectedHeadScore.length() > 0);
        // parseInt fails the test unless the score is shown as a whole number.
        int tone = Integer.parseInt(row.selectedHeadScore.getText().toString());
        assertTrue("tone scored " + tone, tone >= 60);
        Spanned sentence = (Spanned) row.selectedText.getText();
        // red[0] throws if no span was set, so scoring must colour at least one word; the first
        // span has to be red and cover just "you".
        ForegroundColorSpan[] red = sentence.getSpans(0, sentence.length(), ForegroundColorSpan.class);
        assertEquals(screen.getColor(R.color.red), red[0].getForegroundColor());
        assertEquals("you", sentence.subSequence(sentence.getSpanStart(red[0]), sentence.getSpanEnd(red[0])).toString());

        // Playing back the user's own recording shows the same teacherAnim view that the teacher's
        // audio uses.
        row.playStudentBtn.performClick();
        assertEquals(View.VISIBLE, row.teacherAnim.getVisibility());
        Lessons.run(() -> row.teacherAnim.getVisibility() == View.GONE);    // the own recording played to its end

        row.recordBtn.performClick();
        // Waits for the score to change from the tone's value; a silence that happened to score
        // the same would keep this condition false.
        Lessons.run(() -> !row.selectedHeadScore.getText().toString().equals(String.valueOf(tone)));
        int silence = Integer.parseInt(row.selectedHeadScore.getText().toString());
        assertTrue("silence scored " + silence, silence < 20);
        // A low score also brings up the retry toast.
        assertEquals("请再说一次", ShadowToast.getTextOfLatestToast());

        // ScoreParser is built with all six arguments null, and parseScore is driven on its own
        // with the 1400 ms length; the line carries only the total and its five labelled values.
        Content total = new ScoreParser(null, null, null, null, null, null)    // a total line and no word lines
                .parseScore(new Content(), "80 WB=+0.75 FY=+0.80 JZ=+0.70 ZY=+0.60 YD=+1.00", 1400);
        assertEquals("80", total.getAudio());
        assertEquals("100", total.getHint());
    }

    @Test
    public void nothingRecordedGivesTheRowBackForAnotherTry() {
        Lessons.microphone(new byte[0]);    // a microphone that hears nothing: the WAV keeps its header only
        // Any MediaPlayer given this recording's path throws this IOException from setDataSource.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FileUtils.getRecorderDir() + "/record_wavs-0.wav"), new IOException("no audio"));
        LessonInfoActivity screen = open("L1");
        YHLessonInfoAdapter1.ItemHolder row = Lessons.selectedRow(list(screen));
        row.recordBtn.performClick();
        // The retry toast is the signal the test waits on; the row is checked right after it
        // appears.
        Lessons.run(() -> "请再说一次".equals(ShadowToast.getTextOfLatestToast()));
        // The row is handed back: its buttons show again, the grading animation is gone and the
        // score reads 0.
        assertEquals(View.VISIBLE, row.selectedEventArea.getVisibility());
        assertEquals(View.GONE, row.gradeAnim.getVisibility());
        assertEquals("0", row.selectedHeadScore.getText().toString());
    }

    @Test
    public void translationAndCaptionModes() {
        LessonInfoActivity screen = open("L1");
        YHLessonInfoAdapter1.ItemHolder row = Lessons.selectedRow(list(screen));
        // The first press swaps the selected sentence to its translation and the button label to
        // En; the second press swaps them back.
        row.lanChangeBtn.performClick();
        assertEquals("你好，你好吗？", row.selectedText.getText().toString());
        assertEquals("En", row.lanChangeBtn.getText().toString());
        row.lanChangeBtn.performClick();
        assertEquals("Hello, how are you?", row.selectedText.getText().toString());

        // The captions panel that bottom_left_layout opens.
        View panel = screen.findViewById(R.id.window_center_layout);
        String[] shown = new String[3];
        // Modes run in this order: Chinese, English, off; shown[] collects row 1's text after each
        // one.
        int[] buttons = {R.id.show_cn_view, R.id.show_en_view, R.id.off_captions_view};
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.bottom_left_layout).performClick();
            assertEquals(View.VISIBLE, panel.getVisibility());
            screen.findViewById(buttons[i]).performClick();
            assertEquals(View.GONE, panel.getVisibility());
            // Lets pending main-looper work run so that row 1 is rebound before it is read.
            Lessons.run(() -> true);
            // Row 1 holds the second sentence, whose caption text each mode changes.
            shown[i] = text(list(screen).getChildAt(1));
        }
        // With captions off, the row's text is empty.
        assertArrayEquals(new String[]{"我很好，谢谢。", "I am fine, thank you.", ""}, shown);
        assertEquals(screen.getString(R.string.spreak_off), ShadowToast.getTextOfLatestToast());
        // getCreatedFromResId gives the resource the ImageView's drawable came from, so this
        // checks that the icon switched to captions_off.
        assertEquals(R.drawable.captions_off, shadowOf(((android.widget.ImageView) screen.findViewById(R.id.bottom_left_view))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void localCopyMatchingItsMd5IsKeptAndAMismatchingOneFetchedAgain() throws Exception {
        open("L1");
        File les = new File(FileUtils.getSingleDir(), "L1.les");
        File xat = new File(FileUtils.getSingleDir(), "L1.xat");
        // The md5 of the freshly downloaded .xat, kept to compare against after the refetch.
        String xatMd5 = Md5Util.getFileMd5(xat.getPath());
        assertNull(Md5Util.getFileMd5(FileUtils.getSingleDir()));    // there, but not a readable file
        // An old timestamp on the .les shows whether the next open rewrote it; setLastModified
        // returns false if it could not set the time.
        assertTrue(les.setLastModified(1000000));
        // The .xat no longer matches its md5, so the next open must fetch it again.
        Files.writeString(xat.toPath(), "<lesson><title>stale</title></lesson>");

        LessonInfoActivity again = open("L1");
        // The timestamp is unchanged, so the matching .les was kept.
        assertEquals(1000000, les.lastModified());
        assertEquals(xatMd5, Md5Util.getFileMd5(xat.getPath()));
        // The title comes from the refetched .xat, not from the stale one.
        assertEquals("Saying Hello", ((TextView) again.findViewById(R.id.other_title_center)).getText().toString());
    }

    @Test
    public void theBlockingDialogStaysUntilTheAudioTheModelAndTheSentencesAreAllIn() throws Exception {
        // The first open downloads all four files.
        open("L1");
        // only the model is fetched again: the dialog closes once it came
        Files.writeString(new File(FileUtils.getSingleDir(), "L1.les").toPath(), "stale");
        open("L1");
        // Only the .les was stale, so the dialog closes once it arrives.
        Lessons.run(() -> !ShadowDialog.getLatestDialog().isShowing());

        // only the model is kept: the dialog stays while the audio and the sentences come
        Files.writeString(new File(FileUtils.getSingleDir(), "L1.isb").toPath(), "stale");
        Files.writeString(new File(FileUtils.getSingleDir(), "L1.xat").toPath(), "stale");
        // Built without shown() so the dialog can be seen while the audio and the sentences are
        // still pending.
        LessonInfoActivity screen = Robolectric.buildActivity(LessonInfoActivity.class, Lessons.lesson("L1")).setup().get();
        // Waits until the LoadingDialog, which follows the headset tip, is the latest dialog.
        ServiceHost.await(() -> ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shown(screen);
        // shown() returned first, so the list came in before the dialog closed.
        Lessons.run(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sentencesComingWhileTheScreenIsAwayAreShownOnReturn() {
        ActivityController<LessonInfoActivity> away = Robolectric.buildActivity(LessonInfoActivity.class, Lessons.lesson("L1")).setup();
        // The screen is paused, stopped and has its state saved, so the lesson data arrives while
        // it is not in front.
        away.pause().stop().saveInstanceState(new Bundle());    // e.g. the home key while the lesson loads
        // The list view is added even while the screen is stopped.
        Lessons.run(() -> list(away.get()) != null);
        // Restart and resume bring the screen back, and row 0 must then show the first sentence.
        away.restart().resume();
        assertEquals("Hello, how are you?", text(list(shown(away.get())).getChildAt(0)));
    }

    @Test
    public void failuresLeaveNoBlockingDialog() {
        // an empty lesson message: nothing is fetched, no dialog blocks the screen
        LessonInfoActivity empty = Robolectric.buildActivity(LessonInfoActivity.class, Lessons.lesson("L99")).setup().get();
        SignIn.settle();
        // No service was started for the empty lesson, so no download began.
        assertNull(shadowOf(Lessons.app()).peekNextStartedService());
        assertFalse(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        assertNull(list(empty));

        // the message comes, then the server is down for the files: each failed download answers, the dialog closes
        LessonInfoActivity screen = Robolectric.buildActivity(LessonInfoActivity.class, Lessons.lesson("L1")).setup().get();
        // The server is stopped only once the loading dialog is up, so the file downloads fail
        // rather than the lesson message.
        Lessons.run(() -> ShadowDialog.getLatestDialog() instanceof LoadingDialog && ShadowDialog.getLatestDialog().isShowing());
        lessons.server.stop();
        Lessons.run(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Without the files, the list is never added.
        assertNull(list(screen));

        // the server down for the message too: nothing more happens
        int dialogs = ShadowDialog.getShownDialogs().size();
        // The server is still stopped, so the lesson message itself fails.
        LessonInfoActivity down = Robolectric.buildActivity(LessonInfoActivity.class, Lessons.lesson("L1")).setup().get();
        SignIn.settle();
        // Only one new dialog appears, the headset tip; no loading dialog follows it.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());    // the headset tip only
        assertNull(list(down));
    }
}
