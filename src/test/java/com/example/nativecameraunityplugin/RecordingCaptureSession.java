/*
 * Replaces setRepeatingRequest on the capture session so tests can read the last request the
 * plug-in made repeating.
 */
package com.example.nativecameraunityplugin;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

/** Test shadow: keeps the request that the plug-in sets repeating on its capture session. */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class RecordingCaptureSession extends ShadowCameraCaptureSessionImpl {
    /**
     * Volatile because the camera callback writes it while a test's polling loop reads it; tests
     * reset it to null before each start.
     */
    static volatile CaptureRequest repeatingRequest;

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback listener, Handler handler) {
        repeatingRequest = request;
        // Returned as the request's sequence id.
        return 1;
    }
}
