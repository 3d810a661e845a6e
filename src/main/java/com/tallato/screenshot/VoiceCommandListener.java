/*
 * Handles SpeechRecognizer callbacks for ScreenshotService and turns a spoken capture word into a
 * screenshot. Most callbacks only log. When listening starts, the service's audioManager mutes the
 * music stream. toggleVoiceListening is called after a recognised command, or after one of three
 * errors in onError.
 */
package com.tallato.screenshot;

import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;

public class VoiceCommandListener implements RecognitionListener {

    ScreenshotService service;

    public VoiceCommandListener(ScreenshotService service) {
        this.service=service;
    }

    @Override
    public void onReadyForSpeech(Bundle bundle) {
        // Flags of 0 set the volume without showing the volume panel or playing a sound.
        service.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        Log.d("ScreenShotService-->","onReadyForSpeech");
    }

    @Override
    public void onBeginningOfSpeech() {
        Log.d("ScreenShotService-->","onBeginningOfSpeech");
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        Log.d("ScreenShotService-->","onBufferReceived");
    }

    @Override
    public void onEndOfSpeech() {
        Log.d("ScreenShotService-->","onEndOfSpeech");
    }

    @Override
    public void onError(int error) {
        Log.d("ScreenShotService-->","onError-->"+error);
        // Only a speech timeout, no match or a busy recognizer toggles listening; any other error is
        // only logged.
        if(error==SpeechRecognizer.ERROR_NO_MATCH){
            service.toggleVoiceListening();
        }
        else if(error==SpeechRecognizer.ERROR_SPEECH_TIMEOUT){
            service.toggleVoiceListening();
        }
        else if(error==SpeechRecognizer.ERROR_RECOGNIZER_BUSY){
            service.toggleVoiceListening();
        }

    }

    @Override
    public void onResults(Bundle bundle) {
        ArrayList<String> results = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // contains compares whole recognised phrases, so a result counts only if it is exactly one
        // of these words; "capture it" would not match. The check is case-sensitive, hence both
        // capitalisations.
        if (results.contains("Capture")||results.contains("capture") || results.contains("captured") || results.contains("capchta")) {
            service.captureScreenshot(1);
            // toggleVoiceListening runs here only after a match; a result without a capture word
            // does not call it.
            service.toggleVoiceListening();
        }
        Log.d("ScreenShotService-->",results.toString());
    }

    @Override
    public void onPartialResults(Bundle bundle) {
        Log.d("ScreenShotService-->","onPartialResults");
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        Log.d("ScreenShotService-->","onEvent");
    }
}
