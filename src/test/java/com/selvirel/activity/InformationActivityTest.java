/*
 * Tests the personal information screen against the test server after a password sign-in. The
 * profile is loaded, edited and saved on leaving. A camera or gallery picture leads to the crop
 * and to the uploaded avatar. With the server stopped, neither a failed save nor a failed load
 * leaves a dialog showing. Media plays the device's media provider so the camera intent can get a
 * content URI, and profile() reads back what the server stored. Tests call SignIn.settle() after a
 * step to wait until the requests queued so far have been answered.
 */
package com.selvirel.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.selvirel.R;
import com.selvirel.ServiceHost;
import com.selvirel.SignIn;
import com.selvirel.service.ServiceLauncher;
import com.selvirel.view.MeFragmentTest;

import org.json.JSONObject;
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

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class InformationActivityTest {
    @Rule
    public final SignIn.Server server = new SignIn.Server();

    /** The device's media provider, as much as a camera intent needs: scan_file gives a file its content URI. */
    public static class Media extends ContentProvider {
        /**
         * Holds the arg of the latest call, the path the app asked to scan. It is static, so each
         * call overwrites it, and the tests pass it to MeFragmentTest.picture.
         */
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            // Every call answers with the same fixed content URI under EXTRA_STREAM, whatever the
            // method or arg.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns no cursor for any query, and the gallery test relies on this for a provider
            // that cannot locate the picked image.
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Opens the me tab's personal information row; returns the request and the screen's controller. */
    static ShadowActivity.IntentForResult open(MainActivity main) {
        // The tab starts a storage permission request first. Taking it off the queue makes the
        // next request the row's own.
        shadowOf(main).getNextStartedActivityForResult(); // the storage permission request
        main.findViewById(R.id.fragment_me_personcenter).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The me tab starts the information screen for a result with request code 3.
        assertEquals(3, request.requestCode);
        return request;
    }

    /**
     * Runs the profile request directly and returns the reply's data object, so a test sees what
     * the server stored.
     */
    static JSONObject profile() throws Exception {
        String reply = SignIn.reply(r -> ServiceLauncher.getUserInfo(RuntimeEnvironment.getApplication(),
                "http://calis.selvirel.com/?z=app&m=cp&ac=profile&op=getprofile", r));
        return new JSONObject(reply).getJSONObject("data");
    }

    @Test
    public void profileIsShownEditedAndSavedWhenLeaving() throws Exception {
        SignIn.password("demo", "demo123");
        ActivityController<InformationActivity> screen = Robolectric.buildActivity(InformationActivity.class,
                open(MeFragmentTest.openTab()).intent).setup();
        InformationActivity info = screen.get();
        // Waits until the screen's profile request, queued before this one, has been answered and
        // shown.
        SignIn.settle();
        assertEquals("demo", MeFragmentTest.text(info, R.id.username_info));
        assertEquals("Demo", MeFragmentTest.text(info, R.id.information_nickname_text));
        assertEquals("demo@example.com", MeFragmentTest.text(info, R.id.email_info));
        assertEquals("保密", MeFragmentTest.text(info, R.id.sex_info)); // the server has no sex for demo: "null"

        info.findViewById(R.id.set_sex_info).performClick();
        // Picks the second row of the sex list, and the saved profile's sex is later checked to be
        // 2.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_content)).performItemClick(1);
        ((EditText) info.findViewById(R.id.information_nickname_text)).setText("小德");
        ((EditText) info.findViewById(R.id.set_user_qq_info_edit)).setText("10001");
        ((EditText) info.findViewById(R.id.set_name_info_et)).setText("王德");
        ((EditText) info.findViewById(R.id.email_info)).setText("de@example.com");
        // The back key finishes the screen. The save is expected during the teardown that follows,
        // which is why settle comes only after destroy.
        info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(info.isFinishing());
        screen.pause().stop().destroy();
        SignIn.settle();

        JSONObject saved = profile();
        assertEquals("2", saved.getString("sex"));
        assertEquals("小德", saved.getString("nickname"));
        assertEquals("10001", saved.getString("qq"));
        assertEquals("王德", saved.getString("realname"));
        assertEquals("de@example.com", saved.getString("email"));
    }

    @Test
    public void aCameraPictureBecomesTheAvatarAndTheMeTabShowsIt() throws Exception {
        SignIn.password("demo", "demo123");
        MainActivity main = MeFragmentTest.openTab();
        ShadowActivity.IntentForResult request = open(main);
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class, request.intent).setup().get();
        SignIn.settle();

        // Registers Media under the media store authority, so the camera flow's scan call reaches
        // it.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        info.findViewById(R.id.set_head_info).performClick();
        // Row 0 of the avatar choices leads to a camera request, with code 100 and the image
        // capture action.
        ShadowActivity.IntentForResult camera = MeFragmentTest.choose(info, 0);
        assertEquals(100, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Writes the picture at the scanned path before the result arrives, as a camera would.
        MeFragmentTest.picture(Media.scanned);
        shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK, null); // the camera wrote the file
        String cropped = MeFragmentTest.crop(info);
        SignIn.settle();
        assertEquals("头像更新成功", ShadowToast.getTextOfLatestToast());
        // The bytes the server holds for the avatar must equal the cropped file's bytes exactly.
        assertArrayEquals(Files.readAllBytes(new File(cropped).toPath()), MeFragmentTest.serverAvatar(server));

        info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        // The main screen receives the OK result, and the wait below needs its header to show the
        // 80 by 60 cropped bitmap.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        ImageView head = main.findViewById(R.id.fragment_me_headerIv);
        ServiceHost.await(() -> head.getDrawable() instanceof BitmapDrawable // the cropped 80x60 picture
                && ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 80
                && ((BitmapDrawable) head.getDrawable()).getBitmap().getHeight() == 60);
    }

    @Test
    public void aGalleryPictureItsProviderCannotLocateStillOpensTheCrop() {
        SignIn.password("demo", "demo123");
        // Built without the me tab's intent, since this case needs only the picker and its result.
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class).setup().get();
        SignIn.settle();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);    // it answers no cursor
        info.findViewById(R.id.set_head_info).performClick();
        ShadowActivity.IntentForResult pick = MeFragmentTest.choose(info, 1);
        // The picked URI is one the provider's null query cannot resolve, yet the screen must
        // still start the request with code 103.
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        assertEquals(103, shadowOf(info).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void aCameraPictureTakenWhileTheScreenWasRecreatedStillOpensTheCrop() throws Exception {
        SignIn.password("demo", "demo123");
        ActivityController<InformationActivity> screen = Robolectric.buildActivity(InformationActivity.class).setup();
        SignIn.settle();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        screen.get().findViewById(R.id.set_head_info).performClick();
        ShadowActivity.IntentForResult camera = MeFragmentTest.choose(screen.get(), 0);
        MeFragmentTest.picture(Media.scanned);
        // The camera result goes to the recreated instance, so the test covers a screen that did
        // not itself start the camera.
        InformationActivity info = screen.recreate().get();
        SignIn.settle();
        shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(103, shadowOf(info).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void withTheServerDownNeitherLoadingNorSavingBreaksTheScreen() {
        SignIn.password("demo", "demo123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InformationActivity.class);
        ActivityController<InformationActivity> loaded = Robolectric.buildActivity(InformationActivity.class, intent).setup();
        SignIn.settle();
        // Stopping the server after the load makes the save on teardown fail, and the next
        // screen's load fail as well.
        server.server.stop();
        loaded.pause().stop().destroy(); // the save fails
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class, intent).setup().get();
        SignIn.settle();
        // The latest dialog must not be showing, and the username stays empty because nothing was
        // loaded.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", MeFragmentTest.text(info, R.id.username_info));
    }
}
