/*
 * Checks LessonRankInfoActivity's score board for lesson L1 against the Lessons rule's server.
 * upload() submits a total as the signed-in user, and board() opens the screen and renders each
 * row as rank, name and score, marking the user's own row by its play_color background.
 */
package com.selvirel.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.SignIn;
import com.selvirel.service.ServiceLauncher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LessonRankInfoActivityTest {
    @Rule
    public final Lessons lessons = new Lessons();

    /**
     * Only the lesson id and the total vary; the other arguments are fixed, and the lesson id is
     * passed again as the last string.
     */
    private static void upload(String lesson, String total) {
        SignIn.reply(r -> ServiceLauncher.uploadSpeakPracticeScore(Lessons.app(), "http://score.example/playserver.php?do=submitscore&z=app",
                lesson, total, "0", "99", "0", "99", "5", "0", "0", lesson, r));
    }

    /** Each row as "rank name score", the highlighted one marked with *. */
    private static List<String> board() {
        LessonRankInfoActivity screen = Robolectric.buildActivity(LessonRankInfoActivity.class,
                new Intent(Lessons.app(), LessonRankInfoActivity.class).putExtra("LESSONID", "L1")).setup().get();
        assertEquals("分数PK榜", ((TextView) screen.findViewById(R.id.other_title_center)).getText().toString());
        ListView list = screen.findViewById(R.id.activity_lesson_rank_info_listview);
        Lessons.run(() -> list.getChildCount() > 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only a ColorDrawable in play_color counts as the user's own row; any other
            // background does not.
            boolean mine = row.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) row.getBackground()).getColor() == screen.getColor(R.color.play_color);
            rows.add(text(row, R.id.item_lesson_ranklist_ranking) + " " + text(row, R.id.item_lesson_ranklist_account) + " "
                    + text(row, R.id.item_lesson_ranklist_score) + (mine ? "*" : ""));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void scoreBoardRanksTheLessonsScoresWithTheUsersOwnRow() {
        // Registers amy, who uploads 90 for L1 and 99 for L2 before demo signs back in; only the
        // L1 score appears on L1's board.
        SignIn.reply(r -> ServiceLauncher.startRegistration(Lessons.app(), "https://api.example/?z=app&m=register",
                "amy", "amy123", "amy123", "amy@example.com", "", r));
        Lessons.signIn("amy", "amy123");
        upload("L1", "90");
        upload("L2", "99");
        Lessons.signIn("demo", "demo123");

        // not practised yet: the own row comes last, without a place or a score
        assertEquals(List.of("1 amy 90", "暂无名次 我 暂无成绩*"), board());

        upload("L1", "70");
        upload("L1", "56.67");    // a user's best score counts, as a whole number
        assertEquals(List.of("1 amy 90", "2 我 70*"), board());
    }
}
