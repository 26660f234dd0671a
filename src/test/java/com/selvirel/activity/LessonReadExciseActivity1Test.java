/*
 * Tests LessonReadExciseActivity1, the follow-read round started from the lesson screen. Each test
 * opens LessonInfoActivity for L1, taps bottom_center_view and builds the follow-read screen from
 * the intent started for request code 12. The round plays and records each sentence in turn from
 * microphone input set beforehand and retries a failed try once. It then shows a result view whose
 * average score is uploaded and handed back in the lessondata extra.
 */
package com.selvirel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.SignIn;
import com.selvirel.adapter.YHLessonInfoAdapter1;
import com.selvirel.entity.Content;
import com.selvirel.entity.Quiz;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.util.AppUtils;
import com.selvirel.util.FileUtils;
import com.selvirel.util.XmlParseUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LessonReadExciseActivity1Test {
    @Rule
    public final Lessons lessons = new Lessons();

    /**
     * The follow screen has its own sentence list, separate from the lesson screen's, so its
     * selected row is looked up here.
     */
    private static YHLessonInfoAdapter1.ItemHolder row(Activity screen) {
        return Lessons.selectedRow((ListView) screen.findViewById(R.id.activity_lesson_read_excise_centerview));
    }

    @Test
    public void followReadScoresEachSentenceUploadsAndHandsTheScoresBack() {
        // Signed in as demo so that the upload below lands under this user.
        Lessons.signIn("demo", "demo123");
        // the first try is silent (one retry), then a tone of each sentence's length
        Lessons.microphone(Lessons.silence(1400), Lessons.tone(1400), Lessons.tone(1650));
        LessonInfoActivity lesson = Robolectric.buildActivity(LessonInfoActivity.class, Lessons.lesson("L1")).setup().get();
        // Only the list's presence is awaited here, unlike the shown() wait in the lesson screen's
        // tests.
        Lessons.run(() -> lesson.findViewById(R.id.fragment_yhlesson_lists_view_listview) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));    // the teacher WAV is read
        lesson.findViewById(R.id.bottom_center_view).performClick();
        ShadowActivity.IntentForResult start = shadowOf(lesson).getNextStartedActivityForResult();
        // Request code 12 ties the result delivered below to this start.
        assertEquals(12, start.requestCode);
        LessonReadExciseActivity1 follow = Robolectric.buildActivity(LessonReadExciseActivity1.class, start.intent).setup().get();

        // after the 2 s notice the first sentence plays; pause stops it, continue plays it again
        Lessons.run(() -> row(follow) != null && row(follow).teacherAnim.getVisibility() == View.VISIBLE);
        // top_right toggles between pause and continue, and its label is checked after each tap.
        TextView pause = follow.findViewById(R.id.top_right);
        pause.performClick();
        assertEquals("继续", pause.getText().toString());
        // Pausing hides the playing animation, and continuing shows it again at once.
        assertEquals(View.GONE, row(follow).teacherAnim.getVisibility());
        pause.performClick();
        assertEquals("暂停", pause.getText().toString());
        assertEquals(View.VISIBLE, row(follow).teacherAnim.getVisibility());

        Lessons.run(() -> "请再说一次".equals(ShadowToast.getTextOfLatestToast()));    // silence: the row is tried again
        View result = follow.findViewById(R.id.activity_lesson_read_excise_resultview);
        Lessons.run(() -> result.getVisibility() == View.VISIBLE);
        // The user's avatar path reaches preferences once the result is shown.
        Lessons.run(() -> AppUtils.getPrefString(follow, "selvirel_user_head_path") != null);
        assertEquals("http://app.service.example/avatar/1.png", AppUtils.getPrefString(follow, "selvirel_user_head_path"));

        follow.findViewById(R.id.btn_look_score).performClick();
        assertTrue(follow.isFinishing());
        // Tapping btn_look_score sets RESULT_OK with the scored sentences and finishes the screen.
        Intent data = shadowOf(follow).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(follow).getResultCode());
        @SuppressWarnings("unchecked")
        List<Content> scored = (List<Content>) data.getSerializableExtra("lessondata");
        // Each sentence's score sits in its Content's audio field.
        int first = Integer.parseInt(scored.get(0).getAudio()), second = Integer.parseInt(scored.get(1).getAudio());
        assertTrue(first + " " + second, first >= 60 && second >= 60);
        // For example, 70 and 81 give 75.5; the 0.01 tolerance covers the two-decimal text.
        float average = (first + second) / 2f;
        assertEquals(average, Float.parseFloat(((TextView) follow.findViewById(R.id.tv_scoreValue)).getText().toString()), 0.01);
        // the server holds the uploaded average as this user's best for the lesson
        String rank = SignIn.reply(r -> ServiceLauncher.getScoreRank(Lessons.app(),
                "http://da.lessonhost.example/mbservice.php?ac=study&op=getrank&f=mobile", "L1", r));
        Quiz.Question me = XmlParseUtil.parseRank(Lessons.app(), rank).getQuestions().get(0);
        // The server holds the rounded average: Math.round(75.5f) gives 76.
        assertEquals("我 " + Math.round(average), me.getName() + " " + me.getScore());

        // the lesson screen shows the scored list
        shadowOf(lesson).receiveResult(start.intent, Activity.RESULT_OK, data);
        // Lets the lesson screen rebind its list after the result.
        Lessons.run(() -> true);
        ListView list = lesson.findViewById(R.id.fragment_yhlesson_lists_view_listview);
        YHLessonInfoAdapter1.ItemHolder second_row = (YHLessonInfoAdapter1.ItemHolder) list.getChildAt(1).getTag();
        // Row 1's head shows the second sentence's follow-read score.
        assertEquals(String.valueOf(second), second_row.itemHeadScore.getText().toString());
    }

    @Test
    public void theShownScoreKeepsTwoDecimalsWhereTheLocaleWritesADecimalComma() {
        Locale locale = Locale.getDefault();
        // Locale.GERMANY writes decimals with a comma, for example 56,67.
        Locale.setDefault(Locale.GERMANY);
        try {
            // buildActivity without setup gives a bare instance, and formatScore(56.666f) must
            // return the float 56.67 exactly.
            assertEquals(56.67f, Robolectric.buildActivity(LessonReadExciseActivity1.class).get().formatScore(56.666f), 0);
        } finally {
            // Restores the default so later tests in this JVM keep their locale.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void nothingRecordedIsTriedOnceMoreThenTheRoundGoesOnAndContinueStartsItAgain() {
        Lessons.signIn("demo", "demo123");
        Lessons.microphone(new byte[0]);    // the WAVs keep their header only and cannot be played
        // Both recordings of the round, record_wavs-0 and record_wavs-1, fail to play.
        for (int i = 0; i < 2; i++) {
            ShadowMediaPlayer.addException(DataSource.toDataSource(FileUtils.getRecorderDir() + "/record_wavs-" + i + ".wav"), new IOException("no audio"));
        }
        LessonInfoActivity lesson = Robolectric.buildActivity(LessonInfoActivity.class, Lessons.lesson("L1")).setup().get();
        Lessons.run(() -> lesson.findViewById(R.id.fragment_yhlesson_lists_view_listview) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        lesson.findViewById(R.id.bottom_center_view).performClick();
        LessonReadExciseActivity1 follow = Robolectric.buildActivity(LessonReadExciseActivity1.class,
                shadowOf(lesson).getNextStartedActivityForResult().intent).setup().get();
        // Waits until the round reaches the second of the two sentences.
        Lessons.run(() -> row(follow) != null && row(follow).selectedOrder.getText().toString().equals("2/2"));
        View result = follow.findViewById(R.id.activity_lesson_read_excise_resultview);
        Lessons.run(() -> result.getVisibility() == View.VISIBLE);
        // Nothing was scored, so the average shows as 0.0.
        assertEquals("0.0", ((TextView) follow.findViewById(R.id.tv_scoreValue)).getText().toString());

        // btn_continue hides the result and starts the round over at sentence 1 of 2.
        follow.findViewById(R.id.btn_continue).performClick();
        assertEquals(View.GONE, result.getVisibility());
        Lessons.run(() -> row(follow) != null && row(follow).teacherAnim.getVisibility() == View.VISIBLE);
        assertEquals("1/2", row(follow).selectedOrder.getText().toString());
    }
}
