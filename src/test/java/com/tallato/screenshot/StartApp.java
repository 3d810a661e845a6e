/*
 * Follows the splash's started intent to the main screen, then walks that screen's view tree depth
 * first. It prints one line per control: a check mark and label for each check box or radio
 * button, and the text of every other visible text view.
 */
package com.tallato.screenshot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on its host, Robolectric (the README's start command; not part of the test
 * run): launches SplashActivity, lets its 3000 ms pass, follows the activity that it starts and
 * prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // setup() runs the lifecycle through resume, unlike the splash test's create() alone.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash opened " + next.getComponent().getShortClassName());
        // The main screen is built from the very intent the splash started.
        Activity main = Robolectric.buildActivity(ScreenCaptureImageActivity.class, next).setup().get();
        print(main.getWindow().getDecorView());
    }

    private static void print(View view) {
        // CompoundButton extends TextView, so it must be tested first, or its buttons would print
        // as plain text.
        if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            System.out.println((button.isChecked() ? "[x] " : "[ ] ") + button.getText());
        } else if (view instanceof TextView && view.isShown()) {
            System.out.println("    " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
