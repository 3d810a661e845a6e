/*
 * Opens SlidePhotoViewActivity over screenshots made by Host, each through the content URI that
 * FileProvider gives it. The tests drive its buttons: paging, share, close and the delete dialog.
 * Deletes run for real through Host.runDelete, so the viewer's refresh on the "delete" broadcast
 * is part of what is checked.
 */
package com.tallato.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SlidePhotoViewActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.reset();
    }

    private Uri uri(File file) {
        // The authority must match the provider's, or the URI cannot be built.
        return FileProvider.getUriForFile(app, "com.tallato.screenshot.provider", file);
    }

    private SlidePhotoViewActivity open(File[] screenshots, int position) {
        // The viewer is given a URI, a null file, and the screenshot's position in the array.
        return Robolectric.buildActivity(SlidePhotoViewActivity.class,
                SlidePhotoViewActivity.createIntent(app, uri(screenshots[position]), null, position)).setup().get();
    }

    private Uri share(SlidePhotoViewActivity viewer) {
        viewer.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared URI sits two levels deep: the chooser's EXTRA_INTENT, then that intent's
        // EXTRA_STREAM.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
    }

    private static void answer(SlidePhotoViewActivity viewer, int button) {
        viewer.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs anything the button's handler posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Deletes the screenshot shown, answering the dialog with Yes, and runs the delete. */
    private void delete(SlidePhotoViewActivity viewer, File shown) {
        answer(viewer, DialogInterface.BUTTON_POSITIVE);
        Intent delete = shadowOf(app).getNextStartedService();
        // The service is started with the URI of the screenshot shown at that moment.
        assertEquals(uri(shown), delete.getData());
        Host.runDelete(delete);
    }

    @Test
    public void opensOnTheGivenScreenshotPagesAndSharesTheOneShown() throws Exception {
        File[] screenshots = Host.screenshots(app, 3);
        SlidePhotoViewActivity viewer = open(screenshots, 1);
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // The viewer opens on the given position among all three.
        assertEquals(1, pager.getCurrentItem());

        viewer.findViewById(R.id.right).performClick();
        // Right from 1 goes to 2; two lefts from 2 reach 0.
        assertEquals(2, pager.getCurrentItem());
        viewer.findViewById(R.id.left).performClick();
        viewer.findViewById(R.id.left).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(uri(screenshots[0]), share(viewer));
        // Sharing the one shown also finishes the viewer.
        assertTrue(viewer.isFinishing());

        viewer = open(screenshots, 2);
        viewer.findViewById(R.id.close).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void deletesAfterYesOnlyAndActsOnTheScreenshotShownAfterwards() throws Exception {
        File[] screenshots = Host.screenshots(app, 2);
        SlidePhotoViewActivity viewer = open(screenshots, 0);
        answer(viewer, DialogInterface.BUTTON_NEGATIVE);
        // No closes the dialog and starts no service.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedService());

        delete(viewer, screenshots[0]);
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        // After the first delete, the pager holds one screenshot.
        assertEquals(1, pager.getAdapter().getCount());
        // The second delete must target the screenshot now shown; deleting the last one finishes
        // the viewer.
        delete(viewer, screenshots[1]);
        assertTrue(viewer.isFinishing());
    }
}
