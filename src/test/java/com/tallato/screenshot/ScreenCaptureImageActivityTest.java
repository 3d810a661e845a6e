/*
 * Drives the main screen through one run of its controls and checks each effect through
 * Robolectric's records of started services, started activities and stored preferences. The steps
 * depend on order: the queue of started services is read in sequence, and the foreground box is
 * ticked before start, so the start action is the foreground one. The cancelled consent is also
 * tried before the granted one.
 */
package com.tallato.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureImageActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storesAndSendsTheChoiceStartsOnConsentStopsAndOpensTheGallery() {
        ScreenCaptureImageActivity activity = Robolectric.setupActivity(ScreenCaptureImageActivity.class);
        // Preferences are fresh, so the default checked id applies.
        assertEquals(R.id.doubleTap, ((RadioGroup) activity.findViewById(R.id.triggerGroup)).getCheckedRadioButtonId());

        activity.findViewById(R.id.bubbleButton).performClick();
        // One click queues two services, the bubble message first and then the voice message, each
        // carrying the new id.
        Intent bubble = shadowOf(app).getNextStartedService();
        assertEquals(ScreenshotService.bubbleAction, bubble.getAction());
        assertEquals(R.id.bubbleButton, bubble.getIntExtra("radioId", 0));
        Intent voice = shadowOf(app).getNextStartedService();
        assertEquals(ScreenshotService.voiceAction, voice.getAction());
        assertEquals(R.id.bubbleButton, voice.getIntExtra("radioId", 0));
        activity.findViewById(R.id.foregroundCheckBox).performClick();
        assertTrue(new PreferenceHelper(app).readBoolean("isForeground", false));
        // A second screen reads the stored id back, which shows the choice was written and not
        // only sent.
        ScreenCaptureImageActivity again = Robolectric.setupActivity(ScreenCaptureImageActivity.class);
        assertEquals(R.id.bubbleButton, ((RadioGroup) again.findViewById(R.id.triggerGroup)).getCheckedRadioButtonId());

        activity.findViewById(R.id.startButton).performClick();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        // The cancelled result left the started-services queue empty.
        assertNull(shadowOf(app).getNextStartedService());
        activity.findViewById(R.id.startButton).performClick();
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, Host.consent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScreenshotService.startForegroundAction, started.getAction());
        // The consent's binder is carried into the service's start intent.
        assertNotNull(started.getExtras().getBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION"));

        activity.findViewById(R.id.stopButton).performClick();
        assertEquals(ScreenshotService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        activity.findViewById(R.id.screenshotsButton).performClick();
        assertEquals(ViewImagesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
