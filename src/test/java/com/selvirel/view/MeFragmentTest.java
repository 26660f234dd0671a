/*
 * Robolectric tests of the "me" tab of MainActivity against the SignIn.Server rule. They cover
 * signed-out and signed-in rows, avatar caching, changing the avatar, the course cache size and
 * logout. The avatar test chains the helpers in order: choose() taps a row of the camera/gallery
 * dialog, receiveResult hands a picture back, crop() runs CropImageActivity and returns the
 * cropped file's path, and serverAvatar() fetches what the server then stores. openTab() builds on
 * HomeWebsFragmentTest.start(), so every test here also loads the home page first.
 */
package com.selvirel.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.R;
import com.selvirel.ServiceHost;
import com.selvirel.SignIn;
import com.selvirel.activity.AboutActivity;
import com.selvirel.activity.InformationActivity;
import com.selvirel.activity.LoginActivity;
import com.selvirel.activity.MainActivity;
import com.selvirel.activity.YHStudyCenterActivity;
import com.selvirel.select.picture.CropImageActivity;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.util.FileUtils;
import com.selvirel.util.SessionStore;
import com.selvirel.util.image.ImageLoaderManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MeFragmentTest {
    @Rule
    public final SignIn.Server server = new SignIn.Server();

    /**
     * Executing the pending transactions makes the tab's fragment views exist before findViewById
     * is used. settle then follows, so the tab's own requests have finished.
     */
    public static MainActivity openTab() {
        MainActivity main = HomeWebsFragmentTest.start();
        main.findViewById(R.id.tabbar_menu_me).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        SignIn.settle();
        return main;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Chooses a row of the camera/gallery dialog and returns what it started. */
    public static ShadowActivity.IntentForResult choose(Activity activity, int row) {
        // Takes the list of the most recent dialog and taps the row at the given 0-based index;
        // row 1 is the gallery, as the avatar test shows.
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.list_content);
        shadowOf(options).performItemClick(row);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Crops the picture the way CropImageActivity's save button does and hands the result back. */
    public static String crop(Activity host) {
        // The host must have asked for the crop with request code 103. The crop screen is built
        // from that same intent, and its result code and intent are fed back to the host. The
        // "data" extra is the path of the cropped file.
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(103, request.requestCode);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, request.intent).setup().get();
        crop.findViewById(R.id.save_button).performClick();
        shadowOf(host).receiveResult(request.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        return shadowOf(crop).getResultIntent().getStringExtra("data");
    }

    /**
     * Writes an 80 by 60 PNG of one colour, creating the folders first.
     */
    public static File picture(String path) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 40, 90));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The avatar the server answers to the avatar request, as bytes. */
    public static byte[] serverAvatar(SignIn.Server server) throws Exception {
        // SignIn.reply runs the avatar request through ServiceLauncher and returns its reply text.
        // The JSON "data" field is a path on the app host, reached through the same host-as-path
        // mapping under server.base().
        String reply = SignIn.reply(r -> ServiceLauncher.getUserAvatar(RuntimeEnvironment.getApplication(),
                "http://app.service.example/?z=app&m=cp&ac=avatar&op=myavatar", r));
        try (InputStream in = new URL(server.base() + "/app.service.example/" + new JSONObject(reply).getString("data")).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void signedOutEveryRowAsksToLogInFirst() {
        MainActivity main = openTab();
        assertEquals("登录", text(main, R.id.fragment_me_logout_bel));
        shadowOf(main).getNextStartedActivity(); // the storage permission request
        for (int row : new int[]{R.id.fragment_me_info, R.id.fragment_me_collect, R.id.fragment_me_personcenter,
                R.id.fragment_me_setup, R.id.fragment_me_help, R.id.fragment_me_logout}) {
            // The toast is reset for each row, so a toast left by the previous row cannot make the
            // check pass.
            ShadowToast.reset();
            main.findViewById(row).performClick();
            assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        }
        // None of the six rows starts a screen while signed out.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void signedInTheHeaderShowsTheUserAndTheRowsOpenTheirScreens() {
        SignIn.password("demo", "demo123");
        MainActivity main = openTab();
        assertEquals("我的", text(main, R.id.nav_title_comm_text));
        assertEquals("demo", text(main, R.id.fragment_me_accountname));
        assertEquals("注销", text(main, R.id.fragment_me_logout_bel));

        main.findViewById(R.id.fragment_me_collect).performClick();
        assertEquals(YHStudyCenterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.fragment_me_help).performClick();
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // The About screen built from the started intent shows the version text.
        assertEquals("版本 1.0", text(Robolectric.buildActivity(AboutActivity.class, about).setup().get(), R.id.about_version_tv));
    }

    static boolean shows(ImageView view, int width) {
        // True only for a BitmapDrawable of the given width; a width of 32 is how the tests
        // recognise the server's picture.
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width;
    }

    @Test
    public void theAvatarOnceFetchedShowsWithoutTheServer() {
        ImageLoaderManager.getInstance().clearMemoryCache(); // pictures of earlier tests' servers
        ImageLoaderManager.getInstance().clearDiskCache();
        SignIn.password("demo", "demo123");
        MainActivity main = openTab();
        ServiceHost.await(() -> shows(main.findViewById(R.id.fragment_me_headerIv), 32)); // the server's picture
        // Once the picture has been seen, the server is stopped. The information screen must then
        // still show the 32-wide picture, so it can only come from the loader's caches.
        server.server.stop();
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class).setup().get();
        ServiceHost.await(() -> shows(info.findViewById(R.id.head_info), 32));
    }

    @Test
    public void aPictureFromTheGalleryBecomesTheAvatarOnTheServer() throws Exception {
        SignIn.password("demo", "demo123");
        MainActivity main = openTab();
        ImageView head = main.findViewById(R.id.fragment_me_headerIv);
        Drawable before = head.getDrawable();
        File photo = picture(main.getCacheDir() + "/gallery/photo.png");

        main.findViewById(R.id.fragment_me_info).performClick();
        ShadowActivity.IntentForResult pick = choose(main, 1);
        // The gallery row asks with request code 101 and ACTION_PICK, and the answer carries the
        // file URI of the test picture.
        assertEquals(101, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        String cropped = crop(main);
        SignIn.settle();

        assertEquals("头像更新成功", ShadowToast.getTextOfLatestToast());
        // After settling, the success toast is shown and the header's drawable has been replaced.
        assertNotSame(before, head.getDrawable());
        // The bytes the server hands back equal the cropped file, so the upload sends that file
        // unchanged.
        assertArrayEquals(Files.readAllBytes(new File(cropped).toPath()), serverAvatar(server));
    }

    @Test
    public void cacheSizeOfTheCourseFolderAndClearingIt() throws Exception {
        File course = new File(FileUtils.getCourseDir() + "/lesson/L1.les");
        course.getParentFile().mkdirs();
        // 3 × 512 × 1024 = 1,572,864 bytes, which is 1.5 × 1,048,576 and so shows as "1.5MB". The
        // file is written before the tab opens so that the size is computed when the tab opens.
        Files.write(course.toPath(), new byte[3 * 512 * 1024]);
        MainActivity main = openTab();
        assertEquals("1.5MB", text(main, R.id.fragment_me_waster_value));

        main.findViewById(R.id.fragment_me_waster).performClick();
        Dialog clearing = ShadowDialog.getLatestDialog();
        assertTrue(clearing.isShowing());
        // The file is already gone when the click returns, while the dialog stays up until the
        // main looper has run for one second.
        assertTrue(!course.exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(!clearing.isShowing());
        assertEquals("0.0MB", text(main, R.id.fragment_me_waster_value));
    }

    @Test
    public void logoutEndsTheSessionOnTheServerAndOpensTheLoginScreen() throws Exception {
        SignIn.password("demo", "demo123");
        MainActivity main = openTab();
        // Fetching before logout confirms that the cookie holds a live session.
        String page = HomeWebsFragmentTest.page(main.findViewById(R.id.fragment_home_webs_webview));
        assertTrue(page.contains("你好，Demo"));

        main.findViewById(R.id.fragment_me_logout).performClick();
        // The user name is cleared at once on click, before settle. Starting the login screen and
        // finishing the activity only happen after settle.
        assertNull(SessionStore.getInstance().getUserName());
        SignIn.settle();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        page = HomeWebsFragmentTest.page(main.findViewById(R.id.fragment_home_webs_webview));
        assertTrue(page.contains("你好，同学")); // the old cookie is no session any more
    }
}
