/*
 * Test helpers that play the system's part around the app under Robolectric. consent() builds a
 * dynamic proxy of IMediaProjection behind a Binder and wraps it in the extra the app reads.
 * screenshots() and runDelete() set up and drive the delete path, and postFrame() with ShadowFrame
 * supplies images the service can read back. frameColor is static and shared, so changing it
 * changes every later frame in the run.
 */
package com.tallato.screenshot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IInterface;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric lacks: the system's screen-capture consent, and the frames
 * that the display would post into the service's ImageReader.
 */
public class Host {

    /** The colour of every pixel of the frames that the display posts. */
    static int frameColor = 0xFFFFFFFF;

    /**
     * FileProvider keeps the roots that it read in a static cache, while Robolectric gives each
     * test a new external storage folder: forget the last test's roots.
     */
    static void reset() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Makes screenshot files in the app's Pictures folder, as captures do, and lists them. */
    static File[] screenshots(Context context, int count) throws IOException {
        File pictures = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        for (int i = 0; i < count; i++) {
            // Each file is empty, and names run SCR_0.jpg, SCR_1.jpg and so on, so a second call
            // in one test reuses the same names.
            new FileOutputStream(new File(pictures, "SCR_" + i + ".jpg")).close();
        }
        // Returns every file in the folder, including any left there earlier, not only the ones
        // just made.
        return pictures.listFiles();
    }

    /** Runs DeleteScreenshotService with the intent it was started with, as the system does. */
    static void runDelete(Intent intent) {
        // startCommand with flags 0 and start id 1 hands the intent to IntentService, which queues
        // it on its own looper instead of running it here.
        DeleteScreenshotService service = Robolectric.buildService(DeleteScreenshotService.class, intent)
                .create().startCommand(0, 1).get();
        // Idling the service's private looper runs onHandleIntent; without it, the file would
        // still exist when the test asserts.
        shadowOf(ReflectionHelpers.<Looper>getField(service, "mServiceLooper")).idle();
        // Then the main looper runs what was posted there, such as delivery of the local "delete"
        // broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The result data of a granted consent: a media projection whose stop() reaches the
     * callback that MediaProjection starts it with.
     */
    static Intent consent() {
        // A one-slot array lets the lambda store the callback that start() receives, for stop() to
        // call later.
        final IMediaProjectionCallback[] callback = new IMediaProjectionCallback[1];
        final Binder binder = new Binder();
        // Every IMediaProjection call lands in this handler; only start, stop, asBinder, equals
        // and hashCode have behaviour.
        final Object projection = Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "start":
                            callback[0] = (IMediaProjectionCallback) args[0];
                            return null;
                        case "stop":
                            // stop() reaches the callback the projection was started with, as the
                            // Javadoc above describes.
                            callback[0].onStop();
                            return null;
                        case "asBinder":
                            return binder;
                        // Identity equality and a constant hash keep the proxy usable in
                        // comparisons without falling into the default branch.
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return 0;
                        default:
                            Class<?> type = method.getReturnType();
                            // Unlisted methods return false, 0 or null according to their return
                            // type; returning null for a primitive return type would make the
                            // proxy throw.
                            return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
                    }
                });
        // Attaching the proxy lets queryLocalInterface on this binder return it directly, so no
        // transaction is made.
        binder.attachInterface((IInterface) projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        // The projection travels as a binder extra under this key, and the service side reads it
        // from the result data.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    /** Posts a frame into the reader, as the virtual display does. */
    static void postFrame(ImageReader reader) {
        Canvas canvas = reader.getSurface().lockCanvas(null);
        // Posting the locked canvas makes a new image available in the reader; nothing is drawn,
        // because ShadowFrame supplies the pixels.
        reader.getSurface().unlockCanvasAndPost(canvas);
    }

    /** Gives the reader's images one RGBA_8888 plane, rows padded, filled with frameColor. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ShadowFrame extends ShadowImageReader.ShadowSurfaceImage {

        @Implementation
        protected Image.Plane[] getPlanes() {
            // Each row carries 16 bytes of padding after its pixels. For width 100, rowStride is
            // 416, of which 400 bytes are pixels, so readers must step by rowStride.
            final int rowStride = getWidth() * 4 + 16;
            final ByteBuffer buffer = ByteBuffer.allocateDirect(rowStride * getHeight());
            // The buffer length (4w+16)·h is always a multiple of 4, so the four-byte groups fill
            // it exactly, padding included. Bytes go in R, G, B, A order; 0xFFFFFFFF writes 0xFF
            // four times.
            while (buffer.hasRemaining()) {
                buffer.put((byte) (frameColor >> 16)).put((byte) (frameColor >> 8))
                        .put((byte) frameColor).put((byte) (frameColor >> 24));
            }
            // Rewinds so the consumer reads from the first byte.
            buffer.rewind();
            return new Image.Plane[]{new Image.Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            }};
        }
    }
}
