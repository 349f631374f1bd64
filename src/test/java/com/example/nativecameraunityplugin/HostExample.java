/*
 * Drives the plug-in the way a host engine would, printing each result instead of asserting it.
 * The characteristics from cameraCharacteristics() are registered as camera "0" before Initialize,
 * because the queries and StartRecording look cameras up by id. Calls follow a fixed order:
 * Initialize, characteristic queries, settings, StartRecording, idling the main looper until the
 * camera and recorder are ready, StartMediaRecorder with this object receiving data through
 * OnData, StopRecording and then the NTP clock. NativeCameraTest reuses cameraCharacteristics()
 * and idleUntil to build the same camera and to wait for asynchronous camera callbacks.
 */
package com.example.nativecameraunityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.HighSpeedVideoConfiguration;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the game engine's part: hands in its Activity, calls the plug-in's static methods and
 * receives the recorded bytes as a StreamingCallback. Robolectric is the Android host, and its
 * camera and MediaRecorder stand in for the device. Not part of the test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample implements StreamingCallback {
    /**
     * Format code shared by every stream configuration and duration below, so each size and its
     * frame duration describe the same output format.
     */
    private static final int IMPLEMENTATION_DEFINED = 0x22;

    @Override
    public void OnData(String s) {
        // Each string is Base64 of bytes appended to the output file, as NativeCameraTest decodes
        // it.
        System.out.println("OnData: " + s);
    }

    /** What a device with one back camera reports: 1920x1080 up to 30 fps, 1280x720 up to 60 fps and 120 fps in high speed. */
    static CameraCharacteristics cameraCharacteristics() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        // Facing and focal lengths answer GetLensFacing and the focal-length queries;
        // NativeCameraTest expects the first entry, 4.7, from GetFocalLength.
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.7f, 6.1f});
        // These two ranges come back from GetControlAeAvailableTargetFpsRanges flattened as 15,
        // 30, 30, 30.
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[] {new Range<>(15, 30), new Range<>(30, 30)});
        // The first durations array holds minimum frame durations: 33333333 ns gives 1e9 /
        // 33333333 ≈ 30 fps at 1920x1080 and 16666666 ns gives 60 fps at 1280x720, while the one
        // high-speed configuration adds 120–120 fps at 1280x720.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
                new StreamConfiguration[] {
                        new StreamConfiguration(IMPLEMENTATION_DEFINED, 1920, 1080, false),
                        new StreamConfiguration(IMPLEMENTATION_DEFINED, 1280, 720, false)},
                new StreamConfigurationDuration[] {
                        new StreamConfigurationDuration(IMPLEMENTATION_DEFINED, 1920, 1080, 33333333L),
                        new StreamConfigurationDuration(IMPLEMENTATION_DEFINED, 1280, 720, 16666666L)},
                new StreamConfigurationDuration[0],
                null, null, null, null, null, null, null, null, null, null, null, null,
                new HighSpeedVideoConfiguration[] {new HighSpeedVideoConfiguration(1280, 720, 120, 120, 4)},
                null, false));
        return characteristics;
    }

    /** Robolectric delivers camera callbacks through the main looper, which runs only when idled. */
    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times with a 10 ms sleep, so about 5 seconds, and returns without
        // error if done never becomes true; callers check the state themselves afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        // setup() takes the Activity through its lifecycle so it can be handed to Initialize as a
        // host would.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        // Must happen before Initialize, which returns the ids the camera manager lists.
        shadowOf(cameraManager).addCamera("0", cameraCharacteristics());

        System.out.println("Initialize: " + Arrays.toString(NativeCamera.Initialize(activity)));
        System.out.println("GetFocalLength: " + NativeCamera.GetFocalLength());
        System.out.println("GetLensFacing: " + NativeCamera.GetLensFacing("0"));
        System.out.println("GetLensInfoAvailableFocalLengths: "
                + Arrays.toString(NativeCamera.GetLensInfoAvailableFocalLengths("0")));

        System.out.println("GetResolutions: " + Arrays.toString(NativeCamera.GetResolutions("0")));
        System.out.println("GetFps(1280x720): " + Arrays.toString(NativeCamera.GetFps("0", 1280, 720)));
        System.out.println("IsHighSpeed(1920x1080 @ 30): " + NativeCamera.IsHighSpeed("0", 1920, 1080, 30));
        // 120 fps at 1280x720 falls in the high-speed configuration; 30 fps at 1920x1080 has none.
        System.out.println("IsHighSpeed(1280x720 @ 120): " + NativeCamera.IsHighSpeed("0", 1280, 720, 120));

        NativeCamera.SetVideoEncodingBitRate(8000000);
        NativeCamera.SetAutoFocus(true);
        System.out.println("StartRecording: " + NativeCamera.StartRecording("0", "clip", 1920, 1080, 30, 10000));
        // StartRecording returns before the camera opens; the open and session callbacks only run
        // while the main looper is idled here.
        idleUntil(() -> NativeCamera.IsRecordingReady() && NativeCamera.IsCameraOpen());
        // The plug-in announces a started recording with this toast, so its text marks when the
        // session is running.
        idleUntil(() -> "Recording started...".equals(ShadowToast.getTextOfLatestToast()));
        System.out.println("IsCameraOpen: " + NativeCamera.IsCameraOpen()
                + ", IsRecordingReady: " + NativeCamera.IsRecordingReady());

        // Robolectric's MediaRecorder writes no file: create it as prepare() would, and append
        // to it below as the encoder would.
        FileOutputStream file = new FileOutputStream(NativeCamera.GetFileName());
        // this receives the streamed data through OnData.
        NativeCamera.StartMediaRecorder(0.1, this);
        System.out.println("IsRecording: " + NativeCamera.IsRecording());
        // The sleeps leave time between the two writes, as an encoder would append frames over
        // time.
        file.write("first frames".getBytes());
        Thread.sleep(200);
        file.write("more frames".getBytes());
        Thread.sleep(200);
        file.close();

        // StopRecording is expected to clear all three flags and close the camera, as
        // NativeCameraTest checks.
        NativeCamera.StopRecording();
        System.out.println("After StopRecording: IsCameraOpen: " + NativeCamera.IsCameraOpen()
                + ", IsRecordingReady: " + NativeCamera.IsRecordingReady()
                + ", IsRecording: " + NativeCamera.IsRecording());
        // Failures are collected as text rather than thrown, so they are printed here.
        System.out.println("GetErrors: [" + NativeCamera.GetErrors() + "]");

        // join waits for the NTP sample so getTime can be printed beside the local clock.
        NtpTime.start();
        NtpTime.join();
        System.out.println("NtpTime.getTime: " + NtpTime.getTime()
                + ", System.currentTimeMillis: " + System.currentTimeMillis());
    }
}
