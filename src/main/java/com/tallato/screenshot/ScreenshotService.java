/*
 * Takes screenshots through MediaProjection when the user triggers them by tapping anywhere on
 * screen, by double-tapping a draggable floating bubble, or in a voice mode that runs speech
 * recognition with music muted; the saved radioId setting picks the active trigger. onCreate adds
 * the tap overlay and creates the ImageReader and speech recognizer. onStartCommand then branches
 * on the intent action. The start action turns the forwarded extras into a MediaProjection whose
 * virtual display feeds the ImageReader, so captureScreenshot only finds frames after it has run.
 * captureScreenshot reads the newest frame, saves it with ImageSaver and posts a notification.
 * onDestroy removes the overlays and releases the capture and recognizer resources.
 */
package com.tallato.screenshot;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.nio.ByteBuffer;

public class ScreenshotService extends Service {

    private WindowManager windowManager;
    /**
     * Floating bubble overlay, attached only while the bubble trigger is active, which is why
     * every removal first checks isAttachedToWindow.
     */
    private ImageView bubbleView;
    /**
     * The 1x1 tap-watching overlay, attached for the whole life of the service whichever trigger
     * is chosen.
     */
    private View topView;

    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;

    private int screenDensity;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;
    private Handler handler;

    /**
     * Width, height and density are read once in onCreate and shared by imageReader, the virtual
     * display and captureScreenshot, so all three agree on the frame size.
     */
    private int screenWidth;
    private int screenHeight;

    private PreferenceHelper settings;

    /**
     * Action strings that onStartCommand branches on; the static helpers below put them on
     * explicit intents for this service.
     */
    public static String startForegroundAction = "com.tallato.screenshot.action.startforeground";
    public static String stopForegroundAction = "com.tallato.screenshot.action.stopforeground";
    public static String bubbleAction = "com.tallato.screenshot.action.bubble";
    public static String voiceAction = "com.tallato.screenshot.action.voice";
    public static int notificationId = 101;

    public ScreenshotService() {

    }

    /**
     * stopService does not pass through onStartCommand, so the action set here picks no branch;
     * the service goes straight to onDestroy.
     */
    public static void stop(Context context) {

        Intent intent = new Intent(context, ScreenshotService.class);
        intent.setAction(startForegroundAction);
        context.stopService(intent);
    }

    /**
     * Copies only the extras of the caller's intent, not its action or data, into a start-action
     * intent; onStartCommand later hands that whole intent to getMediaProjection.
     */
    public static void start(Context context, Intent intent) {

        Intent startServiceIntent = new Intent(context, ScreenshotService.class);
        startServiceIntent.setAction(startForegroundAction);
        startServiceIntent.putExtras(intent);

        context.startService(startServiceIntent);
    }

    /**
     * Calls startForeground with a notification that opens ScreenCaptureImageActivity in a fresh
     * task and whose Stop action stops the service. From API 26 a notification needs a channel, so the channel is created and attached
     * before building.
     */
    private void showForegroundNotification(Intent baseIntent) {

        Intent screenShotIntent = new Intent(this, ScreenCaptureImageActivity.class);
        screenShotIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent screenShotPendingIntent = PendingIntent.getActivity(this, 103, screenShotIntent, 0);

        Intent stopServiceIntent = new Intent(this, ScreenshotService.class);
        stopServiceIntent.setAction(stopForegroundAction);

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code, so
        // the Stop action carries the intent built just above.
        PendingIntent stopServicePendingIntent = PendingIntent.getService(this, 102, stopServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle("Smart Gesture Screenshot")
                .setTicker("Smart Gesture Screenshot")
                .setContentText("Tap to open")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(screenShotPendingIntent)
                .addAction(0, "Stop", stopServicePendingIntent)
                .setOngoing(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "332";
            String NOTIFICATION_CHANNEL_NAME = "NOTIFICATION_CHANNEL_NAME";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
            notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }
        Notification notification = notificationBuilder.build();

        // The notification stays until the stop action calls stopForeground(true).
        startForeground(notificationId, notification);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so every command reaches the service through onStartCommand.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created in onCreate on the main thread, so everything posted to it, including the
        // virtual display and projection callbacks, runs on the main looper.
        handler = new Handler();

        settings = new PreferenceHelper(this);
        Log.d("ScreenShotService-->", "onCreate");
        //bubble
        bubbleView = new ImageView(this);
        bubbleView.setImageResource(R.drawable.ic_shortcut_fullscreen);

        // Kept for onStartCommand, which turns the forwarded extras into a MediaProjection.
        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent; its size and flags come from topParams below.
        topView = inflater.inflate(R.layout.top_view, null);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Used by the voice methods to save, mute and restore the music stream volume.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // 1x1 overlay that only receives outside touches, used to count taps anywhere on screen
        WindowManager.LayoutParams topParams = new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSPARENT);
        topParams.gravity = Gravity.TOP | Gravity.LEFT;
        topView.setOnTouchListener(new TapCounterListener());
        // Added whatever the chosen trigger is; TapCounterListener reads the setting only when a
        // tap sequence completes, so switching modes needs no re-attach.
        windowManager.addView(topView, topParams);

        // Full display size in pixels, which then sizes both the ImageReader and the virtual
        // display.
        Display display = windowManager.getDefaultDisplay();
        screenDensity = getResources().getDisplayMetrics().densityDpi;
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // A maxImages of 2 lets acquireLatestImage drop an older frame and return the newest; no
        // frames arrive until the start action creates the virtual display.
        imageReader = ImageReader.newInstance(
                screenWidth,
                screenHeight,
                PixelFormat.RGBA_8888, 2);

        // Created even when recognition is unavailable; the toast only warns, and listening is
        // still attempted if the voice trigger is chosen.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);

        if (!SpeechRecognizer.isRecognitionAvailable(getApplicationContext())) {
            Toast.makeText(this, "Speech Recognition is not available", Toast.LENGTH_LONG).show();
        }

        // Recognition callbacks go to VoiceCommandListener, which is given this service.
        speechRecognizer.setRecognitionListener(new VoiceCommandListener(this));

        // Restores the saved trigger at creation: bubble shows the overlay and voice starts
        // listening, while the double-tap default needs nothing more because the tap overlay is
        // already added.
        if (settings.readInt("radioId", R.id.doubleTap) == R.id.bubbleButton) {
            showBubble();
        } else if (settings.readInt("radioId", R.id.doubleTap) == R.id.voiceButton) {
            toggleVoiceListening();
        }


    }

    @Override
    public void onDestroy() {

        // removeView throws for a view that is not attached, hence the checks on both overlays.
        if (topView.isAttachedToWindow()) {
            windowManager.removeView(topView);
        }

        if (bubbleView.isAttachedToWindow()) {
            windowManager.removeView(bubbleView);
        }

        // mediaProjection stays null until a start action arrives.
        if (mediaProjection != null) {
            mediaProjection.stop();
        }
        // imageReader is created unconditionally in onCreate, so it is closed without a null
        // check.
        imageReader.close();

        if (speechRecognizer != null) {
            // Stopping first gives the music stream back any volume saved when listening began,
            // before the recognizer is cancelled and destroyed.
            stopVoiceListening();
            speechRecognizer.cancel();
            speechRecognizer.destroy();
        }

        super.onDestroy();

        Log.d("ScreenShotService-->", "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d("ScreenShotService-->", "onStartCommand");

        // Each branch calls getAction(), so every intent sent here needs an action; start, stop,
        // sendVoice, sendBubble and the notification's Stop intent all set one.
        if (intent.getAction().equals(startForegroundAction)) {

            // The foreground notification is optional and follows the isForeground setting;
            // without it the service runs as a plain started service.
            if (settings.readBoolean("isForeground", false)) {
                showForegroundNotification(intent);
            }


            // Activity.RESULT_OK plus the forwarded extras replay the user's screen-capture
            // consent. The virtual display then mirrors the screen into imageReader's surface at
            // the same size and density, so frames match the bitmap math in captureScreenshot.
            // The callback must be registered before the virtual display starts the capture.
            mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, intent);
            mediaProjection.registerCallback(new ProjectionCallback(), handler);

            virtualDisplay = mediaProjection.createVirtualDisplay(
                    "screencap",
                    screenWidth,
                    screenHeight,
                    screenDensity,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                    imageReader.getSurface(),
                    null,
                    handler);
        } else if (intent.getAction().equals(stopForegroundAction)) {
            // Removes the notification, then stopSelf leads to onDestroy, which removes the
            // overlays and releases the projection, reader and recognizer.
            stopForeground(true);
            stopSelf();
        } else if (intent.getAction().equals(bubbleAction)) {
            // A missing radioId extra reads as -1, which matches no id, so the bubble is removed;
            // showBubble ignores a repeat call while the bubble is attached.
            if (intent.getIntExtra("radioId", -1) == R.id.bubbleButton) {
                showBubble();
            } else {
                if (bubbleView.isAttachedToWindow()) {
                    windowManager.removeView(bubbleView);
                }
            }

        } else if (intent.getAction().equals(voiceAction)) {
            // As with the bubble, any other or missing radioId stops listening and restores the
            // music volume.
            if (intent.getIntExtra("radioId", -1) == R.id.voiceButton) {
                toggleVoiceListening();
            } else {
                stopVoiceListening();
            }


        }

        // If the system kills the service it is not recreated until a new start command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Runs when the projection stops, including after mediaProjection.stop() in onDestroy.
     */
    private class ProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            // The callback is registered on the same handler, so this post defers the release
            // until the current callback has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                    }
                    // Nulling the field means a later onStop finds nothing to release.
                    virtualDisplay = null;
                    mediaProjection.unregisterCallback(ProjectionCallback.this);
                }
            });
        }
    }

    /**
     * Groups the outside touches reported by the 1x1 overlay into tap sequences: a tap closer than
     * the double-tap timeout to the previous one extends the sequence, and a longer gap starts a
     * new one at 1.
     */
    private class TapCounterListener implements View.OnTouchListener {
        /**
         * Separate from the service's handler, so removeCallbacksAndMessages(null) cancels only
         * this listener's pending double-tap capture.
         */
        Handler handler = new Handler();
        /**
         * Increments after every capture and is passed to showScreenshotNotification.
         */
        int screenshotIndex = 1;
        int tapCount = 0;
        long lastTapTime = 0;
        long touchTime = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            Log.d("onTouch", event.toString());
            touchTime = System.currentTimeMillis();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    // Any new outside touch cancels a double-tap capture still waiting, so the
                    // third tap of a triple tap does not also fire the double-tap capture.
                    handler.removeCallbacksAndMessages(null);
                    if (System.currentTimeMillis() - touchTime > ViewConfiguration.getTapTimeout()) {
                        tapCount = 0;
                        lastTapTime = 0;
                        break;
                    }
                    // Example with a 300 ms double-tap timeout: taps at 0, 200 and 400 ms give
                    // counts 1, 2 and 3; the tap at 200 ms posts a capture for 500 ms, and the tap
                    // at 400 ms cancels it. A fourth tap within the timeout gives 4 and captures
                    // nothing.
                    if (tapCount > 0
                            && System.currentTimeMillis() - lastTapTime < ViewConfiguration.getDoubleTapTimeout())
                        tapCount++;
                    else
                        tapCount = 1;

                    lastTapTime = System.currentTimeMillis();
                    // A triple tap captures at once, but only when the triple-tap trigger is
                    // selected; otherwise the sequence ends without a capture.
                    if (tapCount == 3) {
                        if (settings.readInt("radioId", R.id.doubleTap) == R.id.tripleTap) {
                            captureScreenshot(screenshotIndex);
                            screenshotIndex++;
                        }
                        break;
                    } else if (tapCount == 2) {
                        // wait so that a third tap can still turn this into a triple tap
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                // The setting is read when the delay ends, not when the second tap
                                // arrived.
                                if (settings.readInt("radioId", R.id.doubleTap) == R.id.doubleTap) {
                                    captureScreenshot(screenshotIndex);
                                    screenshotIndex++;
                                }
                            }
                        }, ViewConfiguration.getDoubleTapTimeout());
                    }
                default:
                    break;
            }

            // Returning true consumes every event the overlay receives.
            return true;
        }

    }

    /**
     * Moves the bubble window with the finger and passes each event to a GestureDetector whose
     * double tap captures a screenshot.
     */
    private class DragTouchListener implements View.OnTouchListener {

        /**
         * layoutParams is the same object the bubble was added with, so changing its x and y and
         * calling updateViewLayout moves that window.
         */
        private final WindowManager windowManager;
        private final WindowManager.LayoutParams layoutParams;

        private int initialX;
        private int initialY;
        private long downTime = 0;
        private float touchX;
        private float touchY;

        GestureDetector gestureDetector = new GestureDetector(ScreenshotService.this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Bubble captures always pass index 1, unlike the counter kept by
                // TapCounterListener.
                captureScreenshot(1);
                return super.onDoubleTap(e);
            }
        });

        public DragTouchListener(WindowManager windowManager, WindowManager.LayoutParams layoutParams) {
            this.windowManager = windowManager;
            this.layoutParams = layoutParams;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (System.currentTimeMillis() - downTime > ViewConfiguration.getLongPressTimeout() && touchX == event.getX()) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The window position and the raw screen coordinates at touch-down are the
                    // reference for the whole drag.
                    downTime = System.currentTimeMillis();
                    initialX = layoutParams.x;
                    initialY = layoutParams.y;
                    touchX = event.getRawX();
                    touchY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Raw coordinates are used because local ones would shift along with the
                    // moving view; for example initialX 0, touch-down rawX 50 and a move to rawX
                    // 120 give x = 70.
                    layoutParams.x = initialX + (int) (event.getRawX() - touchX);
                    layoutParams.y = initialY + (int) (event.getRawY() - touchY);
                    windowManager.updateViewLayout(view, layoutParams);
                    break;
            }

            // Every event, moves included, also reaches the gesture detector so it can recognise a
            // double tap.
            return gestureDetector.onTouchEvent(event);
        }
    }

    /**
     * Rows in the image buffer can be padded, so rowStride may exceed pixelStride * screenWidth.
     * The bitmap is widened by rowPadding / pixelStride pixels so that copyPixelsFromBuffer reads
     * whole rows. For example, a width of 1080 with pixelStride 4 and rowStride 4352 gives 32
     * bytes of padding and a bitmap 1088 pixels wide. If no frame has arrived yet,
     * acquireLatestImage returns null and nothing is saved. The bitmap is recycled once
     * showScreenshotNotification returns, and the image is always closed so the reader can hand out later frames.
     */
    public void captureScreenshot(int index) {

        Image image = null;

        Bitmap bitmap = null;

        try {
            image = imageReader.acquireLatestImage();
            if (image != null) {
                // RGBA_8888 images have a single plane, so plane 0 holds every pixel.
                Image.Plane[] planes = image.getPlanes();
                ByteBuffer buffer = planes[0].getBuffer();
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                int rowPadding = rowStride - pixelStride * screenWidth;

                // create bitmap
                bitmap = Bitmap.createBitmap(screenWidth + rowPadding / pixelStride, screenHeight, Bitmap.Config.ARGB_8888);
                // copyPixelsFromBuffer needs at least as many bytes as the bitmap holds, which the
                // widened width matches; the padding columns stay on the right of the bitmap that
                // is saved.
                bitmap.copyPixelsFromBuffer(buffer);

                // Errors while saving or notifying are logged here, so the outer finally still
                // recycles the bitmap and closes the image.
                try {
                    // ImageSaver.saveScreenshot returns the saved file first and null second; both
                    // are passed on.
                    File[] savedFiles = ImageSaver.saveScreenshot(ScreenshotService.this, bitmap);
                    NotificationHelper.showScreenshotNotification(ScreenshotService.this, index, bitmap, savedFiles[0], savedFiles[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (bitmap != null) {
                bitmap.recycle();
            }

            if (image != null) {
                image.close();
            }
        }

    }

    public SpeechRecognizer speechRecognizer;
    public AudioManager audioManager;
    /** The music volume from before listening muted it, or -1 while it is not muted. */
    private int volume = -1;

    /**
     * Can be called when not listening: the volume is restored only if one was saved, and then
     * marked unsaved with -1.
     */
    private void stopVoiceListening() {
        if (speechRecognizer != null) {
            speechRecognizer.stopListening();
            if (volume >= 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                volume = -1;
            }
            Log.d("ScreenShotService-->", "stopVoiceListening");
        }

    }

    /**
     * Like start, copies only the caller's extras, so the radioId that onStartCommand checks for
     * voiceAction comes from the caller's intent.
     */
    public static void sendVoice(Context context, Intent intent) {

        Intent sendVoiceIntent = new Intent(context, ScreenshotService.class);
        sendVoiceIntent.setAction(voiceAction);
        sendVoiceIntent.putExtras(intent);
        context.startService(sendVoiceIntent);
    }

    /**
     * Listens only when the voice trigger is selected and sets the music stream to 0 while
     * listening, keeping the volume it had. Otherwise it stops listening and gives the music
     * stream that volume back.
     */
    public void toggleVoiceListening() {

        // Example: music at 7; the first call saves 7 and sets 0; a second call keeps the saved 7
        // instead of saving the current 0; stopVoiceListening then sets 7 back and marks volume
        // -1.
        if (settings.readInt("radioId", R.id.doubleTap) == R.id.voiceButton) {

            Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // The free-form model asks the recognizer for general speech rather than search
            // phrases.
            speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

            speechRecognizer.startListening(speechIntent);
            if (volume < 0) {
                volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            Log.d("ScreenShotService-->", "startListening");

        } else {
            stopVoiceListening();
        }
    }

    /**
     * Same pattern as sendVoice, with bubbleAction and the caller's radioId extra.
     */
    public static void sendBubble(Context context, Intent intent) {

        Intent sendBubbleIntent = new Intent(context, ScreenshotService.class);
        sendBubbleIntent.setAction(bubbleAction);
        sendBubbleIntent.putExtras(intent);

        context.startService(sendBubbleIntent);
    }

    private void showBubble() {

        if (!bubbleView.isAttachedToWindow()) {
            // A TYPE_PHONE overlay placed 100 pixels below the top-left corner; fresh params are
            // built on each add, so a bubble that is removed and shown again returns to this spot.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = 0;
            params.y = 100;
            // The listener keeps these params and edits them as the bubble is dragged.
            bubbleView.setOnTouchListener(new DragTouchListener(windowManager, params));
            windowManager.addView(bubbleView, params);
        }
    }
}
