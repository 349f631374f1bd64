/*
 * Wraps the Android camera2 and MediaRecorder APIs in a static interface for listing cameras,
 * reading their static characteristics and recording video to an .mp4 file. Initialize must run
 * first: it stores the activity that every UI-thread hop needs and creates the camera manager and
 * recorder. StartRecording saves size, frame rate and file name and opens the camera if needed;
 * the open callback or BeginRecording then prepares the recorder and a capture session,
 * StartMediaRecorder starts encoding after a timed delay, and StopRecording tears everything down.
 * All state lives in static fields, and most calls block while RunOnGUI runs their work on the UI
 * thread.
 */
package com.example.nativecameraunityplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.BlackLevelPattern;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.util.SparseIntArray;
import android.view.Surface;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class NativeCamera {
    /**
     * Mode is not read or written in this class; the lifecycle is tracked by the three boolean
     * flags below.
     */
    public enum Mode {None, CameraOpen, Ready, Recording}

    /**
     * Maps a display rotation constant to the orientation hint in degrees that SetupMediaRecorder
     * passes to the recorder; for example a display at ROTATION_0 gives a hint of 90, and one at
     * ROTATION_90 gives 0.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Set only by Initialize; ShowText and RunOnGUI do nothing useful while it is null, so every
     * call that reaches the UI thread depends on Initialize having run.
     */
    private static Activity _activity;
    private static CameraManager _cameraManager;
    /**
     * Set in the open callback and cleared on disconnect, on error or by StopRecording;
     * BeginRecording refuses to run while it is null, and StartRecording uses null to decide
     * between opening the camera and reusing it.
     */
    private static CameraDevice _cameraDevice;
    /**
     * Created by Initialize and replaced with a fresh instance after each StopRecording, because
     * the old one is released there.
     */
    private static MediaRecorder _mediaRecorder;
    /**
     * Holds the session from the latest onConfigured so StopRecording can stop its repeating
     * request.
     */
    private static CameraCaptureSession _cameraCaptureSession;
    /**
     * Background thread of the current recording; BeginRecording quits the previous one before
     * starting a new one.
     */
    private static HandlerThread _backgroundThread;

    /**
     * Chosen by StartRecording through IsHighSpeed; BeginRecording reads it to pick a constrained
     * high-speed session or a normal one.
     */
    private static boolean _isHighSpeed;

    /**
     * _isCameraOpen mirrors the device callbacks and StopRecording; _isRecordingReady is set when
     * StartRecording accepts a request and stays true until a stop or any failure; _isRecording
     * turns true only once MediaRecorder.start succeeds.
     */
    private static boolean _isCameraOpen = false;
    /**
     * Volatile because the streaming thread polls it to know when to stop reading the file.
     */
    private static volatile boolean _isRecordingReady = false;
    private static boolean _isRecording = false;

    /**
     * Absolute path from GenerateFileName; the recorder writes to it and the streaming thread
     * reads from it.
     */
    private static String _fileName;
    private static int _width;
    private static int _height;
    /**
     * Feeds the capture frame-rate range and the streaming buffer size.
     */
    private static int _fps;

    private static boolean _enableAudioRecording = true;    // android.media.MediaRecorder.setAudioSource, android.media.MediaRecorder.AudioSource, android.media.MediaRecorder.setAudioEncoder, android.media.MediaRecorder.AudioEncoder, android.media.MediaRecorder.setAudioEncodingBitRate, android.media.MediaRecorder.setAudioSamplingRate
    private static int _audioSamplingRate = 44100;             // android.media.MediaRecorder.setAudioSamplingRate(int)
    private static int _audioEncodingBitRate = 96000;          // android.media.MediaRecorder.setAudioEncodingBitRate(int bitRate)
    /**
     * 52428800 is 50 × 1024 × 1024 bits per second; the same value also sets the streaming chunk
     * size.
     */
    private static int _videoEncodingBitRate = 52428800;       // android.media.MediaRecorder.setVideoEncodingBitRate(int bitRate)
    private static int _videoOutputFormat = MediaRecorder.OutputFormat.MPEG_4; // android.media.MediaRecorder.setOutputFormat(int output_format) // defines what container the output will have
    private static int _videoEncoder = MediaRecorder.VideoEncoder.HEVC; // android.media.MediaRecorder.setVideoEncoder(int video_encoder) // the codec used during recording to convert the raw data from the camera to a smaller format

    private static boolean _autoFocus = false;              // if auto focus is enabled. If disabled the focal distance can be adjusted manually
    private static float _focalLength = 4.3f;                // focal length. The camera's first available focal length is used after Initialize
    private static float _focalDistance = 0.27777f;          // focal distance in 1 / meters
    private static int _autoExposureCompensation = 0;       // auto exposure compensation
    private static boolean _autoExposureLock = false;        // if use auto exposure lock
    private static boolean _autoExposureEnabled = true;      // if auto exposure is enabled, the manual exposure time and sensitivity are ignored
    private static long _sensorExposureTime = 1000000;      // shutter speed. Minimum and maximum values are set by the camera
    private static int _sensorSensitivity = 1600;           // ISO light sensitivity

    /**
     * Limit in milliseconds handed to MediaRecorder.setMaxDuration; reaching it triggers
     * StopRecording through the info listener.
     */
    private static int _maxDuration;
    /**
     * Every message from ShowError, plus session configure failures, accumulates here; nothing in
     * this class clears it, so GetErrors returns the whole history.
     */
    private static ArrayList<String> _errors = new ArrayList<String>();

    /**
     * Shows a long toast on the UI thread without waiting for it; does nothing before Initialize
     * has stored an activity.
     */
    public static void ShowText(final String text) {
        if (_activity == null)
            return;
        _activity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        Toast.makeText(_activity, text, Toast.LENGTH_LONG).show();
                    }
                }
        );
    }

    /**
     * Builds the message "Failed in <caller>(). Error: <message>", stores it for GetErrors and
     * shows it as a toast; a null exception is allowed and yields the text "Exception is null".
     */
    private static void ShowError(String caller, Exception e) {
        String error = (e == null) ? "Exception is null" : e.getMessage();
        String errorMsg = "Failed in " + caller + "(). Error: " + error;
        if (e != null)
            e.printStackTrace();
        _errors.add(errorMsg);
        ShowText(errorMsg);
    }

    /**
     * Joins all stored errors, each followed by the platform line separator; returns an empty
     * string when none were recorded.
     */
    public static String GetErrors() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < _errors.size(); i++) {
            sb.append(_errors.get(i));
            sb.append(System.lineSeparator());
        }
        return sb.toString();
    }

    // ============================================================
    //                         Multithreading
    // ============================================================

    private static <T> T RunOnGUI(Callable<T> method) {
        // Wraps the callable in a FutureTask, posts it with runOnUiThread and blocks on get()
        // until it finishes. Called from the UI thread itself, runOnUiThread runs the task at
        // once, so nested calls such as a characteristic lookup inside another RunOnGUI callable
        // run inline instead of deadlocking. The result is null when there is no activity, when
        // the callable throws (reported via ShowError) or when the wait is interrupted, so callers
        // must expect null.
        if (_activity != null) {
            T result = null;
            try {
                FutureTask<T> future = new FutureTask<T>(method);
                _activity.runOnUiThread(future);
                result = future.get();
            } catch (ExecutionException e) {
                ShowError("RunOnGUI", e);
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return result;
        } else {
            ShowText("The activity is null!!!");
            return null;
        }
    }

    /**
     * Thread ids are narrowed to int; compare with GetGuiThreadId to tell whether the caller is on
     * the UI thread.
     */
    public static int GetThreadId() {
        return (int) Thread.currentThread().getId();
    }

    public static int GetGuiThreadId() {
        // Asks the UI thread for its own id through RunOnGUI; ToLong turns a null result into -1.
        return (int) ToLong(RunOnGUI(new Callable<Long>() {
            @Override
            public Long call() {
                return Thread.currentThread().getId();
            }
        }));
    }

    // ============================================================
    //               Properties and Get/Set methods
    // ============================================================

    public static boolean IsCameraOpen() {
        // These getters read the static state directly without a thread hop, so a value can change
        // under a concurrent StartRecording or StopRecording.
        return _isCameraOpen;
    }

    public static boolean IsRecordingReady() {
        return _isRecordingReady;
    }

    public static boolean IsRecording() {
        return _isRecording;
    }

    /**
     * Null until StartRecording has run once; afterwards it keeps the last generated path, even
     * after StopRecording.
     */
    public static String GetFileName() {
        return _fileName;
    }

    public static int GetWidth() {
        return _width;
    }

    public static int GetHeight() {
        return _height;
    }

    public static int GetFPS() {
        return _fps;
    }

    /**
     * The setters below only store values. Recorder settings take effect at the next
     * SetupMediaRecorder and capture settings at the next onConfigured, so changing them during a
     * recording does not alter the running one.
     */
    public static boolean GetEnableAudioRecording() {
        return _enableAudioRecording;
    }

    public static void SetEnableAudioRecording(boolean value) {
        _enableAudioRecording = value;
    }

    public static int GetAudioSamplingRate() {
        return _audioSamplingRate;
    }

    public static void SetAudioSamplingRate(int value) {
        _audioSamplingRate = value;
    }

    public static int GetAudioEncodingBitRate() {
        return _audioEncodingBitRate;
    }

    public static void SetAudioEncodingBitRate(int value) {
        _audioEncodingBitRate = value;
    }

    public static int GetVideoEncodingBitRate() {
        return _videoEncodingBitRate;
    }

    public static void SetVideoEncodingBitRate(int value) {
        _videoEncodingBitRate = value;
    }

    public static int GetVideoOutputFormat() {
        return _videoOutputFormat;
    }

    public static void SetVideoOutputFormat(int value) {
        _videoOutputFormat = value;
    }

    public static int GetVideoEncoder() {
        return _videoEncoder;
    }

    public static void SetVideoEncoder(int value) {
        _videoEncoder = value;
    }

    /**
     * With auto focus off, BeginRecording requests AF off and the lens is driven to
     * _focalDistance; with it on, continuous-video AF is requested and the distance is still sent.
     */
    public static boolean GetAutoFocus() {
        return _autoFocus;
    }

    public static void SetAutoFocus(boolean value) {
        _autoFocus = value;
    }

    public static float GetFocalLength() {
        return _focalLength;
    }

    /**
     * Sent as LENS_FOCAL_LENGTH in every recording request; Initialize overwrites it with camera
     * "0"'s first listed focal length.
     */
    public static void SetFocalLength(float value) {
        _focalLength = value;
    }

    public static float GetFocalDistance() {
        return _focalDistance;
    }

    public static void SetFocalDistance(float value) {
        _focalDistance = value;
    }

    public static int GetAutoExposureCompensation() {
        return _autoExposureCompensation;
    }

    public static void SetAutoExposureCompensation(int value) {
        _autoExposureCompensation = value;
    }

    public static boolean GetAutoExposureLock() {
        return _autoExposureLock;
    }

    public static void SetAutoExposureLock(boolean value) {
        _autoExposureLock = value;
    }

    public static boolean GetAutoExposureEnabled() {
        return _autoExposureEnabled;
    }

    /**
     * When disabled, BeginRecording turns AE off and sends _sensorExposureTime and
     * _sensorSensitivity; when enabled, those two are left out of the request.
     */
    public static void SetAutoExposureEnabled(boolean value) {
        _autoExposureEnabled = value;
    }

    public static long GetSensorExposureTime() {
        return _sensorExposureTime;
    }

    /**
     * Exposure time in nanoseconds, as CaptureRequest.SENSOR_EXPOSURE_TIME expects; the default
     * 1000000 is 1 ms.
     */
    public static void SetSensorExposureTime(long value) {
        _sensorExposureTime = value;
    }

    public static int GetSensorSensitivity() {
        return _sensorSensitivity;
    }

    public static void SetSensorSensitivity(int value) {
        _sensorSensitivity = value;
    }

    /**
     * Only StartRecording sets the duration limit, so it has no setter.
     */
    public static int GetMaxDuration() {
        return _maxDuration;
    }

    // ============================================================
    private static @Nullable <T> T GetCameraCharacteristic(final String cameraId, final CameraCharacteristics.Key<T> key) {
        // Reads one static characteristic on the UI thread. The result is null when the camera has
        // no value for the key, when getCameraCharacteristics throws CameraAccessException
        // (reported with the camera id and key name), or when RunOnGUI itself fails; an unknown
        // camera id makes getCameraCharacteristics throw IllegalArgumentException, which RunOnGUI
        // reports and turns into null.
        return RunOnGUI(new Callable<T>() {
            @Override
            public T call() throws Exception {
                T result = null;
                try {
                    CameraCharacteristics chars = _cameraManager.getCameraCharacteristics(cameraId);
                    result = chars.get(key);
                } catch (CameraAccessException e) {
                    String keyName = (key == null) ? "Key is null" : key.getName();
                    ShowError("GetCameraCharacteristic(" + cameraId + ", " + keyName + ")", e);
                }
                return result;
            }
        });
    }

    private static boolean GetCameraCharacteristicBool(final String cameraId, final CameraCharacteristics.Key<Boolean> key) {
        // Absent or failed lookups read as false, so false cannot be told apart from an unknown
        // value.
        return ToBool(GetCameraCharacteristic(cameraId, key));
    }

    private static int GetCameraCharacteristicInt(final String cameraId, final CameraCharacteristics.Key<Integer> key) {
        // Absent or failed lookups become -1.
        return ToInt(GetCameraCharacteristic(cameraId, key));
    }

    /**
     * The To* helpers unbox nullable camera values into primitives with fixed defaults: false for
     * Boolean, 0 for Byte and Float, -1 for Integer and Long. Null ranges, sizes and rectangles
     * give zero-length arrays instead of null.
     */
    private static boolean ToBool(Boolean b) {
        return (b == null) ? false : b.booleanValue();
    }

    private static byte ToByte(Byte b) {
        return (b == null) ? 0 : b.byteValue();
    }

    private static long ToLong(Long v) {
        return (v == null) ? -1 : v.longValue();
    }

    /**
     * Flattens a range into {lower, upper}; a null bound becomes -1.
     */
    private static long[] ToLong(Range<Long> v) {
        if(v == null)
            return new long[0];
        long[] vv = { ToLong(v.getLower()), ToLong(v.getUpper()) };
        return vv;
    }

    private static int ToInt(Integer v) {
        return (v == null) ? -1 : v.intValue();
    }

    /**
     * Rectangles flatten as {left, top, right, bottom}.
     */
    private static int[] ToInt(Rect v) {
        if (v == null)
            return new int[0];
        int[] vv = {v.left, v.top, v.right, v.bottom};
        return vv;
    }

    /**
     * Rectangles are packed four ints each in input order, so rectangle i starts at index 4*i; two
     * rectangles give an 8-element array.
     */
    private static int[] ToInt(Rect[] v) {
        if (v == null)
            return new int[0];
        int[] vv = new int[v.length * 4];
        for (int i = 0; i < v.length; ++i) {
            vv[4 * i + 0] = v[i].left;
            vv[4 * i + 1] = v[i].top;
            vv[4 * i + 2] = v[i].right;
            vv[4 * i + 3] = v[i].bottom;
        }
        return vv;
    }

    private static int[] ToInt(Range<Integer> v) {
        if(v == null)
            return new int[0];
        int[] vv = { ToInt(v.getLower()), ToInt(v.getUpper()) };
        return vv;
    }

    /**
     * Width and height are already ints; they pass through ToInt(Integer) by autoboxing.
     */
    private static int[] ToInt(Size v) {
        if(v == null)
            return new int[0];
        int[] vv = { ToInt(v.getWidth()), ToInt(v.getHeight()) };
        return vv;
    }

    /**
     * Element-wise unboxing where null elements become -1; expects a non-null array.
     */
    private static int[] ToInt(Integer[] v) {
        int[] vv = new int[v.length];
        for (int i = 0; i < v.length; ++i)
            vv[i] = ToInt(v[i]);
        return vv;
    }

    /**
     * Ranges are packed as consecutive {lower, upper} pairs; for example [15,30] and [30,30]
     * become {15, 30, 30, 30}.
     */
    private static int[] ToInt(Range<Integer>[] v) {
        if (v == null)
            return new int[0];
        int[] vv = new int[v.length * 2];
        for (int i = 0; i < v.length; ++i) {
            vv[2 * i + 0] = ToInt(v[i].getLower());
            vv[2 * i + 1] = ToInt(v[i].getUpper());
        }
        return vv;
    }

    /**
     * Sizes pack as {width, height} pairs; for example 1920×1080 and 1280×720 become {1920, 1080,
     * 1280, 720}.
     */
    private static int[] ToInt(Size[] v) {
        if (v == null)
            return new int[0];
        int[] vv = new int[v.length * 2];
        for (int i = 0; i < v.length; ++i) {
            vv[2 * i + 0] = ToInt(v[i].getWidth());
            vv[2 * i + 1] = ToInt(v[i].getHeight());
        }
        return vv;
    }

    /**
     * A missing float reads as 0.0f.
     */
    private static float ToFloat(Float v) {
        return (v == null) ? 0.0f : v.floatValue();
    }

    private static float[] ToFloat(Range<Float> v) {
        if(v == null)
            return new float[0];
        float[] vv = { ToFloat(v.getLower()), ToFloat(v.getUpper()) };
        return vv;
    }

    /**
     * SizeF values are primitive floats, so no unboxing default applies; only a null size yields
     * an empty array.
     */
    private static float[] ToFloat(SizeF v) {
        if (v == null)
            return new float[0];
        float[] vv = { v.getWidth(), v.getHeight() };
        return vv;
    }

    private static float[] ToFloat(Float[] v) {
        float[] vv = new float[v.length];
        for (int i = 0; i < v.length; ++i)
            vv[i] = ToFloat(v[i]);
        return vv;
    }

    private static float[] ToFloat(Range<Float>[] v) {
        if (v == null)
            return new float[0];
        float[] vv = new float[v.length * 2];
        for (int i = 0; i < v.length; ++i) {
            vv[2 * i + 0] = ToFloat(v[i].getLower());
            vv[2 * i + 1] = ToFloat(v[i].getUpper());
        }
        return vv;
    }

    // ============================================================
    public static int[] GetColorCorrectionAvailableAberrationModes(String camId) {
        // The getters below forward one CameraCharacteristics key each. Those returning arrays or
        // platform objects pass null through when the key is absent or the lookup fails, while
        // wrappers that go through the To* helpers substitute those helpers' defaults or empty
        // arrays.
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES);
    }

    public static int[] GetControlAeAvailableAntibandingModes(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES);
    }

    public static int[] GetControlAeAvailableTargetFpsRanges(String camId) {
        // Flattened as {lower, upper} pairs, one pair per advertised AE target range.
        return ToInt(GetCameraCharacteristic(camId,
                CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES));
    }

    public static int[] GetControlAeCompensationRange(String camId) {
        return ToInt(GetCameraCharacteristic(camId,
                CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE));
    }

    public static float GetControlAeCompensationStep(String camId) {
        // The Rational step is converted directly with floatValue, without a To* default.
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
    }

    public static boolean GetControlAeLockAvailable(String camId) {
        return GetCameraCharacteristicBool(camId,
                CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE);
    }

    public static int[] GetControlAfAvailableModes(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
    }

    public static int[] GetControlAvailableEffects(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
    }

    public static int[] GetControlAvailableModes(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.CONTROL_AVAILABLE_MODES);
    }

    public static int[] GetControlAvailableSceneModes(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
    }

    public static int[] GetControlAvailableVideoStabilizationModes(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
    }

    public static int[] GetControlAwbAvailableModes(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
    }

    public static boolean GetControlAwbLockAvailable(String camId) {
        return GetCameraCharacteristicBool(camId,
                CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE);
    }

    public static int GetControlMaxRegionsAe(String camId) {
        return GetCameraCharacteristicInt(camId,
                CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
    }

    public static int GetControlMaxRegionsAf(String camId) {
        return GetCameraCharacteristicInt(camId,
                CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
    }

    public static int GetControlMaxRegionsAwb(String camId) {
        return GetCameraCharacteristicInt(camId,
                CameraCharacteristics.CONTROL_MAX_REGIONS_AWB);
    }

    public static int[] GetControlPostRawSensitivityBoostRange(String camId) {
        return ToInt(GetCameraCharacteristic(camId,
                CameraCharacteristics.CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE));
    }

    public static boolean GetDepthDepthIsExclusive(String camId) {
        return GetCameraCharacteristicBool(camId,
                CameraCharacteristics.DEPTH_DEPTH_IS_EXCLUSIVE);
    }

    public static int[] GetDistortionCorrectionAvailableModes(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.DISTORTION_CORRECTION_AVAILABLE_MODES);
    }

    public static int[] GetEdgeAvailableEdgeModes(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES);
    }

    public static boolean GetFlashInfoAvailable(String camId) {
        return GetCameraCharacteristicBool(camId,
                CameraCharacteristics.FLASH_INFO_AVAILABLE);
    }

    public static int[] GetHotPixelAvailableHotPixelModes(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES);
    }

    public static int GetInfoSupportedHardwareLevel(String camId) {
        // Returns the hardware level constant, or -1 when it cannot be read.
        return GetCameraCharacteristicInt(camId,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
    }

    public static String GetInfoVersion(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.INFO_VERSION);
    }

    public static int[] GetJpegAvailableThumbnailSizes(String camId) {
        return ToInt(GetCameraCharacteristic(camId,
                CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES));
    }

    public static float[] GetLensDistortion(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.LENS_DISTORTION);
    }

    public static int GetLensFacing(String camId) {
        // Returns the LENS_FACING constant or -1; the real constants are non-negative, so -1 marks
        // a failed lookup.
        return GetCameraCharacteristicInt(camId,
                CameraCharacteristics.LENS_FACING);
    }

    public static float[] GetLensInfoAvailableApertures(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
    }

    public static float[] GetLensInfoAvailableFilterDensities(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.LENS_INFO_AVAILABLE_FILTER_DENSITIES);
    }

    public static float[] GetLensInfoAvailableFocalLengths(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
    }

    public static int[] GetLensInfoAvailableOpticalStabilization(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
    }

    public static int GetLensInfoFocusDistanceCalibration(String camId) {
        return GetCameraCharacteristicInt(camId,
                CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION);
    }

    public static float GetLensInfoHyperfocalDistance(String camId) {
        return ToFloat(GetCameraCharacteristic(camId,
                CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE));
    }

    public static float GetLensInfoMinimumFocusDistance(String camId) {
        return ToFloat(GetCameraCharacteristic(camId,
                CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE));
    }

    public static float[] GetLensIntrinsicCalibration(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.LENS_INTRINSIC_CALIBRATION);
    }

    public static int GetLensPoseReference(String camId) {
        return GetCameraCharacteristicInt(camId,
                CameraCharacteristics.LENS_POSE_REFERENCE);
    }

    public static float[] GetLensPoseRotation(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.LENS_POSE_ROTATION);
    }

    public static float[] GetLensPoseTranslation(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.LENS_POSE_TRANSLATION);
    }

    public static int GetLogicalMultiCameraSensorSyncType(String camId) {
        return GetCameraCharacteristicInt(camId,
                CameraCharacteristics.LOGICAL_MULTI_CAMERA_SENSOR_SYNC_TYPE);
    }

    public static int[] GetNoiseReductionAvailableNoiseReductionModes(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);
    }

    public static int GetReprocessMaxCaptureStall(String camId) {
        return GetCameraCharacteristicInt(camId,
                CameraCharacteristics.REPROCESS_MAX_CAPTURE_STALL);
    }

    public static int[] GetRequestAvailableCapabilities(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
    }

    public static int GetRequestMaxNumInputStreams(String camId) {
        return GetCameraCharacteristicInt(camId,
                CameraCharacteristics.REQUEST_MAX_NUM_INPUT_STREAMS);
    }

    public static int GetRequestMaxNumOutputProc(String camId) {
        return GetCameraCharacteristicInt(camId,
                CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC);
    }

    public static int GetRequestMaxNumOutputProcStalling(String camId) {
        return GetCameraCharacteristicInt(camId,
                CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC_STALLING);
    }

    public static int GetRequestMaxNumOutputRaw(String camId) {
        return GetCameraCharacteristicInt(camId,
                CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_RAW);
    }

    public static int GetRequestPartialResultCount(String camId) {
        return GetCameraCharacteristicInt(camId,
                CameraCharacteristics.REQUEST_PARTIAL_RESULT_COUNT);
    }

    public static byte GetRequestPipelineMaxDepth(String camId) {
        // Byte-valued key; a missing value reads as 0.
        return ToByte(GetCameraCharacteristic(camId,
                CameraCharacteristics.REQUEST_PIPELINE_MAX_DEPTH));
    }

    public static float GetScalerAvailableMaxDigitalZoom(String camId) {
        return ToFloat(GetCameraCharacteristic(camId,
                CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM));
    }

    public static int GetScalerCroppingType(String camId) {
        return GetCameraCharacteristicInt(camId,
                CameraCharacteristics.SCALER_CROPPING_TYPE);
    }

    public static StreamConfigurationMap GetScalerStreamConfigurationMap(String camId) {
        // Returns the platform object itself, not a flattened array.
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    }

    public static int[] GetSensorAvailableTestPatternModes(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.SENSOR_AVAILABLE_TEST_PATTERN_MODES);
    }

    public static BlackLevelPattern GetSensorBlackLevelPattern(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN);
    }

    public static ColorSpaceTransform GetSensorCalibrationTransform1(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM1);
    }

    public static ColorSpaceTransform GetSensorCalibrationTransform2(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM2);
    }

    public static ColorSpaceTransform GetSensorColorTransform1(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.SENSOR_COLOR_TRANSFORM1);
    }

    public static ColorSpaceTransform GetSensorColorTransform2(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.SENSOR_COLOR_TRANSFORM2);
    }

    public static ColorSpaceTransform GetSensorForwardMatrix1(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.SENSOR_FORWARD_MATRIX1);
    }

    public static ColorSpaceTransform GetSensorForwardMatrix2(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.SENSOR_FORWARD_MATRIX2);
    }

    public static int[] GetSensorInfoActiveArraySize(String camId) {
        // Active array rectangle as {left, top, right, bottom}, or an empty array when
        // unavailable.
        return ToInt(GetCameraCharacteristic(camId,
                CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE));
    }

    public static int GetSensorInfoColorFilterArrangement(String camId) {
        return ToInt(GetCameraCharacteristic(camId,
                CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT));
    }

    public static long[] GetSensorInfoExposureTimeRange(String camId) {
        // Exposure time range in nanoseconds as {min, max}.
        return ToLong(GetCameraCharacteristic(camId,
                CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE));
    }

    public static boolean GetSensorInfoLensShadingApplied(String camId) {
        return GetCameraCharacteristicBool(camId,
                CameraCharacteristics.SENSOR_INFO_LENS_SHADING_APPLIED);
    }

    public static long GetSensorInfoMaxFrameDuration(String camId) {
        return ToLong(GetCameraCharacteristic(camId,
                CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION));
    }

    public static float[] GetSensorInfoPhysicalSize(String camId) {
        // Physical sensor size as {width, height} in millimetres.
        return ToFloat(GetCameraCharacteristic(camId,
                CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE));
    }

    public static int[] GetSensorInfoPixelArraySize(String camId) {
        return ToInt(GetCameraCharacteristic(camId,
                CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE));
    }

    public static int[] GetSensorInfoPreCorrectionActiveArraySize(String camId) {
        return ToInt(GetCameraCharacteristic(camId,
                CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE));
    }

    public static int[] GetSensorInfoSensitivityRange(String camId) {
        return ToInt(GetCameraCharacteristic(camId,
                CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE));
    }

    public static int GetSensorInfoTimestampSource(String camId) {
        return ToInt(GetCameraCharacteristic(camId,
                CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE));
    }

    public static int GetSensorInfoWhiteLevel(String camId) {
        return ToInt(GetCameraCharacteristic(camId,
                CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL));
    }

    public static int GetSensorMaxAnalogSensitivity(String camId) {
        return ToInt(GetCameraCharacteristic(camId,
                CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY));
    }

    public static int[] sensorOpticalBlackRegions(String camId) {
        // Each optical black rectangle contributes four ints in {left, top, right, bottom} order.
        return ToInt(GetCameraCharacteristic(camId,
                CameraCharacteristics.SENSOR_OPTICAL_BLACK_REGIONS));
    }

    public static int GetSensorOrientation(String camId) {
        // Clockwise rotation in degrees that the sensor output needs to be upright, or -1.
        return ToInt(GetCameraCharacteristic(camId,
                CameraCharacteristics.SENSOR_ORIENTATION));
    }

    public static int GetSensorReferenceIlluminant1(String camId) {
        return ToInt(GetCameraCharacteristic(camId,
                CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1));
    }

    public static byte GetSensorReferenceIlluminant2(String camId) {
        // Unlike illuminant 1, this key is byte-typed, so a missing value reads as 0 rather than
        // -1.
        return ToByte(GetCameraCharacteristic(camId,
                CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT2));
    }

    public static int[] GetShadingAvailableModes(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.SHADING_AVAILABLE_MODES);
    }

    public static int[] GetStatisticsInfoAvailableFaceDetectModes(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
    }

    public static boolean[] GetStatisticsInfoAvailableHotPixelMapModes(String camId) {
        // The only getter returning a boolean array; it is passed through unchanged.
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.STATISTICS_INFO_AVAILABLE_HOT_PIXEL_MAP_MODES);
    }

    public static int[] GetStatisticsInfoAvailableLensShadingMapModes(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.STATISTICS_INFO_AVAILABLE_LENS_SHADING_MAP_MODES);
    }

    public static int[] GetStatisticsInfoAvailableOisDataModes(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.STATISTICS_INFO_AVAILABLE_OIS_DATA_MODES);
    }

    public static int GetStatisticsInfoMaxFaceCount(String camId) {
        return GetCameraCharacteristicInt(camId,
                CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);
    }

    public static int GetSyncMaxLatency(String camId) {
        return GetCameraCharacteristicInt(camId,
                CameraCharacteristics.SYNC_MAX_LATENCY);
    }

    public static int[] GetTonemapAvailableToneMapModes(String camId) {
        return GetCameraCharacteristic(camId,
                CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES);
    }

    public static int GetTonemapMaxCurvePoints(String camId) {
        return GetCameraCharacteristicInt(camId,
                CameraCharacteristics.TONEMAP_MAX_CURVE_POINTS);
    }

    // ============================================================
    private static String GenerateFileName(String fileName) {
        // Puts the file in the app-specific external DCIM directory and appends a local timestamp
        // down to milliseconds, giving "<fileName>_yyyyMMdd_HHmmssSSS.mp4". The extension stays
        // .mp4 whatever _videoOutputFormat holds. Needs _activity, so it only works after
        // Initialize.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
        File dir = _activity.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        File outfile = new File(dir, fileName + "_" + timeStamp + ".mp4");
        return outfile.getAbsolutePath();
    }

    public static String[] Initialize(final Activity activity) {
        // Stored before RunOnGUI because RunOnGUI and everything it runs read _activity.
        _activity = activity;

        return RunOnGUI(new Callable<String[]>() {
            @Override
            public String[] call() throws Exception {
                // Runs on the UI thread; the characteristic lookup below is itself a RunOnGUI call
                // and therefore runs inline.
                _cameraManager = (CameraManager) _activity.getSystemService(Context.CAMERA_SERVICE);
                String[] cameraIds = new String[0];

                try {
                    // Created here so SetupMediaRecorder has a recorder to reset before the first
                    // recording.
                    _mediaRecorder = new MediaRecorder();
                    cameraIds = _cameraManager.getCameraIdList();

                    // Camera "0" supplies the default focal length regardless of which camera
                    // later records; when it reports no focal lengths, the 4.3 default stays.
                    float[] focalLengths = GetLensInfoAvailableFocalLengths("0");
                    if (focalLengths != null && focalLengths.length > 0) {
                        _focalLength = focalLengths[0];
                    }
                } catch (CameraAccessException e) {
                    ShowError("Initialize().getCameraIdList", e);
                }
                // Empty when the id list could not be read; the caller receives null only if
                // RunOnGUI itself failed.
                return cameraIds;
            }
        });
    }

    /**
     * Opening is asynchronous: openCamera returns at once and the state callback fires later. The
     * null handler makes callbacks run on the calling thread's looper, which is the UI thread
     * here. The permission lint is suppressed, so the CAMERA permission must already be granted,
     * or openCamera throws SecurityException inside the callable and RunOnGUI reports it.
     */
    @SuppressLint("MissingPermission")
    private static void OpenCamera(final String cameraId) throws CameraAccessException {
        RunOnGUI(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                _cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(@NonNull CameraDevice camera) {
                        // Stores the device and, when StartRecording is waiting for it, continues
                        // straight into BeginRecording.
                        _isCameraOpen = true;
                        ShowText("Camera is open");
                        _cameraDevice = camera;
                        if (_isRecordingReady) {
                            BeginRecording();
                        }
                    }

                    @Override
                    public void onDisconnected(@NonNull CameraDevice camera) {
                        _isCameraOpen = false;
                        // Closing the device and clearing the flags makes the next StartRecording
                        // reopen the camera instead of reusing the lost one.
                        camera.close();
                        _cameraDevice = null;
                        _isRecording = false;
                        _isRecordingReady = false;
                        ShowText("Camera Disconnected");
                    }

                    @Override
                    public void onError(@NonNull CameraDevice camera, int error) {
                        _isCameraOpen = false;
                        camera.close();
                        _cameraDevice = null;
                        _isRecording = false;
                        _isRecordingReady = false;

                        // Unknown error codes leave the name empty.
                        String sError = "";
                        switch (error) {
                            case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                                sError = "ERROR_CAMERA_IN_USE";
                                break;
                            case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                                sError = "ERROR_MAX_CAMERAS_IN_USE";
                                break;
                            case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                                sError = "ERROR_CAMERA_DISABLED";
                                break;
                            case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                                sError = "ERROR_CAMERA_DEVICE";
                                break;
                            case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                                sError = "ERROR_CAMERA_SERVICE";
                                break;
                        }
                        ShowText("Failed in OpenCamera. Error: " + sError);
                    }
                }, null);
                return null;
            }
        });
    }

    /**
     * Tails the output file on a new thread and hands it to the callback as Base64 strings while
     * _isRecordingReady stays true. Each read takes at most about one frame's worth of bytes at
     * the configured bit rate: 52428800 / 30 / 8 ≈ 218453.3, rounded up to 218454 bytes. Chunks
     * are encoded independently, so the receiver must decode each one and concatenate the bytes in
     * order. The outer loop polls without sleeping while no new bytes are available.
     */
    private static void StartStreamingCallback(final StreamingCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                // The file must already exist when this thread starts, or the FileInputStream
                // constructor throws and streaming ends with a reported error.
                try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream(_fileName))) {
                    int bufferSize = (int) Math.ceil((float) _videoEncodingBitRate / _fps / 8.0f);
                    byte[] buffer = new byte[bufferSize];
                    while (_isRecordingReady) {
                        while (stream.available() > 0) {
                            int readBytes = stream.read(buffer, 0, bufferSize);
                            if (readBytes > 0) {
                                // Arrays.copyOf trims the buffer to the bytes actually read, so a
                                // short read does not resend stale bytes from the previous chunk.
                                byte[] encodedData = Base64.getEncoder().encode(Arrays.copyOf(buffer, readBytes));
                                callback.OnData(new String(encodedData));
                            }
                        }
                    }
                } catch (Exception e) {
                    ShowError("Failed in StartStreamingCallback()", e);
                }
            }
        }).start();
    }

    /**
     * Reconfigures the shared recorder for the next recording. MediaRecorder requires this order:
     * sources, then output format, then output file, encoders and sizes, then prepare; reset()
     * first returns the recorder to its initial state so it can be configured again. Any failure
     * clears both recording flags and is recorded, and the method returns normally.
     */
    private static void SetupMediaRecorder() {
        try {
            _mediaRecorder.reset();
            // Video comes from a surface that the capture session fills.
            _mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

            // The audio source and its rates are set only when audio is enabled, and the audio
            // encoder later under the same condition, so a video-only file has no audio track.
            if (_enableAudioRecording) {
                _mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                _mediaRecorder.setAudioSamplingRate(_audioSamplingRate);
                _mediaRecorder.setAudioEncodingBitRate(_audioEncodingBitRate);
            }

            _mediaRecorder.setOutputFormat(_videoOutputFormat);
            _mediaRecorder.setOutputFile(_fileName);
            _mediaRecorder.setVideoEncodingBitRate(_videoEncodingBitRate);
            _mediaRecorder.setVideoFrameRate(30);
            // A limit of zero or less leaves the recording unbounded in MediaRecorder.
            _mediaRecorder.setMaxDuration(_maxDuration);
            _mediaRecorder.setVideoSize(_width, _height);

            _mediaRecorder.setVideoEncoder(_videoEncoder);

            if (_enableAudioRecording) {
                _mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }

            // When the duration limit is hit, the listener runs the full StopRecording teardown,
            // so the flags, session and camera are reset as well.
            _mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
                        StopRecording();
                }
            });

            // Uses the display rotation at setup time; for a device held at ROTATION_90, the file
            // is tagged with 0 degrees.
            int rotation = _activity.getWindowManager().getDefaultDisplay().getRotation();
            int orientation = ORIENTATIONS.get(rotation);
            _mediaRecorder.setOrientationHint(orientation);

            try {
                _mediaRecorder.prepare();
            } catch (IOException e) {
                _isRecording = false;
                _isRecordingReady = false;
                ShowError("_mediaRecorder.prepare", e);
            }
        } catch (Exception e) {
            _isRecording = false;
            _isRecordingReady = false;
            ShowError("SetupMediaRecorder", e);
        }
    }

    /**
     * Prepares the recorder and builds a capture session that feeds the camera into the recorder's
     * input surface, but does not start encoding; StartMediaRecorder does that. It is reached from
     * StartRecording when the device is already open, or from onOpened once it opens. Session
     * creation is asynchronous, and the request settings are applied in onConfigured on the
     * background thread.
     */
    private static void BeginRecording() {
        RunOnGUI(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                if (_cameraDevice == null) {
                    ShowText("Trying to begin recording while camera is not open.");
                    return null;
                }
                try {
                    SetupMediaRecorder();

                    // TEMPLATE_RECORD gives the device's defaults for video capture; onConfigured
                    // overrides only the focus, exposure and frame-rate keys.
                    final CaptureRequest.Builder request = _cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                    // A new high-priority handler thread is started for every recording, and the
                    // previous recording's is quit. Session callbacks and repeating-request
                    // results are delivered on it, not on the UI thread.
                    if (_backgroundThread != null)
                        _backgroundThread.quitSafely();
                    HandlerThread backgroundThread = new HandlerThread("CameraBackground"); // background handler thread for async callbacks
                    backgroundThread.setPriority(Thread.MAX_PRIORITY);
                    backgroundThread.start();
                    _backgroundThread = backgroundThread;
                    final Handler backgroundHandler = new Handler(backgroundThread.getLooper());
                    final ArrayList<Surface> surfaces = new ArrayList<>();

                    // The recorder surface is the only output, so nothing is previewed; the
                    // surface exists only after prepare, which SetupMediaRecorder ran above.
                    final Surface recorderSurface = _mediaRecorder.getSurface();
                    surfaces.add(recorderSurface);
                    request.addTarget(recorderSurface);

                    CameraCaptureSession.StateCallback stateCallback = new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                            _cameraCaptureSession = cameraCaptureSession;

                            try {
                                // GetRangeFor reads characteristics through RunOnGUI, so this
                                // background callback blocks until the UI thread has done the
                                // lookups; the range is chosen for the size and fps that
                                // StartRecording stored.
                                Range<Integer> fpsRange = GetRangeFor(_cameraDevice.getId(), _width, _height, _fps);
                                request.set(CaptureRequest.CONTROL_AF_MODE, _autoFocus ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO : CaptureRequest.CONTROL_AF_MODE_OFF);
                                request.set(CaptureRequest.LENS_FOCAL_LENGTH, _focalLength);
                                request.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
                                request.set(CaptureRequest.CONTROL_AE_LOCK, _autoExposureLock);
                                request.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, _autoExposureCompensation);
                                request.set(CaptureRequest.CONTROL_AE_MODE, _autoExposureEnabled
                                        ? CaptureRequest.CONTROL_AE_MODE_ON
                                        : CaptureRequest.CONTROL_AE_MODE_OFF);
                                request.set(CaptureRequest.LENS_FOCUS_DISTANCE, _focalDistance);

                                if (!_autoExposureEnabled) {
                                    request.set(CaptureRequest.SENSOR_EXPOSURE_TIME, _sensorExposureTime);
                                    request.set(CaptureRequest.SENSOR_SENSITIVITY, _sensorSensitivity);
                                }

                                // A constrained high-speed session only accepts request lists made
                                // by createHighSpeedRequestList, submitted as a repeating burst;
                                // the session's actual type, not _isHighSpeed, picks the branch.
                                // No capture listener is attached, only the handler.
                                if (_cameraCaptureSession instanceof CameraConstrainedHighSpeedCaptureSession) {
                                    CameraConstrainedHighSpeedCaptureSession highSpeed = (CameraConstrainedHighSpeedCaptureSession) _cameraCaptureSession;
                                    List<CaptureRequest> captureRequestList =
                                            highSpeed.createHighSpeedRequestList(request.build());
                                    highSpeed.setRepeatingBurst(captureRequestList, null, backgroundHandler);
                                } else {
                                    _cameraCaptureSession.setRepeatingRequest(request.build(), null, backgroundHandler);
                                }
                                ShowText("Recording started...");
                            } catch (Exception e) {
                                // A failure here leaves the session configured but without a
                                // repeating request, and clears the flags so StartRecording can be
                                // called again.
                                _isRecording = false;
                                _isRecordingReady = false;
                                ShowError("BeginRecording.onConfigured", e);
                            }
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                            // Configure failures go to the error list directly instead of through
                            // ShowError, since no exception is available.
                            _isRecording = false;
                            _isRecordingReady = false;
                            _errors.add("Recording failed");
                            ShowText("BeginRecording.onConfigureFailed failed");
                        }
                    };
                    // Both session kinds receive the same single-surface list and callback; the
                    // choice was made in StartRecording.
                    if (_isHighSpeed)
                        _cameraDevice.createConstrainedHighSpeedCaptureSession(surfaces, stateCallback, backgroundHandler);
                    else
                        _cameraDevice.createCaptureSession(surfaces, stateCallback, backgroundHandler);

                    // This toast only means the session request was sent; configuration finishes
                    // later in onConfigured.
                    ShowText("Session started");
                } catch (Exception e) {
                    _isRecording = false;
                    _isRecordingReady = false;
                    ShowError("BeginRecording", e);
                }
                return null;
            }
        });
    }

    /**
     * Starts encoding delaySeconds after entry and, with a callback, starts streaming the file. It
     * must follow StartRecording once the session is configured, since start() needs the prepared
     * recorder. Example: 1.5 s gives 1,500,000,000 ns; the caller's thread sleeps 1460 ms, then
     * the UI thread spins for the rest before calling start(). The caller is blocked for the whole
     * delay.
     */
    @SuppressLint("MissingPermission")
    public static void StartMediaRecorder(double delaySeconds, StreamingCallback callback) {
        // Zero, negative or sub-nanosecond delays make delayNS zero or less, so neither the sleep
        // nor the spin wait runs.
        final long delayNS = (long) Math.floor(delaySeconds * 1000000000);
        final long startTimeNS = System.nanoTime();

        // sleep most of the delay, then busy-wait the last part for precise timing
        double minSleepDelayNS = 40000000;
        // With a delay of 40 ms or less, this is not positive and all the waiting happens in the
        // spin loop below.
        double remainingTimeNS = delayNS - minSleepDelayNS;
        if (remainingTimeNS > 0) {
            try {
                Thread.sleep((long) Math.floor(remainingTimeNS / 1000000.0d));
            } catch (InterruptedException e) {
                ShowError("Failed in StartMediaRecorderSleep()", e);
            }
        }

        // Streaming starts before start() is called; its loop runs only while _isRecordingReady is
        // true, so without a pending StartRecording the thread ends at once.
        if (callback != null)
            StartStreamingCallback(callback);

        RunOnGUI(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try {
                    // Spins on the UI thread for whatever part of the delay the sleep did not
                    // cover: at most about 40 ms when the sleep ran, or the whole delay when it
                    // did not.
                    while (System.nanoTime() - startTimeNS < delayNS) {
                    }
                    _mediaRecorder.start();
                    // _isRecording turns true only here, after start() returned; a failed start
                    // leaves it false but keeps _isRecordingReady.
                    _isRecording = true;
                } catch (Exception e) {
                    ShowError("StartMediaRecorder", e);
                }
                return null;
            }
        });
    }

    /**
     * Accepts one recording at a time: while _isRecordingReady is set, it returns null and changes
     * nothing. Otherwise it picks high-speed mode, stores the size, fps, duration and a new file
     * path, and either opens the camera, with BeginRecording following from onOpened, or calls
     * BeginRecording directly. It returns _fileName at once, before the session exists; a failure
     * is reported and clears the flags.
     */
    @SuppressLint("MissingPermission")
    public static String StartRecording(final String cameraId, final String filename, final int width, final int height, final int fps, final int maxDuration) {
        return RunOnGUI(new Callable<String>() {
            @Override
            public String call() throws Exception {
                if (_isRecordingReady)
                    return null;
                try {
                    _isHighSpeed = IsHighSpeed(cameraId, width, height, fps);
                    // Set before OpenCamera so the asynchronous onOpened sees a pending recording
                    // and proceeds to BeginRecording.
                    _isRecordingReady = true;
                    _fileName = GenerateFileName(filename);
                    _width = width;
                    _height = height;
                    _fps = fps;
                    _maxDuration = maxDuration;

                    if (_cameraDevice == null) {
                        OpenCamera(cameraId);
                    } else {
                        BeginRecording();
                    }
                } catch (Exception e) {
                    _isRecording = false;
                    _isRecordingReady = false;
                    ShowError("StartRecording", e);
                }
                return _fileName;
            }
        });
    }

    /**
     * Tears down the current recording and also closes the camera, so each recording reopens the
     * device. It is also run by the recorder's info listener when the duration limit is reached.
     */
    public static void StopRecording() {
        RunOnGUI(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                if (!_isRecordingReady) {
                    ShowText("Cannot stop recording. Recording is not in progress.");
                    return null;
                }
                try {
                    // Clearing the flags first ends the streaming thread's loop and keeps
                    // StartRecording usable even if a later teardown step fails.
                    _isRecording = false;
                    _isRecordingReady = false;

                    if (_mediaRecorder != null) {
                        // stop() throws when the recorder never started or recorded no frames.
                        // The error is recorded, and the camera is still closed below.
                        try {
                            _mediaRecorder.stop();
                        } catch (Exception e) {
                            ShowError("StopRecording", e);
                        }
                        // reset and release free the old recorder; a new instance is created
                        // because a released MediaRecorder cannot be reused.
                        _mediaRecorder.reset();
                        _mediaRecorder.release();
                        _mediaRecorder = new MediaRecorder();
                    }

                    if (_cameraCaptureSession != null) {
                        try {
                            _cameraCaptureSession.stopRepeating();
                        } catch (CameraAccessException e) {
                            ShowError("StopRepeating", e);
                        }
                        // The session closes with the camera, so the next recording must not
                        // stop it again.
                        _cameraCaptureSession = null;
                    }

                    // With the device closed, the next StartRecording goes through OpenCamera
                    // again.
                    if (_cameraDevice != null) {
                        _cameraDevice.close();
                        _cameraDevice = null;
                        _isCameraOpen = false;
                    }

                    ShowText("recording stopped");
                } catch (Exception e) {
                    ShowError("StopRecording", e);
                }
                return null;
            }
        });
    }

    /**
     * Combines two possibly-null arrays into a list without duplicates, using the elements' equals
     * and hashCode; because of the HashSet, the result order is unspecified rather than the input
     * order.
     */
    private static <T> ArrayList<T> Merge(T[] a, T[] b) {
        HashSet<T> set = new HashSet<T>();
        if (a != null)
            set.addAll(Arrays.asList(a));
        if (b != null)
            set.addAll(Arrays.asList(b));
        return new ArrayList<T>(set);
    }

    /**
     * Sizes that a MediaRecorder surface can output at normal speed; a missing configuration map
     * is logged as an error with a null exception and yields an empty array.
     */
    public static Size[] GetNormalSpeedVideoResolutions(String cameraId) {
        StreamConfigurationMap map = GetCameraCharacteristic(cameraId,
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            ShowError("GetNormalSpeedVideoResolutions(" + cameraId + ")", null);
            return new Size[0];
        }
        return map.getOutputSizes(MediaRecorder.class);
    }

    /**
     * Sizes usable in a constrained high-speed session, with the same handling of a missing map.
     */
    public static Size[] GetHighSpeedVideoResolutions(String cameraId) {
        StreamConfigurationMap map = GetCameraCharacteristic(cameraId,
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            ShowError("GetHighSpeedVideoResolutions(" + cameraId + ")", null);
            return new Size[0];
        }
        return map.getHighSpeedVideoSizes();
    }

    /**
     * Union of normal and high-speed video sizes, flattened to {width, height} pairs in no
     * particular order; a size present in both lists appears once.
     */
    public static int[] GetResolutions(String cameraId) {
        return RunOnGUI(new Callable<int[]>() {
            @Override
            public int[] call() throws Exception {
                Size[] normalSpeedVideoSizes = GetNormalSpeedVideoResolutions(cameraId);
                Size[] highSpeedVideoSizes = GetHighSpeedVideoResolutions(cameraId);
                ArrayList<Size> list = Merge(normalSpeedVideoSizes, highSpeedVideoSizes);
                Size[] array = new Size[list.size()];
                list.toArray(array);
                return ToInt(array);
            }
        });
    }

    /**
     * Combines the AE target ranges with a fixed range at the highest rate the recorder output
     * reaches for this size. For example, a minimum frame duration of 33,333,333 ns gives
     * round(1e9 / 33,333,333) = 30, so [30, 30] is appended. Returns null if the fps ranges are
     * unavailable, and the unmodified ranges if only the map is missing.
     */
    private static Range<Integer>[] GetNormalSpeedFpsRanges(String cameraId, int width, int height) {
        StreamConfigurationMap map = GetCameraCharacteristic(cameraId,
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Range<Integer>[] fpsRanges = GetCameraCharacteristic(cameraId,
                CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

        if (map != null && fpsRanges != null) {
            int maxFps = (int) Math.round(1000000000.0 / map.getOutputMinFrameDuration(MediaRecorder.class, new Size(width, height)));
            List<Range<Integer>> f = new ArrayList(Arrays.asList(fpsRanges));
            f.add(new Range(maxFps, maxFps));
            // The list is longer than the passed array, so toArray allocates a new array of the
            // same element type.
            fpsRanges = f.toArray(fpsRanges);
        }

        return fpsRanges;
    }

    /**
     * Reports whether w×h appears among the high-speed sizes; any exception during the lookup
     * counts as no.
     */
    private static boolean IsHighSpeedResolution(String camId, int w, int h) {
        try {
            Size[] resolutions = GetHighSpeedVideoResolutions(camId);
            for (Size res : resolutions) {
                if (res.getWidth() == w && res.getHeight() == h)
                    return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True only when the size is a high-speed size and one of its high-speed ranges contains fps.
     * For example, with high-speed ranges [120, 120] and [240, 240] for 1280×720, fps 240 returns
     * true and fps 60 returns false.
     */
    public static boolean IsHighSpeed(String camId, int w, int h, int fps) {
        if (!IsHighSpeedResolution(camId, w, h))
            return false;

        Range<Integer>[] fpsRanges = GetHighSpeedFpsRanges(camId, w, h);
        assert fpsRanges != null;

        for (Range<Integer> range : fpsRanges) {
            if (range.contains(fps))
                return true;
        }
        return false;
    }

    /**
     * Null when the size is not high-speed or the map is missing; Merge skips a null array.
     */
    private static Range<Integer>[] GetHighSpeedFpsRanges(String cameraId, int width, int height) {
        if (!IsHighSpeedResolution(cameraId, width, height))
            return null;

        StreamConfigurationMap map = GetCameraCharacteristic(cameraId,
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        return (map != null)
                ? map.getHighSpeedVideoFpsRangesFor(new Size(width, height))
                : null;
    }

    /**
     * Normal and high-speed ranges for one size, deduplicated, in unspecified order.
     */
    private static ArrayList<Range<Integer>> GetAllSpeedFpsRanges(String cameraId, int width, int height) {
        return Merge(
                GetNormalSpeedFpsRanges(cameraId, width, height),
                GetHighSpeedFpsRanges(cameraId, width, height)
        );
    }

    /**
     * Picks an fps range containing desiredFps by narrowing: a candidate is taken only if it lies
     * inside the current best, starting from [0, desiredFps × 100]. For 30 fps with ranges [24,
     * 60], [15, 30] and [30, 30] in that order, the best goes [0, 3000] → [24, 60], stays there
     * because 15 lies outside, then → [30, 30]. Since Merge's order is unspecified, different
     * orders can end in different ranges; if nothing matches, the wide starting range is returned.
     */
    private static Range<Integer> GetRangeFor(String cameraId, int width, int height, int desiredFps) {
        Range<Integer> bestRange = new Range<Integer>(0, desiredFps * 100);
        ArrayList<Range<Integer>> fpsRanges = GetAllSpeedFpsRanges(cameraId, width, height);

        for (Range<Integer> range : fpsRanges) {
            if (range.contains(desiredFps) && bestRange.contains(range)) {
                bestRange = range;
            }
        }

        return bestRange;
    }

    /**
     * Lists every distinct range endpoint for the size, sorted ascending; ranges [15, 30], [30,
     * 30] and [120, 120] give {15, 30, 120}. Lower and upper bounds are mixed together, so the
     * result does not show which rates form a range.
     */
    public static int[] GetFps(final String cameraId, final int width, final int height) {
        return RunOnGUI(new Callable<int[]>() {
            @Override
            public int[] call() {
                ArrayList<Range<Integer>> fpsRanges = GetAllSpeedFpsRanges(cameraId, width, height);
                HashSet<Integer> hash = new HashSet<Integer>();
                for (Range<Integer> range : fpsRanges) {
                    hash.add(range.getLower());
                    hash.add(range.getUpper());
                }
                Integer[] FPS = new Integer[hash.size()];
                hash.toArray(FPS);
                int[] fps = ToInt(FPS);
                Arrays.sort(fps);
                return fps;
            }
        });
    }
}
