/*
 * Keeps two stored settings, the trigger's radio id and the foreground flag, in step with the
 * controls. Every trigger change goes to ScreenshotService at once, as both a bubble message and a
 * voice message. Start asks the system for screen-capture consent, and only a granted result
 * reaches ScreenshotService.start; the stop and gallery buttons need no consent.
 */
package com.tallato.screenshot;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

/**
 * The main screen: chooses the capture trigger and whether the service runs in the foreground,
 * starts capturing once the user consents to screen capture, stops it, and opens the gallery.
 */
public class ScreenCaptureImageActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Only tells the consent's result apart in onActivityResult; any other request code is ignored
     * there.
     */
    private static final int REQUEST_SCREEN_CAPTURE = 1;

    private PreferenceHelper settings;

    public static void start(Context context) {
        Intent intent = new Intent(context, ScreenCaptureImageActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_screen_capture_image);

        settings = new PreferenceHelper(this);

        RadioGroup triggerGroup = (RadioGroup) findViewById(R.id.triggerGroup);
        // With no stored choice, the double-tap trigger is checked. check() runs before the
        // listener is set, so restoring the choice sends nothing to the service.
        triggerGroup.check(settings.readInt("radioId", R.id.doubleTap));
        // A running service shows or removes the bubble and starts or stops listening.
        triggerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The choice is stored before it is sent, so a later start and a recreated screen
                // both find it. The same intent goes out twice, once per message kind, and each
                // side reads its "radioId" extra.
                settings.writeInt("radioId", checkedId);
                Intent intent = new Intent().putExtra("radioId", checkedId);
                ScreenshotService.sendBubble(ScreenCaptureImageActivity.this, intent);
                ScreenshotService.sendVoice(ScreenCaptureImageActivity.this, intent);
            }
        });

        CheckBox foregroundCheckBox = (CheckBox) findViewById(R.id.foregroundCheckBox);
        // Defaults to false; the listener below only changes the stored flag and sends nothing to
        // a running service.
        foregroundCheckBox.setChecked(settings.readBoolean("isForeground", false));
        foregroundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.writeBoolean("isForeground", isChecked);
            }
        });

        findViewById(R.id.startButton).setOnClickListener(this);
        findViewById(R.id.stopButton).setOnClickListener(this);
        findViewById(R.id.screenshotsButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.startButton) {
            // Consent is asked on every press, so each start carries fresh result data.
            MediaProjectionManager projectionManager =
                    (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
        } else if (view.getId() == R.id.stopButton) {
            ScreenshotService.stop(this);
        } else if (view.getId() == R.id.screenshotsButton) {
            ViewImagesActivity.launch(this);
        }
    }

    /**
     * The consent's result data is what ScreenshotService hands to getMediaProjection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or refused consent starts nothing.
        if (requestCode == REQUEST_SCREEN_CAPTURE && resultCode == RESULT_OK) {
            ScreenshotService.start(this, data);
        }
    }
}
