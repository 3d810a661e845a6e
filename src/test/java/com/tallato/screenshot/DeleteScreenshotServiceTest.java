/*
 * Checks the whole delete path of DeleteScreenshotService against a real file. A posted
 * notification under tag "Screenshot" and id 0, and a local receiver that counts "delete"
 * broadcasts, are set up before the service runs; all three effects are asserted afterwards.
 */
package com.tallato.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeleteScreenshotServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deletesTheFileCancelsTheNotificationAndBroadcastsDelete() throws Exception {
        // Clears FileProvider's cached roots first, because the URI below must resolve to this
        // test's storage folder.
        Host.reset();
        File screenshot = Host.screenshots(app, 1)[0];
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The tag and id are the pair the service is expected to cancel.
        notifications.notify("Screenshot", 0, new Notification());
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("delete"));

        // A null file leaves only the content URI, so the file's removal shows the provider's
        // delete reaching it.
        Host.runDelete(DeleteScreenshotService.createIntent(app,
                FileProvider.getUriForFile(app, "com.tallato.screenshot.provider", screenshot), null));

        assertFalse(screenshot.exists());
        assertNull(shadowOf(notifications).getNotification("Screenshot", 0));
        // Exactly one broadcast arrives, because Host.runDelete idles the main looper, where the
        // local broadcast is delivered.
        assertEquals(1, received.size());
    }
}
