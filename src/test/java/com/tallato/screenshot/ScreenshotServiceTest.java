/*
 * Runs ScreenshotService under Robolectric with a granted consent from Host. Captures are
 * triggered by taps outside the overlay, taps on the bubble, or recognised speech, and counted as
 * files in the app's Pictures folder. Every test begins with start(), which stores the trigger and
 * builds the service from the intent ScreenshotService.start queued; later messages reach the
 * service through deliver(). ShadowFrame gives posted frames white pixels, and a capture saves
 * only after a frame is posted. Timing runs on the paused main looper, advanced by idle().
 */
package com.tallato.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Without the ShadowFrame shadow, the reader's images would carry no pixel plane to save.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowFrame.class)
public class ScreenshotServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ScreenshotService> controller;
    private ScreenshotService service;

    @Before
    public void setUp() {
        // FileProvider's cached roots would otherwise point at the previous test's storage.
        Host.reset();
    }

    /** Chooses the trigger, then starts the service as the main screen does after consent. */
    private void start(int radioId) {
        // Stored first, because the service takes its trigger from this stored value.
        new PreferenceHelper(app).writeInt("radioId", radioId);
        ScreenshotService.start(app, Host.consent());
        // The intent that ScreenshotService.start handed to the system is taken from Robolectric's
        // queue, so the service sees what a real start sends.
        controller = Robolectric.buildService(ScreenshotService.class, shadowOf(app).getNextStartedService());
        service = controller.create().startCommand(0, 1).get();
    }

    /** Runs the intent that a caller started the service with, as the system does. */
    private void deliver() {
        // Start id 2 marks a later command to the same running instance.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    private List<View> overlays() {
        // These are the views the service added through the window manager, in order: index 0
        // takes outside touches, and index 1 is the bubble when it is shown.
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    private void postFrame() {
        Host.postFrame(ReflectionHelpers.getField(service, "imageReader"));
    }

    private void tapOutside(int times) {
        for (int i = 0; i < times; i++) {
            // ACTION_OUTSIDE is what a touch elsewhere on screen delivers to the overlay; each
            // loop pass is one tap.
            overlays().get(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        }
    }

    private static void touch(View view, long time, int action, float x, float y) {
        // Down time stays 1000 and event time is 1000 plus time, so the gaps between calls are
        // what gesture timing sees.
        view.dispatchTouchEvent(MotionEvent.obtain(1000, 1000 + time, action, x, y, 0));
    }

    private int screenshots() {
        return app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles().length;
    }

    private static void idle(long millis) {
        // Advances the clock and runs the main-looper messages due within it, such as delayed
        // captures.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startsInTheForegroundAndStopsFromTheNotificationAction() {
        new PreferenceHelper(app).writeBoolean("isForeground", true);
        start(R.id.doubleTap);
        // The projection produced a virtual display, and one overlay is present for outside taps.
        assertNotNull(ReflectionHelpers.getField(service, "virtualDisplay"));
        assertEquals(1, overlays().size());

        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals(ScreenCaptureImageActivity.class.getName(),
                shadowOf(ongoing.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Stop", ongoing.actions[0].title);
        // The Stop action's intent runs as a new command, and the service then stops itself.
        controller.withIntent(shadowOf(ongoing.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());

        controller.destroy();
        // Removals posted during destroy run on idle, after which no overlay or virtual display
        // remains.
        idle(0);
        assertTrue(overlays().isEmpty());
        assertNull(ReflectionHelpers.getField(service, "virtualDisplay"));
    }

    @Test
    public void stopStopsTheServiceAndNoForegroundNotificationUnlessChosen() {
        start(R.id.doubleTap);
        // No foreground notification appears without the stored flag.
        assertNull(shadowOf(service).getLastForegroundNotification());
        ScreenshotService.stop(app);
        assertEquals(ScreenshotService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void doubleTapAnywhereCapturesAfterTheDoubleTapTimeout() {
        start(R.id.doubleTap);
        postFrame();
        tapOutside(2);
        // Two taps save nothing at once: the capture is delayed, and 300 ms is long enough for it
        // to fire.
        assertEquals(0, screenshots());
        idle(300);
        assertEquals(1, screenshots());
    }

    @Test
    public void tripleTapCapturesAtOnceAndAFourthQuickTapFiresNothing() {
        start(R.id.tripleTap);
        postFrame();
        // Three taps save at once, with no wait.
        tapOutside(3);
        assertEquals(1, screenshots());
        postFrame();
        // A fourth quick tap after a triple tap fires nothing, even after the wait.
        tapOutside(1);
        idle(300);
        assertEquals(1, screenshots());
    }

    @Test
    public void aTriggerThatIsNotChosenFiresNothing() {
        start(R.id.tripleTap);
        postFrame();
        // Two taps in triple-tap mode save nothing; below, three taps in double-tap mode save
        // nothing either.
        tapOutside(2);
        idle(300);
        assertEquals(0, screenshots());

        // Destroys first, so the second start builds a fresh service.
        controller.destroy();
        start(R.id.doubleTap);
        postFrame();
        tapOutside(3);
        idle(300);
        assertEquals(0, screenshots());
    }

    @Test
    public void bubbleIsShownDraggedDoubleTappedAndRemoved() {
        start(R.id.doubleTap);
        ScreenshotService.sendBubble(app, new Intent().putExtra("radioId", R.id.bubbleButton));
        deliver();
        // The bubble is added as a second overlay, after the outside-touch one.
        View bubble = overlays().get(1);
        assertTrue(bubble instanceof ImageView);

        touch(bubble, 0, MotionEvent.ACTION_DOWN, 50, 10);
        // The drag of 80 right and 20 down leaves the bubble's window at x 80, y 120.
        touch(bubble, 10, MotionEvent.ACTION_MOVE, 130, 30);
        touch(bubble, 20, MotionEvent.ACTION_UP, 130, 30);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        assertEquals(80, params.x);
        assertEquals(120, params.y);

        postFrame();
        touch(bubble, 100, MotionEvent.ACTION_DOWN, 130, 30);
        touch(bubble, 110, MotionEvent.ACTION_UP, 130, 30);
        // A down and an up alone save nothing.
        assertEquals(0, screenshots());
        touch(bubble, 200, MotionEvent.ACTION_DOWN, 130, 30);
        // The second down, 90 ms after the first up, captures at once without waiting.
        assertEquals(1, screenshots());

        ScreenshotService.sendBubble(app, new Intent().putExtra("radioId", R.id.doubleTap));
        deliver();
        // Switching the trigger away removes the bubble once posted work runs, leaving only the
        // first overlay.
        idle(0);
        assertEquals(1, overlays().size());
    }

    @Test
    public void voiceListensCapturesOnTheWordAndListensAgainAfterErrors678() {
        start(R.id.doubleTap);
        SpeechRecognizer recognizer = service.speechRecognizer;
        // Listening starts only when the voice trigger is chosen.
        assertNull(shadowOf(recognizer).getLastRecognizerIntent());
        AudioManager audio = service.audioManager;
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        new PreferenceHelper(app).writeInt("radioId", R.id.voiceButton);
        ScreenshotService.sendVoice(app, new Intent().putExtra("radioId", R.id.voiceButton));
        deliver();
        Intent listening = shadowOf(recognizer).getLastRecognizerIntent();
        assertNotNull(listening);
        // Choosing voice sets the music volume from the 5 set above to 0.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello")));
        shadowOf(recognizer).triggerOnResults(heard);
        // A word other than "capture" keeps the same recognizer intent, so listening is not
        // restarted.
        assertSame(listening, shadowOf(recognizer).getLastRecognizerIntent());

        postFrame();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("capture")));
        shadowOf(recognizer).triggerOnResults(heard);
        assertEquals(1, screenshots());
        // "capture" saves one screenshot and starts listening again with a new intent.
        assertNotSame(listening, shadowOf(recognizer).getLastRecognizerIntent());

        // Errors 6, 7 and 8 each restart listening with a new intent.
        for (int error : new int[]{6, 7, 8}) {
            listening = shadowOf(recognizer).getLastRecognizerIntent();
            shadowOf(recognizer).triggerOnError(error);
            assertNotSame(listening, shadowOf(recognizer).getLastRecognizerIntent());
        }
        listening = shadowOf(recognizer).getLastRecognizerIntent();
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        // ERROR_NETWORK leaves the last intent in place, so listening does not restart.
        assertSame(listening, shadowOf(recognizer).getLastRecognizerIntent());

        // Switching the trigger off, or stopping the service, gives the music its volume back.
        ScreenshotService.sendVoice(app, new Intent().putExtra("radioId", R.id.doubleTap));
        deliver();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        ScreenshotService.sendVoice(app, new Intent().putExtra("radioId", R.id.voiceButton));
        deliver();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        controller.destroy();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void captureSavesTheFrameAPublicCopyAndNotifies() throws Exception {
        start(R.id.doubleTap);
        postFrame();
        // The argument 3 becomes the notification's number.
        service.captureScreenshot(3);

        File[] saved = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        // The name is SCR_, eight digits, an underscore, six digits, an underscore, more digits,
        // then .jpg.
        assertTrue(saved[0].getName(), saved[0].getName().matches("SCR_\\d{8}_\\d{6}_\\d+\\.jpg"));
        // The saved JPEG keeps ShadowFrame's white at pixel (10, 10).
        assertEquals(0xFFFFFFFF, ImageIO.read(saved[0]).getRGB(10, 10));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "SmartGestureScreenshot/" + saved[0].getName());
        // A non-empty copy sits in a subfolder of the public Pictures folder, and a media-scanner
        // request is the first broadcast sent.
        assertTrue(copy.length() > 0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(app).getBroadcastIntents().get(0).getAction());

        Notification shown = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification("Screenshot", 0);
        // The notification uses tag "Screenshot" and id 0, the same pair that the delete service
        // cancels.
        assertEquals(app.getString(R.string.screenshot_notification_title_template),
                shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, shown.number);
        assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SlidePhotoViewActivity.class.getName(), open.getComponent().getClassName());
        // Tapping the notification opens the viewer at position 0.
        assertEquals(0, open.getIntExtra("position", -1));
        Intent share = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        // Share sends a chooser whose inner intent carries the provider URI under the "pictures"
        // path.
        assertEquals("content://com.tallato.screenshot.provider/pictures/" + saved[0].getName(),
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals("Delete", shown.actions[1].title.toString());
        Intent delete = shadowOf(shown.actions[1].actionIntent).getSavedIntent();
        assertEquals(DeleteScreenshotService.class.getName(), delete.getComponent().getClassName());
        // The Delete action targets DeleteScreenshotService with the same URI as share.
        assertEquals(send.getParcelableExtra(Intent.EXTRA_STREAM), delete.getData());
    }

    @Test
    public void aMissingFrameSavesNothing() {
        start(R.id.doubleTap);
        service.captureScreenshot(1);
        // With no frame posted, no file is saved and no notification is shown.
        assertEquals(0, screenshots());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }
}
