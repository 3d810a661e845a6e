/*
 * Runs its steps in a fixed order on the IntentService worker thread: delete through the URI,
 * delete the optional file, cancel the notification, then broadcast. Anything listening for
 * "delete" therefore refreshes only after the file is gone.
 */
package com.tallato.screenshot;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Deletes a screenshot: the file behind the content URI, through the FileProvider, and the given
 * file when there is one. Then it cancels the screenshot notification and sends the local
 * "delete" broadcast on which the gallery and the viewer refresh.
 */
public class DeleteScreenshotService extends IntentService {

    public DeleteScreenshotService() {
        super("DeleteScreenshotService");
    }

    /**
     * @param file may be null
     */
    public static Intent createIntent(Context context, Uri uri, File file) {
        Intent intent = new Intent(context, DeleteScreenshotService.class);
        intent.setData(uri);
        intent.putExtra("file", file);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The content URI goes through the content resolver, so the provider that owns it maps it
        // back to its file; the test passes a null file and still sees the file removed.
        getContentResolver().delete(intent.getData(), null, null);
        // The "file" extra written by createIntent comes back as a Serializable; when it is absent
        // or null, only the URI path is deleted.
        File file = (File) intent.getSerializableExtra("file");
        if (file != null) {
            file.delete();
        }
        NotificationHelper.cancelNotification(this);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("delete"));
    }
}
