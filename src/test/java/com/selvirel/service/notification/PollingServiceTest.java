/*
 * Starts the app's service with the polling action and checks the notification it posts. The
 * notification has id 1000 and title "hello", sits on a channel the notification manager already
 * holds, and has an immutable content intent. ServiceHost.reset() runs before and after each test,
 * so no test starts with, or leaves behind, a running service or poller.
 */
package com.selvirel.service.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.selvirel.ServiceHost;
import com.selvirel.service.SelviRelService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PollingServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Clears what an earlier test class may have left running before this test starts the
        // service.
        ServiceHost.reset();
    }

    @After
    public void tearDown() {
        ServiceHost.reset(); // stops the service and its poller
    }

    @Test
    public void pollingIntentPostsTheNotificationOnTheServiceChannel() {
        // The intent targets SelviRelService directly with the polling action, so the test covers
        // how the service dispatches that action. The extra is sent with the value 0.
        context.startService(new Intent(context, SelviRelService.class)
                .setAction("com.selvirel.service.PollingService.POLLING_ACTION").putExtra("com.isyab.service.PollingService", 0));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted after the service has handled the intent, so this waits until
        // id 1000 exists.
        ServiceHost.await(() -> shadowOf(manager).getNotification(1000) != null);

        Notification notification = shadowOf(manager).getNotification(1000);
        assertEquals("hello", notification.extras.getString(Notification.EXTRA_TITLE));
        // The channel id carried by the notification must name a channel already created on the
        // manager.
        assertNotNull(manager.getNotificationChannel(String.valueOf(notification.getChannelId())));
        assertTrue(shadowOf(notification.contentIntent).isImmutable());    // as Android 12 and later require
    }
}
