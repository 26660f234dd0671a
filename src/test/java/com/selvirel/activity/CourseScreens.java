package com.selvirel.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.content.ContentValues;
import android.widget.ListView;

import com.selvirel.ServiceHost;
import com.selvirel.SignIn;
import com.selvirel.db.DbColumns;
import com.selvirel.util.FileUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The course screens' tests: a stand-in server the app is pointed at, and how a user starts and taps. */
class CourseScreens extends SignIn.Server {
    /** Points the app at the server, under a path prefix the server knows nothing of if one is given. */
    void route(String prefix) {
        System.setProperty("selvirel.server", base() + prefix);
    }

    /** Starts a screen with its caller's extras (name, value, ...). */
    static <T extends Activity> T start(Class<T> screen, String... extras) {
        Intent intent = new Intent();
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps a row of a list as the user would. */
    static void tap(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).performItemClick(position);
    }

    /** The list of the latest dialog that holds one with this id, once it shows. */
    static ListView dialogList(int id) {
        ServiceHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(id);
    }

    /** The local recommendation file under the root: packages with their courses (title, course id). */
    static void recommendations(String name) throws IOException {
        new File(FileUtils.getRootDir()).mkdirs();
        Files.writeString(new File(FileUtils.getRootDir(), name).toPath(), "<recommend>"
                + "<pkg id=\"P1\" title=\"Everyday English\"><intro>Daily life.</intro><course title=\"Greetings and Small Talk\" file=\"C1\"/></pkg>"
                + "<pkg id=\"P2\" title=\"Travel English\"><course title=\"At the Airport\" file=\"C2\"/></pkg>"
                + "<pkg id=\"A1\" title=\"A Morning in the Park\"><course title=\"A Morning in the Park\" file=\"A1\"/></pkg></recommend>");
    }

    /** A package row as the package screens store it on a tap (speaking or reading). */
    static void stored(String id, boolean speak) {
        ContentValues values = new ContentValues();
        values.put("pkg_title", id);
        values.put("pkg_type", speak);
        values.put("pkg_my_course", true);
        RuntimeEnvironment.getApplication().getContentResolver().insert(DbColumns.PKG_URI, values);
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
