/*
 * Checks NativeCamera's static API against a simulated camera "0" registered before each test,
 * using two shadows: RecordingCaptureSession keeps the repeating CaptureRequest and
 * StrictMediaRecorder makes stop() throw on a recorder that never started. Recording tests call
 * startRecording, which idles the main looper until a session sets its request, then inspect the
 * MediaRecorder read from NativeCamera's private field and the captured request. NativeCamera
 * keeps its state in static fields that outlive a test, so tearDown always stops recording, a test
 * that changes settings restores them in finally, and error checks look only at text added after a
 * recorded prefix.
 */
package com.example.nativecameraunityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingCaptureSession.class, StrictMediaRecorder.class})
public class NativeCameraTest {
    private Activity activity;
    private CameraManager cameraManager;

    @Before
    public void setUp() {
        // A fresh Activity and camera manager per test; each test still calls Initialize itself
        // before using NativeCamera.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0", HostExample.cameraCharacteristics());
    }

    @After
    public void tearDown() {
        // Runs even after a failed assertion so no open camera or recorder carries into the next
        // test; stopRecordingClearsFlagsAndClosesCamera shows that stopping with nothing open adds
        // no error text.
        NativeCamera.StopRecording();
    }

    private static MediaRecorder mediaRecorder() {
        // Reads the private static field by name, so renaming _mediaRecorder in NativeCamera
        // breaks these tests.
        return ReflectionHelpers.getStaticField(NativeCamera.class, "_mediaRecorder");
    }

    /** Starts a recording and waits until its capture session has a repeating request. */
    private static String startRecording(int width, int height) throws InterruptedException {
        // The field is static and still holds the previous recording's request; clearing it lets
        // the wait below detect only this session's request.
        RecordingCaptureSession.repeatingRequest = null;
        String fileName = NativeCamera.StartRecording("0", "clip", width, height, 30, 5000);
        // Gives up after about 5 seconds, leaving the asserts below to report a session that never
        // formed.
        HostExample.idleUntil(() -> RecordingCaptureSession.repeatingRequest != null);
        assertTrue(NativeCamera.IsCameraOpen());
        assertTrue(NativeCamera.IsRecordingReady());
        assertNotNull(RecordingCaptureSession.repeatingRequest);
        return fileName;
    }

    @Test
    public void initializeReturnsCameraIdsAndTakesFirstFocalLengthOfCameraZero() {
        // Camera "1" has only a focal length of 2.2, so the expected 4.7 shows GetFocalLength
        // takes camera "0" even with two ids listed.
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {2.2f});
        shadowOf(cameraManager).addCamera("1", front);

        assertArrayEquals(new String[] {"0", "1"}, NativeCamera.Initialize(activity));
        assertEquals(4.7f, NativeCamera.GetFocalLength(), 0f);
    }

    @Test
    public void characteristicsComeBackFlattened() {
        CameraCharacteristics characteristics = HostExample.cameraCharacteristics();
        // Rect(left 8, top 4, right 4008, bottom 3004) should come back as those four ints in that
        // order.
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(8, 4, 4008, 3004));
        shadowOf(cameraManager).addCamera("2", characteristics);
        NativeCamera.Initialize(activity);

        assertArrayEquals(new int[] {8, 4, 4008, 3004}, NativeCamera.GetSensorInfoActiveArraySize("2"));
        assertArrayEquals(new int[] {15, 30, 30, 30}, NativeCamera.GetControlAeAvailableTargetFpsRanges("2"));
        assertEquals(CameraCharacteristics.LENS_FACING_BACK, NativeCamera.GetLensFacing("2"));
        // Keys never set give defaults: -1 for the orientation, an empty array for the exposure
        // range and false for flash.
        assertEquals(-1, NativeCamera.GetSensorOrientation("2"));
        assertEquals(0, NativeCamera.GetSensorInfoExposureTimeRange("2").length);
        assertFalse(NativeCamera.GetFlashInfoAvailable("2"));
    }

    @Test
    public void resolutionsAreTheUnionOfNormalAndHighSpeedSizes() {
        NativeCamera.Initialize(activity);

        int[] resolutions = NativeCamera.GetResolutions("0");
        Set<String> sizes = new HashSet<>();
        // Width and height pairs are joined into strings so the set check ignores their order.
        for (int i = 0; i < resolutions.length; i += 2)
            sizes.add(resolutions[i] + "x" + resolutions[i + 1]);
        // Four ints means two sizes: 1280x720, listed both as a normal and a high-speed size,
        // appears once.
        assertEquals(4, resolutions.length);
        assertEquals(Set.of("1920x1080", "1280x720"), sizes);
        // AE ranges, 1e9 / minimum frame duration, and the high-speed range at 1280x720
        assertArrayEquals(new int[] {15, 30}, NativeCamera.GetFps("0", 1920, 1080));
        // 1280x720 gets 15 and 30 from AE, 60 from 1e9 / 16666666 ns and 120 from high speed; at
        // 1920x1080 the 30 from 1e9 / 33333333 ns matches an AE value and appears once.
        assertArrayEquals(new int[] {15, 30, 60, 120}, NativeCamera.GetFps("0", 1280, 720));
    }

    @Test
    public void highSpeedOnlyForHighSpeedSizeAtRateInItsRange() {
        NativeCamera.Initialize(activity);

        assertTrue(NativeCamera.IsHighSpeed("0", 1280, 720, 120));
        // 60 is outside the 120–120 high-speed range, and 1920x1080 has no high-speed
        // configuration at all.
        assertFalse(NativeCamera.IsHighSpeed("0", 1280, 720, 60));
        assertFalse(NativeCamera.IsHighSpeed("0", 1920, 1080, 30));
    }

    @Test
    public void startRecordingSetsRecorderAndRequestFromSettings() throws Exception {
        NativeCamera.Initialize(activity);
        NativeCamera.SetAutoFocus(true);
        NativeCamera.SetVideoEncodingBitRate(8000000);

        String fileName = startRecording(1920, 1080);
        ShadowMediaRecorder recorder = shadowOf(mediaRecorder());
        // The file is expected under the app's external DCIM directory with an .mp4 suffix, and
        // the recorder writes to exactly that path.
        String dcim = activity.getExternalFilesDir(Environment.DIRECTORY_DCIM).getAbsolutePath();
        assertTrue(fileName.startsWith(dcim) && fileName.endsWith(".mp4"));
        assertEquals(fileName, recorder.getOutputPath());
        assertEquals(1920, recorder.getVideoWidth());
        assertEquals(1080, recorder.getVideoHeight());
        assertEquals(8000000, recorder.getVideoEncodingBitRate());
        // The test sets none of 96000, MIC, MPEG_4 or HEVC, so these are the plug-in's defaults;
        // 5000 is the max duration startRecording passes.
        assertEquals(96000, recorder.getAudioEncodingBitRate());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
        assertEquals(MediaRecorder.VideoEncoder.HEVC, recorder.getVideoEncoder());
        assertEquals(5000, recorder.getMaxDuration());
        CaptureRequest request = RecordingCaptureSession.repeatingRequest;
        // Autofocus on with auto exposure enabled gives continuous-video AF, AE on, a focus
        // distance of 0.27777 and no manual exposure time or sensitivity.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO, (int) request.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int) request.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(0.27777f, request.get(CaptureRequest.LENS_FOCUS_DISTANCE), 0f);
        assertNull(request.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertNull(request.get(CaptureRequest.SENSOR_SENSITIVITY));
        NativeCamera.StopRecording();

        NativeCamera.SetEnableAudioRecording(false);
        NativeCamera.SetAutoExposureEnabled(false);
        // The settings are static, so finally restores them even when an assertion fails, keeping
        // later tests on audio and auto exposure.
        try {
            startRecording(1280, 720);
            // An audio source of 0 shows no microphone was set while audio recording is off.
            assertEquals(0, shadowOf(mediaRecorder()).getAudioSource());
            request = RecordingCaptureSession.repeatingRequest;
            assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, (int) request.get(CaptureRequest.CONTROL_AE_MODE));
            // With auto exposure off the request carries a manual exposure of 1000000 ns, that is
            // 1 ms, and a sensitivity of 1600.
            assertEquals(1000000L, (long) request.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
            assertEquals(1600, (int) request.get(CaptureRequest.SENSOR_SENSITIVITY));
        } finally {
            NativeCamera.SetEnableAudioRecording(true);
            NativeCamera.SetAutoExposureEnabled(true);
        }
    }

    @Test
    public void startMediaRecorderStreamsAppendedBytesAsBase64() throws Exception {
        NativeCamera.Initialize(activity);
        String fileName = startRecording(1920, 1080);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Zero bytes and a final 0xff, outside ASCII, check that every byte value survives the
        // Base64 round trip.
        byte[] written = {0, 0, 0, 24, 'f', 't', 'y', 'p', (byte) 0xff};

        // The file must exist before StartMediaRecorder, since Robolectric's recorder creates
        // none; only bytes written after that call are expected back.
        try (FileOutputStream file = new FileOutputStream(fileName)) {
            // The callback decodes each Base64 string and appends it, so the bytes may arrive
            // split over any number of calls.
            NativeCamera.StartMediaRecorder(0, s -> received.writeBytes(Base64.getDecoder().decode(s)));
            assertTrue(NativeCamera.IsRecording());
            file.write(written);
            // Waits up to 2 seconds, 200 polls of 10 ms, for all 9 bytes.
            for (int i = 0; i < 200 && received.size() < written.length; i++)
                Thread.sleep(10);
        }
        assertArrayEquals(written, received.toByteArray());
    }

    @Test
    public void stopRecordingClearsFlagsAndClosesCamera() throws Exception {
        NativeCamera.Initialize(activity);
        startRecording(1920, 1080);
        // A null callback is passed because this test only needs the recorder running, not its
        // data.
        NativeCamera.StartMediaRecorder(0, null);

        NativeCamera.StopRecording();
        assertFalse(NativeCamera.IsCameraOpen());
        assertFalse(NativeCamera.IsRecordingReady());
        assertFalse(NativeCamera.IsRecording());

        // reaching the max duration stops the recording the same way
        startRecording(1920, 1080);
        NativeCamera.StartMediaRecorder(0, null);
        MediaRecorder mediaRecorder = mediaRecorder();
        // Calls the listener the plug-in registered, as the recorder would on reaching the 5000 ms
        // limit.
        shadowOf(mediaRecorder).getInfoListener()
                .onInfo(mediaRecorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertFalse(NativeCamera.IsCameraOpen());
        assertFalse(NativeCamera.IsRecordingReady());
        assertFalse(NativeCamera.IsRecording());

        // a recorder that never started fails to stop, and the camera is closed all the same
        startRecording(1920, 1080);
        // StartMediaRecorder was not called, so StrictMediaRecorder's stop() throws; the camera
        // must close anyway.
        NativeCamera.StopRecording();
        assertFalse(NativeCamera.IsCameraOpen());

        // Stopping a second time with nothing open must add no error text.
        String errors = NativeCamera.GetErrors();
        NativeCamera.StopRecording();
        assertFalse(NativeCamera.IsCameraOpen());
        assertEquals(errors, NativeCamera.GetErrors());
    }

    @Test
    public void failuresAccumulateInErrors() {
        CameraCharacteristics noMap = ShadowCameraCharacteristics.newCameraCharacteristics();
        // No stream configuration map is set on this camera, so both resolution queries fail.
        shadowOf(cameraManager).addCamera("3", noMap);
        NativeCamera.Initialize(activity);
        // Errors accumulate over the whole run, so only the text after this prefix is checked.
        String before = NativeCamera.GetErrors();

        assertEquals(0, NativeCamera.GetResolutions("3").length);
        String first = NativeCamera.GetErrors().substring(before.length());
        // Each failure adds one line naming the method and the camera id, followed by the platform
        // line separator.
        assertEquals("Failed in GetNormalSpeedVideoResolutions(3)(). Error: Exception is null" + System.lineSeparator()
                + "Failed in GetHighSpeedVideoResolutions(3)(). Error: Exception is null" + System.lineSeparator(), first);

        NativeCamera.GetResolutions("3");
        // The repeated call appends the same two lines again; reading the errors clears nothing.
        assertEquals(before + first + first, NativeCamera.GetErrors());
    }

    @Test
    public void guiThreadIsTheMainThread() {
        NativeCamera.Initialize(activity);

        // The main thread's long id is cast to int, the type GetGuiThreadId returns.
        assertEquals((int) Looper.getMainLooper().getThread().getId(), NativeCamera.GetGuiThreadId());
    }
}
