package com.example.nativecameraunityplugin;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/** Test shadow: like a device's MediaRecorder, stop() throws when the recorder never started. */
@Implements(MediaRecorder.class)
public class StrictMediaRecorder extends ShadowMediaRecorder {
    @Implementation
    @Override
    protected void stop() {
        // A failing stop() lets NativeCameraTest check that StopRecording still closes the camera.
        if (getState() != STATE_RECORDING)
            throw new IllegalStateException("stop() before start()");
        super.stop();
    }
}
