/*
 * Checks, under Robolectric, that the gallery activity shows one grid cell per screenshot file
 * that Host.screenshots provides, with the empty view hidden. Tapping a cell must start the slide
 * viewer for result with that cell's position and a FileProvider URI for the same file. Each
 * "delete" broadcast must reload the list, until the grid is empty and the empty view shows.
 */
package com.tallato.screenshot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ViewImagesActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void listsTheScreenshotsOpensTheTappedOneAndReloadsOnDelete() throws Exception {
        File[] screenshots = Host.screenshots(app, 2);
        ViewImagesActivity gallery = Robolectric.setupActivity(ViewImagesActivity.class);
        RecyclerView grid = gallery.findViewById(R.id.recylerView);
        // Runs the tasks queued on the main looper, so work posted while the activity started is
        // done before the grid's children are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.getChildCount());
        assertEquals(View.GONE, gallery.findViewById(R.id.emptyView).getVisibility());

        // Position 1 is the second cell, and the asserts below tie it to screenshots[1], so the
        // grid must keep the array's order.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowActivity.IntentForResult viewer = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(SlidePhotoViewActivity.class.getName(), viewer.intent.getComponent().getClassName());
        assertEquals(1, viewer.intent.getIntExtra("position", -1));
        Uri uri = viewer.intent.getParcelableExtra("parcelable");
        assertEquals(FileProvider.getUriForFile(app, "com.tallato.screenshot.provider", screenshots[1]), uri);

        for (File screenshot : screenshots) {
            screenshot.delete();
            // LocalBroadcastManager queues delivery on the main looper, so only the idle call
            // after it lets the activity's receiver reload.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("delete"));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, grid.getChildCount());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.emptyView).getVisibility());
    }
}
