/*
 * Builds and posts a single screenshot notification and can remove it again.
 * showScreenshotNotification gets a content URI for the shared file from the app's FileProvider.
 * It writes a copy of the bitmap into a public Pictures subfolder and asks the media scanner to
 * index that copy. It then builds a big-picture notification whose tap, share and delete actions
 * all carry that URI. postNotification and cancelNotification use the same tag and id, so a new
 * screenshot notification replaces the one showing and cancelNotification removes it.
 */
package com.tallato.screenshot;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

public class NotificationHelper {

    /**
     * Writes the bitmap as a quality-100 JPEG under the given name, creating the folder first if
     * needed and overwriting any file of the same name. Write errors are only printed and the File
     * is returned either way, so it may not exist on disk.
     */
    private static File saveBitmap(Bitmap bitmap,String filename){
        String file_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) +
                "/SmartGestureScreenshot";
        File dir = new File(file_path);
        if(!dir.exists())
            dir.mkdirs();
        File file = new File(dir, filename);
        // try-with-resources closes the stream even when compress or flush throws.
        try (FileOutputStream fOut = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }
    @TargetApi(Build.VERSION_CODES.ECLAIR) public static void cancelNotification(
            Context context) {

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The tagged cancel overload exists only from API 5, so older devices use the tag's hash
        // as a plain id; postNotification makes the same choice, which keeps cancel matched to
        // notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            manager.cancel("Screenshot", 0);
        }else {
            manager.cancel("Screenshot".hashCode());
        }
    }

    public static void showScreenshotNotification(Context context, int count,

                                                  Bitmap sharedBitmap,
                                                  File sharedFile, File sourceFile) {
        Resources res = context.getResources();
        String shareString = res.getString(R.string.screenshot_notification_title_template);
        String shareBody = res.getString(R.string.screenshot_notification_placeholder_text_template);

        // getUriForFile throws if sharedFile lies outside the paths configured for this provider
        // authority, and that happens before the notification is built.
        Uri uri = FileProvider.getUriForFile(
                context, "com.tallato.screenshot.provider", sharedFile);
        try {
            // tell the media scanner about the new file so that it is immediately available to the user
            Intent broadcastIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            // The scanner is given the public copy, not sharedFile. Any failure here is only
            // printed, and the notification is still posted.
            File file = saveBitmap(sharedBitmap, sharedFile.getName());
            broadcastIntent.setData(Uri.fromFile(file));
            context.sendBroadcast(broadcastIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // final notification
        NotificationCompat.Builder n =
                new NotificationCompat.Builder(context).setColor(Color.WHITE)
                        .setSmallIcon(R.drawable.ic_stat_screenshot)
                        .setContentTitle(shareString)
                        .setContentText(shareBody)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setLargeIcon(sharedBitmap)
                        .setTicker("Screenshot")
                        .setNumber(count)
                        .setContentIntent(PendingIntent.getActivity(context, 0,
                                SlidePhotoViewActivity.createIntent(context,
                                        uri,sourceFile, Arrays.asList(sharedFile.getParentFile().listFiles()).indexOf(sharedFile)), PendingIntent.FLAG_UPDATE_CURRENT))
                        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(sharedBitmap)
                                .setBigContentTitle(shareString)
                                .setSummaryText(shareBody))

                        .addAction(R.drawable.ic_action_stat_share, res.getString(R.string.action_share),
                                PendingIntent.getActivity(context, 0,
                                        Intent.createChooser(new Intent(Intent.ACTION_SEND)
                                                        .setType("image/jpeg")
                                                        .putExtra(Intent.EXTRA_STREAM, uri),
                                                "Share with..."),
                                        PendingIntent.FLAG_UPDATE_CURRENT))

                        .addAction(R.drawable.ic_action_stat_delete, res.getString(R.string.action_delete),
                                PendingIntent.getService(context, 1,
                                        DeleteScreenshotService.createIntent(context,
                                                uri,sourceFile), PendingIntent.FLAG_UPDATE_CURRENT))

                        .setAutoCancel(true);
        // Tapping the notification opens the slide viewer at sharedFile's index in its parent
        // directory's listing, which is -1 if it is not found. Share opens a chooser that sends
        // the URI as image/jpeg, and Delete starts DeleteScreenshotService. FLAG_UPDATE_CURRENT
        // rewrites the extras of a matching existing PendingIntent, so each action points at the
        // newest screenshot. The two activity PendingIntents share request code 0 but hold
        // different intents.
        postNotification(context, n.build());
    }
    @TargetApi(Build.VERSION_CODES.ECLAIR) private static void postNotification(Context context,
                                                                                Notification notification) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // With a fixed tag "Screenshot" and id 0, each post replaces the earlier screenshot
        // notification instead of adding another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            manager.notify("Screenshot", 0, notification);
        } else {
            manager.notify("Screenshot".hashCode(), notification);
        }
    }
}
