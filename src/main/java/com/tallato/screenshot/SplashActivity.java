/*
 * Shows the Glide-loaded splash image for three seconds, then opens ScreenCaptureImageActivity and
 * finishes; onDestroy removes the pending run, so leaving early opens nothing.
 */
package com.tallato.screenshot;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class SplashActivity extends AppCompatActivity implements Runnable {

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        handler = new Handler();
        // Posting the activity itself as the Runnable lets onDestroy cancel exactly this callback
        // by reference.
        handler.postDelayed(this, 3000);

        ImageView imageView = (ImageView) findViewById(R.id.splashImage);

        Glide.with(this)
                .load(R.drawable.splash)            .into(imageView);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        handler.removeCallbacks(this);
    }

    @Override
    public void run() {

        ScreenCaptureImageActivity.start(this);
        finish();
    }
}
