/*
 * Drives LessonListActivity, the list of a course's lessons, under Robolectric against the
 * SignIn.Server rule. Tests open the list with COURSE_ID and COURSE_NAME extras, wait until its
 * adapter holds the expected lesson count, then read each row's title, lock icon and score. Lock
 * state and scores come from rows in the lesson content provider: unlock() writes them directly,
 * and an open list follows provider changes. Tapping a lesson starts SpreakActivity for a result;
 * comeBack() delivers its follow score, which the list stores and uploads, and serverScore() reads
 * it back. Row 4 and the title bar's right button also stay behind login and institution binding.
 */
package com.selvirel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.ServiceHost;
import com.selvirel.SignIn;
import com.selvirel.adapter.LessonAdapter;
import com.selvirel.db.DbColumns;
import com.selvirel.entity.Credentials;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.util.SessionStore;
import com.selvirel.util.XmlParseUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LessonListActivityTest {
    /**
     * Used both as the COURSE_NAME extra and as belong_to_pkg_title in unlock(), so inserted rows
     * belong to the course the list shows.
     */
    private static final String COURSE = "Greetings and Small Talk";
    /**
     * Handed to ServiceLauncher.getSpeakPracticeScore in serverScore().
     */
    private static final String SCORES = "http://da.lessons.example/mbservice.php?ac=study&op=getscore&f=mobile";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Its inner server is stopped in the last test so that every request fails.
     */
    @Rule
    public final SignIn.Server server = new SignIn.Server();

    /** Opens the list as the home tab's scan result does, and waits for its lessons. */
    private LessonListActivity open(String courseId, String name, int lessons) {
        Intent intent = new Intent(app, LessonListActivity.class).putExtra("COURSE_ID", courseId).putExtra("COURSE_NAME", name);
        LessonListActivity list = Robolectric.buildActivity(LessonListActivity.class, intent).setup().get();
        // Waits until the adapter holds exactly the expected number of lessons, for example 6 for
        // C1 and 1 for C2.
        ServiceHost.await(() -> rows(list).getAdapter().getCount() == lessons);
        // Rows are laid out only after this step, and getChildAt returns laid-out children only.
        settle(list);
        return list;
    }

    /** Lays the list out again, as the next frame on a device would. */
    private static void settle(LessonListActivity list) {
        // 100 ms of main-looper time lets pending layout and provider callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static ListView rows(LessonListActivity list) {
        return list.findViewById(R.id.my_read_course_lv);
    }

    private static View row(LessonListActivity list, int position, int id) {
        // The child index matches the adapter position only while the first row is on top; these
        // tests never scroll.
        return rows(list).getChildAt(position).findViewById(id);
    }

    private static String text(LessonListActivity list, int position, int id) {
        return ((TextView) row(list, position, id)).getText().toString();
    }

    private static int icon(LessonListActivity list, int position) {
        // getCreatedFromResId tells which drawable resource the icon came from, such as
        // R.drawable.lock or R.drawable.unlock.
        return shadowOf(((ImageView) row(list, position, R.id.lession_item_image)).getDrawable()).getCreatedFromResId();
    }

    /** Marks a lesson of the course open in the provider, as an earlier visit would have. */
    private void unlock(String lessonId, String score) {
        ContentValues values = new ContentValues();
        values.put("belong_to_pkg_title", COURSE);
        values.put("lesson_file_id", lessonId);
        // A value of "1" opens the lesson; the score may be empty, which leaves the lesson open
        // with no score, as unlock("L2", "") does below.
        values.put("lesson_is_open", "1");
        values.put("lesson_type", Boolean.FALSE);
        values.put("lesson_score", score);
        // Inserted through the resolver, so the list's observer on LESSON_URI hears of it.
        app.getContentResolver().insert(DbColumns.LESSON_URI, values);
    }

    /** Signs in on the login screen. */
    private void signIn(Intent login) {
        // login is either the intent the list started or a plain one from signIn().
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) screen.findViewById(R.id.input_login_accout_et)).setText("demo");
        ((EditText) screen.findViewById(R.id.input_login_password_et)).setText("demo123");
        screen.findViewById(R.id.finish_login_btn).performClick();
        // Sign-in is done once SessionStore holds the new user name.
        ServiceHost.await(() -> "demo".equals(SessionStore.getInstance().getUserName()));
        // Clears activities started during sign-in, so later getNextStartedActivity checks see
        // only the list's own starts.
        shadowOf(app).clearNextStartedActivities();
    }

    private void signIn() {
        signIn(new Intent(app, LoginActivity.class));
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test if the latest dialog is not showing.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.text_content)).getText().toString();
    }

    private static void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
    }

    /** Taps a lesson and waits for the speaking screen it starts. */
    private static ShadowActivity.IntentForResult openLesson(LessonListActivity list, int position) {
        row(list, position, R.id.lession_item_content).performClick();
        // A one-element array lets the lambda hand out the intent it found.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // getNextStartedActivityForResult removes the entry it returns, so each start is taken
        // only once.
        ServiceHost.await(() -> (started[0] = shadowOf(list).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    /** The speaking screen reports its follow score back to the list. */
    private static void comeBack(LessonListActivity list, ShadowActivity.IntentForResult started, String followScore) {
        // receiveResult calls the list's onActivityResult for the intent it started, with
        // RESULT_OK and the follow score line.
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("follow_score", followScore));
        settle(list);
    }

    /** The signed-in user's score for a lesson as the server keeps it (null when none). */
    private String serverScore(String lessonId) {
        Bundle[] reply = new Bundle[1];
        // The receiver's handler is on the main looper, so its callback runs only as that looper
        // is worked.
        ServiceLauncher.getSpeakPracticeScore(app, SCORES, lessonId, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                reply[0] = data;
            }
        });
        ServiceHost.await(() -> reply[0] != null);
        // The reply names a saved response file, which XmlParseUtil then reads.
        String path = reply[0].getString("com.selvirel.activity.RESPONSE_SAVE_PATH");
        List<Credentials> studies = XmlParseUtil.parseSpeakLessonItems(app, path);
        // Only the first parsed entry counts; an empty list means the server has no score.
        return studies.isEmpty() ? null : studies.get(0).getScore();
    }

    /** A column of the lesson's LESSON row (null when there is none). */
    private String stored(String lessonId, String column) {
        // try-with-resources closes the cursor on both returns.
        try (Cursor c = app.getContentResolver().query(DbColumns.LESSON_URI, null, "lesson_file_id", new String[]{lessonId}, null)) {
            // Reads the first row the provider returns, or gives null when the cursor is empty.
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        }
    }

    @Test
    public void listShowsTheLessonsWithLockStateAndScoresThatFollowTheProvider() {
        LessonListActivity list = open("C1", COURSE, 6);
        assertEquals(COURSE, ((TextView) list.findViewById(R.id.other_title_center)).getText().toString());
        assertEquals("Saying Hello", text(list, 0, R.id.lession_item_content));
        // With no provider rows, the first lesson is still unlocked and the second is locked.
        assertEquals(R.drawable.unlock, icon(list, 0));
        assertEquals(R.drawable.lock, icon(list, 1));

        unlock("L1", "90");
        unlock("L2", "");
        // No reopen is needed: the open list picks up the two inserts on its own.
        settle(list);
        assertEquals("90", text(list, 0, R.id.lession_item_score));
        assertEquals(View.VISIBLE, row(list, 0, R.id.lession_item_score).getVisibility());
        // L2, opened with an empty score, now shows unlocked; L3 stays locked.
        assertEquals(R.drawable.unlock, icon(list, 1));
        assertEquals(R.drawable.lock, icon(list, 2));
    }

    @Test
    public void aLockedLessonIsRefusedWithItsToast() {
        unlock("L1", "");
        LessonListActivity list = open("C1", COURSE, 6);
        row(list, 2, R.id.lession_item_content).performClick();
        // Row 2 is L3, which is locked because only L1 was unlocked.
        assertEquals(app.getString(R.string.please_unlock_up_lesson), ShadowToast.getTextOfLatestToast());
        // Lets pending work run before checking that nothing was started.
        ServiceHost.await(() -> true);
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void lessonsPastTheFourthAndDownloadAllStayBehindLoginAndBinding() {
        // L1 to L5 are open, so row 4 is refused for login and binding rather than for a lock.
        for (String id : new String[]{"L1", "L2", "L3", "L4", "L5"}) {
            unlock(id, "");
        }
        LessonListActivity list = open("C1", COURSE, 6);
        row(list, 4, R.id.lession_item_content).performClick();
        assertEquals(app.getString(R.string.please_login), dialogText());
        confirmDialog();
        Intent login = shadowOf(list).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Confirming also finishes the list, so it is reopened after signing in.
        assertTrue(list.isFinishing());

        signIn(login);
        list = open("C1", COURSE, 6);
        row(list, 4, R.id.lession_item_content).performClick();
        assertEquals(app.getString(R.string.bind_instiution), dialogText());
        confirmDialog();
        Intent bind = shadowOf(list).getNextStartedActivity();
        assertEquals(InstitutionInfoActivity.class.getName(), bind.getComponent().getClassName());

        // The stand-in refuses the binding, so the gate stays closed.
        InstitutionInfoActivity institution = Robolectric.buildActivity(InstitutionInfoActivity.class, bind).setup().get();
        institution.findViewById(R.id.bind_institution_view).performClick();
        ServiceHost.await(() -> app.getString(R.string.bind_fail).equals(ShadowToast.getTextOfLatestToast()));
        // After the failed binding, both row 4 and the title bar's right button bring up the same
        // binding dialog.
        row(list, 4, R.id.lession_item_content).performClick();
        assertEquals(app.getString(R.string.bind_instiution), dialogText());
        list.findViewById(R.id.other_title_right).performClick();
        assertEquals(app.getString(R.string.bind_instiution), dialogText());
        ServiceHost.await(() -> true);
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void aLessonOpensTheSpeakingScreenAndItsScoreIsStoredUploadedAndUnlocksTheNext() {
        signIn();
        LessonListActivity list = open("C1", COURSE, 6);
        // Row 0 is unlocked, so the tap starts SpreakActivity for a result.
        ShadowActivity.IntentForResult started = openLesson(list, 0);
        assertEquals(SpreakActivity.class.getName(), started.intent.getComponent().getClassName());
        // comeBack() answers this same request, code 3.
        assertEquals(3, started.requestCode);
        assertEquals("Saying Hello", started.intent.getStringExtra("COURSE_NAME"));
        assertEquals("lesson/L1.les", started.intent.getStringExtra("spreak_les_url"));
        assertEquals("lesson/L1.isb", started.intent.getStringExtra("spreak_isb_url"));
        assertEquals("lesson/L1.xat", started.intent.getStringExtra("spreak_xat_url"));
        // The .xat md5 travels as 32 lowercase hex digits.
        assertTrue(started.intent.getStringExtra("spreak_xat_url_md5").matches("[0-9a-f]{32}"));
        // Opening a lesson already stores it as open; the next row stays locked until a score
        // comes back.
        assertEquals("1", stored("L1", "lesson_is_open"));
        assertEquals(R.drawable.lock, icon(list, 1));

        // The first number, 80, is the value that becomes the lesson's score below.
        comeBack(list, started, "80 70 60 50 4");
        assertEquals(app.getString(R.string.tip_upload_score_loading), ShadowToast.getTextOfLatestToast());
        assertEquals("80", text(list, 0, R.id.lession_item_score));
        assertEquals(R.drawable.unlock, icon(list, 1));
        // The uploaded score is read back from the server.
        assertEquals("80", serverScore("L1"));
    }

    @Test
    public void finishingTheLastLessonStillStoresAndUploadsItsScore() {
        signIn();
        // Course C2 has a single lesson, L7, so there is no next lesson to unlock.
        LessonListActivity list = open("C2", "At the Airport", 1);
        comeBack(list, openLesson(list, 0), "75 70 60 50 4");
        assertEquals("75", text(list, 0, R.id.lession_item_score));
        assertEquals("75", stored("L7", "lesson_score"));
        assertEquals("75", serverScore("L7"));
    }

    @Test
    public void tappingAScoredRowsHeadShowsItsRankAndTappingAgainClosesIt() {
        signIn();
        LessonListActivity list = open("C1", COURSE, 6);
        comeBack(list, openLesson(list, 0), "88 70 60 50 4");

        // The rank detail opens only once the adapter has a selection from the server's reply.
        row(list, 0, R.id.show_normal_item_head).performClick();
        ServiceHost.await(() -> ((LessonAdapter) rows(list).getAdapter()).hasSelection());
        settle(list);
        // Every figure comes from the one uploaded score, 88: rank 1, top score 88 and a single
        // study.
        assertEquals("我的排名:1", text(list, 0, R.id.item_detail_score_rank));
        assertEquals("全网最高成绩:88", text(list, 0, R.id.item_detail_score_max));
        assertEquals("学习人次:1", text(list, 0, R.id.item_detail_study_number));
        ListView ranks = (ListView) row(list, 0, R.id.item_lession_detail_listview);
        assertEquals(1, ranks.getAdapter().getCount());

        // A second tap on the same head closes the detail.
        row(list, 0, R.id.show_normal_item_head).performClick();
        settle(list);
        assertEquals(View.GONE, row(list, 0, R.id.show_open_detail_item).getVisibility());
    }

    @Test
    public void aCachedCourseFileOpensTheListAndMissingScoresComeFromTheServer() {
        signIn();
        LessonListActivity first = open("C1", COURSE, 6);
        // The first visit leaves the course file on disk and puts 85 on the server.
        comeBack(first, openLesson(first, 0), "85 70 60 50 4");
        assertEquals("85", serverScore("L1"));
        // Here the lesson is open without a score (as after a reinstall); the server has one.
        app.getContentResolver().delete(DbColumns.LESSON_URI, null, null);
        unlock("L1", "");

        // The second visit reads the course file saved by the first, before any reply arrives.
        LessonListActivity again = Robolectric.buildActivity(LessonListActivity.class, first.getIntent()).setup().get();
        // Checked right after setup with no wait, so the six lessons come from the saved course
        // file.
        assertEquals(6, rows(again).getAdapter().getCount());
        // Waits until the list has filled the missing score from the server into the provider.
        ServiceHost.await(() -> "85".equals(stored("L1", "lesson_score")));
        settle(again);
        assertEquals("85", text(again, 0, R.id.lession_item_score));
    }

    @Test
    public void aClosedListNoLongerWatchesTheLessonTable() {
        Intent intent = new Intent(app, LessonListActivity.class).putExtra("COURSE_ID", "C1").putExtra("COURSE_NAME", COURSE);
        ActivityController<LessonListActivity> list = Robolectric.buildActivity(LessonListActivity.class, intent).setup();
        // Exactly one observer watches LESSON_URI while the list is alive.
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(DbColumns.LESSON_URI).size());
        list.pause().stop().destroy();
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(DbColumns.LESSON_URI).isEmpty());
    }

    @Test
    public void withTheServerDownTheListStaysEmptyAndItsLoadingDialogCloses() {
        // Stopped before the list opens, so the lesson request itself fails.
        server.server.stop();
        Intent intent = new Intent(app, LessonListActivity.class).putExtra("COURSE_ID", "C1").putExtra("COURSE_NAME", COURSE);
        LessonListActivity list = Robolectric.buildActivity(LessonListActivity.class, intent).setup().get();
        // The loading dialog is already up right after setup.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        ServiceHost.await(() -> !loading.isShowing());
        // The adapter exists but stays empty.
        assertEquals(0, rows(list).getAdapter().getCount());
    }
}
