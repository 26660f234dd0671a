/*
 * Tests the lesson-card screen for course C1. The first test signs in and uploads scores for L1 to
 * L3 through ServiceLauncher before starting the screen. It then checks that the ViewPager adapter
 * holds six cards and that the three scored cards colour their scores good, normal and low. Card 3
 * must show the unlocked image and card 4 the lock with its score hidden. A card's rank and lesson
 * buttons must produce intents for that lesson. The second test checks that an unknown course id
 * or a stopped server leaves the pager without an adapter.
 */
package com.selvirel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.selvirel.R;
import com.selvirel.ServiceHost;
import com.selvirel.SignIn;
import com.selvirel.adapter.LessonCardPagerAdapter;
import com.selvirel.service.ServiceLauncher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YHLessonsListActivityTest {
    @Rule
    public final CourseScreens screens = new CourseScreens();

    /**
     * Sends one score upload for the given lesson id and total, with fixed values for the
     * remaining arguments, through SignIn.reply, which supplies the receiver the call needs.
     */
    private static void score(String lesson, String total) {
        SignIn.reply(r -> ServiceLauncher.uploadSpeakPracticeScore(app(), "http://da.lessons.example/mbservice.php?ac=study&op=setscore&f=mobile",
                lesson, total, "80", "", "70", "90", "30", "0", "0", lesson, r));
    }

    /**
     * Robolectric's application context, used by the static helper where no activity exists yet.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void cardsShowScoreColourOrLockAndLeadToRankAndLesson() {
        // Signing in comes before the uploads and before the screen is started.
        SignIn.reply(r -> ServiceLauncher.startLogin(app(), "http://app.service.example/?z=app&m=login", "demo", "demo123", "loginsubmit", r));
        // Totals 85, 65 and 40 give cards 0 to 2 one score colour each, matched in order by the
        // colours array below: good, normal, low.
        score("L1", "85");
        score("L2", "65");
        score("L3", "40");
        YHLessonsListActivity activity = CourseScreens.start(YHLessonsListActivity.class, "COURSEID", "C1", "COURSENAME", "Greetings and Small Talk");
        ViewPager pager = activity.findViewById(R.id.activity_yhlessons_list_viewpager);
        // The adapter is set once lessons arrive, and the wait also requires more than three pager
        // children before any card is inspected.
        ServiceHost.await(() -> pager.getAdapter() != null && pager.getChildCount() > 3);
        LessonCardPagerAdapter cards = (LessonCardPagerAdapter) pager.getAdapter();
        assertEquals(6, cards.getCount());
        CardView first = cards.getCardView(0);
        assertEquals("Saying Hello", ((TextView) first.findViewById(R.id.adapter_card_pager_title)).getText().toString());
        // The page label shows position plus one over the card count, so card 0 of six reads 1/6.
        assertEquals("1/6", ((TextView) first.findViewById(R.id.adapter_card_pager_pagesnum)).getText().toString());
        int[] colours = {R.color.score_good, R.color.score_normal, R.color.score_low};
        for (int i = 0; i < 3; i++) {
            TextView score = cards.getCardView(i).findViewById(R.id.adapter_card_pager_score);
            assertEquals(activity.getColor(colours[i]), score.getCurrentTextColor());
        }
        assertEquals("85", ((TextView) first.findViewById(R.id.adapter_card_pager_score)).getText().toString());
        // Card 3 has no uploaded score yet shows unlock_new, unlike card 4, which is checked
        // further down.
        ImageView open = cards.getCardView(3).findViewById(R.id.adapter_card_pager_lock);
        assertEquals(R.drawable.unlock_new, shadowOf(open.getDrawable()).getCreatedFromResId());

        // Both buttons on card 0 start activities carrying LESSONID L1, and CourseScreens.next
        // returns each started intent in turn.
        first.findViewById(R.id.adapter_card_pager_rankBtn).performClick();
        Intent rank = CourseScreens.next(activity);
        assertEquals(LessonRankInfoActivity.class.getName(), rank.getComponent().getClassName());
        assertEquals("L1", rank.getStringExtra("LESSONID"));
        first.findViewById(R.id.adapter_card_pager_glessonBtn).performClick();
        Intent lesson = CourseScreens.next(activity);
        assertEquals(LessonInfoActivity.class.getName(), lesson.getComponent().getClassName());
        assertEquals("L1", lesson.getStringExtra("LESSONID"));

        // The pager moves to card 4 without animation, and idling the main looper lets that page
        // be created before it is read.
        pager.setCurrentItem(4, false);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView locked = cards.getCardView(4).findViewById(R.id.adapter_card_pager_lock);
        assertEquals(R.drawable.lock, shadowOf(locked.getDrawable()).getCreatedFromResId());
        // A locked card hides its score with INVISIBLE rather than removing it.
        assertEquals(View.INVISIBLE, cards.getCardView(4).findViewById(R.id.adapter_card_pager_score).getVisibility());
    }

    @Test
    public void anUnknownCourseOrNoAnswerShowsNoCards() {
        // C9 is a course the server has no lessons for, so once loading ends the pager still has
        // no adapter.
        YHLessonsListActivity unknown = CourseScreens.start(YHLessonsListActivity.class, "COURSEID", "C9");
        ServiceHost.await(() -> unknown.loadingDialog == null);
        assertNull(((ViewPager) unknown.findViewById(R.id.activity_yhlessons_list_viewpager)).getAdapter());

        // Stopping the server makes the C1 request fail, and again no adapter is set.
        screens.server.stop();
        YHLessonsListActivity down = CourseScreens.start(YHLessonsListActivity.class, "COURSEID", "C1");
        ServiceHost.await(() -> down.loadingDialog == null);
        assertNull(((ViewPager) down.findViewById(R.id.activity_yhlessons_list_viewpager)).getAdapter());
    }
}
