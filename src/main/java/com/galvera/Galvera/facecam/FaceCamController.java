/*
 * Manages a camera overlay for a recording session. It checks permissions and native readiness,
 * opens the device camera onto a GL texture supplied by the native layer, and tears it down again.
 * checkAvailability runs on a background thread and either queries native support or requests
 * camera and microphone permissions; onPermissionsResult feeds back into it, and the outcome is
 * posted to the host activity as a FACECAM_STATUS event. startPreview and stopSession open and
 * close a session, each able to run inline or on the UI thread, and both announce start and stop
 * to the native bridge and the host. Overlay layout (position, side width, border, origin corner)
 * is kept as named values in the native bridge through the static getters and setters.
 */
package com.galvera.Galvera.facecam;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.view.Surface;

import com.galvera.Galvera.GalveraFaceCamColor;
import com.galvera.Galvera.GalveraFaceCamPreviewOrigin;
import com.galvera.Galvera.FaceCamState;
import com.galvera.Galvera.events.data.EventData;
import com.galvera.Galvera.events.data.EventManager;
import com.galvera.Galvera.communication.ActivityHost;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.device.Logger;
import com.galvera.Galvera.device.PermissionListener;
import com.galvera.Galvera.recording.RecordingState;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class FaceCamController implements SurfaceTexture.OnFrameAvailableListener, PermissionListener {
    /**
     * Static, so every controller instance sees it; stopSession clears it only when asked to end
     * the live session.
     */
    public static boolean liveSessionActive = false;
    public String outputPath;
    public int positionMode;
    /**
     * Sized for a 4x4 matrix of 16 floats.
     */
    public float[] transformMatrix;
    public int sizeMode;
    public int previewOrientation;
    /**
     * Set by the native support query in checkAvailability or by the permission result, and
     * required by startCameraPreview before it opens anything.
     */
    public boolean faceCamSupported = false;
    public Camera.Size pictureSize;
    public Camera.Size previewSize;

    /**
     * Tri-state: null means no result was reported for this permission, otherwise whether it was
     * granted.
     */
    private Boolean cameraPermissionGranted;
    private Boolean audioPermissionGranted;
    public Activity activity;
    /**
     * While true, checkAvailability holds back its FACECAM_STATUS event until onPermissionsResult
     * clears it and runs the check again.
     */
    boolean permissionPending;
    /**
     * Keeps checkAvailability to at most one permission request per controller, even when the
     * check reruns after a denial.
     */
    boolean permissionRequestSent;
    public EventData eventData;
    public boolean micEnabled;
    public boolean nativeTextureMode;



    // Camera
    public Camera camera;
    private Camera.CameraInfo cameraInfo;
    public SurfaceTexture surfaceTexture;
    /**
     * Guards both directions: startCameraPreview does nothing once set, and stopSession does
     * nothing until it is set.
     */
    public boolean previewStarted;

    // Recorder
    public MediaRecorder mediaRecorder;
    public boolean recording;
    
    /**
     * Value handed to setDisplayOrientation; for the front camera it is the mirrored form of
     * previewOrientation.
     */
    private int rotation;

    public FaceCamController() {
        this.micEnabled = false;
        this.activity = null;
        this.cameraPermissionGranted = null;
        this.audioPermissionGranted = null;
        this.permissionPending = false;
        this.permissionRequestSent = false;
        this.eventData = null;
        this.nativeTextureMode = false;
        this.recording = false;
        this.transformMatrix = new float[16];

        this.camera = null;
        this.cameraInfo = null;
        this.surfaceTexture = null;
        this.previewStarted = false;

        this.mediaRecorder = null;

        this.sizeMode = FaceCamState.MODE_MEDIUM;

        this.faceCamSupported = false;
    }

    public final void checkAvailability() {
        (new Thread(new Runnable(){

            // Runs off the UI thread because it sleeps in one-second steps; only the final status
            // event is posted back to the UI thread.
            public final void run() {
                float waitStart = SystemClock.uptimeMillis();
                boolean ready = RecordingState.state == RecordingState.Status.READY;
                // Wait up to 10 seconds for the recording state to become ready
                while (!ready && SystemClock.uptimeMillis() - waitStart < 10000F) {
                    try {
                        Thread.sleep(1000L);
                    } catch (Exception exception) {
                        // An interrupt or other failure while sleeping ends the wait early,
                        // leaving ready as last polled.
                        break;
                    }
                    ready = RecordingState.state == RecordingState.Status.READY;
                }
                if (ready) {
                    float bridgeWaitStart = SystemClock.uptimeMillis();
                    boolean readyForRecording = GalveraNativeBridge.isReadyForRecording();
                    // With both permissions already held, the native side is polled for up to
                    // another 10 seconds and then asked whether it supports the overlay; a timeout
                    // still falls through to that query.
                    if (FaceCamController.isCameraSupported()) {
                        try {
                            while (!readyForRecording && SystemClock.uptimeMillis() - bridgeWaitStart < 10000F) {
                                Thread.sleep(1000L);
                                readyForRecording = GalveraNativeBridge.isReadyForRecording();
                            }
                        } catch (Exception exception) { }
                        faceCamSupported = GalveraNativeBridge.callStaticBooleanMethod(false, "isFaceCamNativeSupported");
                    } else if (!permissionRequestSent) {
                        // The listener is registered before the request so the result reaches
                        // onPermissionsResult; below Android M no request is sent,
                        // permissionPending stays false and the status goes out with the current
                        // faceCamSupported.
                        GalveraDevice.PermissionActivity.setListener(FaceCamController.this);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissionRequestSent) {
                            FaceCamController.this.permissionPending = true;
                            FaceCamController.this.permissionRequestSent = true;
                            GalveraDevice.requestPermissions("GalveraLiveFacecam", "livefacecamVideo", new String[] {
                                "android.permission.CAMERA", "android.permission.RECORD_AUDIO"
                            });
                        }
                    }
                }
                // Reached also when the first wait timed out, in which case the status reflects
                // whatever faceCamSupported already held.
                if (!FaceCamController.this.permissionPending) {
                    ActivityHost.getActivity().runOnUiThread(new Runnable() {
                        public final void run() {
                            ActivityHost.send(ActivityHost.Event.FACECAM_STATUS, Integer.valueOf(faceCamSupported ? 1 : 0));
                        }
                    });
                }
            }
        })).start();
    }

    
    /**
     * Returns long side over short side when wide, else the inverse; for 1280 and 720 that is
     * about 1.78 or 0.5625, whichever order the arguments come in.
     */
    public static float aspectRatio(int width, int height, boolean wide) {
        if (wide)
            return (float)Math.max(width, height) / Math.min(width, height);
        else
            return (float)Math.min(width, height) / Math.max(width, height);
    }

    /**
     * TOP_LEFT and any other value map to 0; originFromCode reverses this mapping exactly.
     */
    public static int originToCode(GalveraFaceCamPreviewOrigin galveraFaceCamPreviewOrigin) {
        switch (galveraFaceCamPreviewOrigin) {
            case TOP_RIGHT:
                return 1;
            case BOTTOM_LEFT:
                return 2;
            case BOTTOM_RIGHT:
                return 3;
            default:
                break;
        }
        return 0;
    }

    @Override
    public final void onPermissionsResult(String tag, String permissions[], int results[]) {
        // The listener is dropped first so no later result reaches this controller unless
        // checkAvailability registers it again.
        GalveraDevice.PermissionActivity.setListener(null);
        cameraPermissionGranted = null;
        audioPermissionGranted = null;
        // Matching uses contains on each reported name, and results is read at the same index, so
        // the two arrays must line up.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].contains("android.permission.CAMERA"))
                cameraPermissionGranted = Boolean.valueOf(results[i] == PackageManager.PERMISSION_GRANTED);
            if (permissions[i].contains("android.permission.RECORD_AUDIO"))
                audioPermissionGranted = Boolean.valueOf(results[i] == PackageManager.PERMISSION_GRANTED);
        }

        // Trace for a denial: this yields false, the rerun of checkAvailability skips the request
        // because permissionRequestSent is set, and FACECAM_STATUS 0 is sent; after a grant the
        // rerun takes the native-query path and overwrites this value.
        faceCamSupported = Boolean.TRUE.equals(cameraPermissionGranted) && Boolean.TRUE.equals(audioPermissionGranted);
        permissionPending = false;
        checkAvailability();
    }

    public static void setBorderColor(GalveraFaceCamColor galveraFaceCamColor) {
        float rgba[] = new float[4];
        rgba[0] = galveraFaceCamColor.r;
        rgba[1] = galveraFaceCamColor.g;
        rgba[2] = galveraFaceCamColor.b;
        rgba[3] = galveraFaceCamColor.a;
        GalveraNativeBridge.setFloatArray("faceCamPreviewBorderColor", rgba);
    }

    public static void setBorderWidth(int width) {
        GalveraNativeBridge.setInt("faceCamPreviewBorderWidth", width);
    }

    public static void setSideWidth(int width) {
        GalveraNativeBridge.setInt("faceCamPreviewSideWidth", width);
    }

    public static void setVisible(boolean visible) {
        GalveraNativeBridge.setBoolean("faceCamPreviewVisible", visible);
    }

    public static boolean isCameraSupported() {
        return GalveraDevice.hasCameraPermission() && GalveraDevice.hasMicPermission();
    }

    public static boolean isDeviceSupported() {
        return GalveraDevice.isSupportedDevice();
    }

    public static boolean isFaceCamAvailable() {
        return GalveraDevice.hasCameraFeature() && GalveraDevice.hasAudioFeature() && isCameraSupported();
    }

    public static boolean isVisible() {
        return GalveraNativeBridge.getBoolean("faceCamPreviewVisible", true);
    }

    /**
     * A null event makes this a no-op. The corner names written here are the ones parseOrigin
     * accepts, and JSON errors are swallowed so a failed write only leaves the event without
     * camera_corner.
     */
    public static void sendCameraCorner(GalveraFaceCamPreviewOrigin galveraFaceCamPreviewOrigin, EventData eventdata) {
        if (eventdata != null) {
            String corner = null;
            switch (galveraFaceCamPreviewOrigin) {
                case TOP_RIGHT:
                    corner = "TopRight";
                    break;
                case BOTTOM_LEFT:
                    corner = "BottomLeft";
                    break;
                case BOTTOM_RIGHT:
                    corner = "BottomRight";
                    break;
                case TOP_LEFT:
                    corner = "TopLeft";
                    break;
            }
            if (corner != null) {
                try {
                    JSONObject jsonobject = new JSONObject();
                    jsonobject.put("camera_corner", corner);
                    eventdata.addData(jsonobject);
                }
                catch (Exception exception) { }
            }
        }
    }

    public static void setPositionX(int x) {
        GalveraNativeBridge.setInt("faceCamPreviewPositionX", x);
    }

    public static void setPositionY(int y) {
        GalveraNativeBridge.setInt("faceCamPreviewPositionY", y);
    }

    public static void setTextureHeight(int height) {
        GalveraNativeBridge.setInt("faceCamTargetTextureHeight", height);
    }

    public static void setTextureId(int textureId) {
        GalveraNativeBridge.setInt("faceCamTargetTextureId", textureId);
    }

    public static void setTextureWidth(int width) {
        GalveraNativeBridge.setInt("faceCamTargetTextureWidth", width);
    }

    private void startCameraPreview() {
        // positionMode starts at LARGE and is lowered: for example, with nativeTextureMode false,
        // sizeMode MEDIUM and the features and permissions present it becomes MEDIUM; with
        // sizeMode SMALL and permissions held it becomes SMALL.
        if (!previewStarted && faceCamSupported) {
            activity = ActivityHost.getActivity();
            positionMode = FaceCamState.MODE_LARGE;
            if (!nativeTextureMode && sizeMode == FaceCamState.MODE_MEDIUM && isFaceCamAvailable())
                positionMode = FaceCamState.MODE_MEDIUM;
            else if (sizeMode != FaceCamState.MODE_LARGE && isCameraSupported())
                positionMode = FaceCamState.MODE_SMALL;
            // Only in the non-native texture mode does this class open the camera itself; in
            // native texture mode it just marks the preview started and lets the native side
            // provide frames.
            if (!nativeTextureMode) {
                int textureId = GalveraNativeBridge.callStaticIntMethod(false, "faceCamGetTextureId");
                // A texture id of zero or less from the native side means there is no target
                // texture, so no camera is opened and the session is not started.
                if (textureId > 0) {
                    cameraInfo = new Camera.CameraInfo();
                    camera = CameraUtil.openCamera(cameraInfo);
                    if (camera != null) {
                        Camera.Parameters parameters;
                        Camera.Size size;
                        try {
                            parameters = camera.getParameters();
                            // The preview size applied to the camera comes from getPreviewSize
                            // with true, while the previewSize field stores the result for false;
                            // the two can differ.
                            size = CameraUtil.getPreviewSize(camera, true);
                            previewSize = CameraUtil.getPreviewSize(camera, false);
                            parameters.setPreviewSize(size.width, size.height);
                            camera.setParameters(parameters);
                            if (activity != null) {
                                try {
                                    int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                                    // Converts the display rotation constant into degrees so it
                                    // can be added to the camera sensor orientation.
                                    switch (displayRotation) {
                                    case Surface.ROTATION_0:
                                        displayRotation = 0;
                                        break;
                                    case Surface.ROTATION_90:
                                        displayRotation = 90;
                                        break;
                                    case Surface.ROTATION_180:
                                        displayRotation = 180;
                                        break;
                                    case Surface.ROTATION_270:
                                        displayRotation = 270;
                                        break;
                                    default:
                                        displayRotation = 0;
                                        break;
                                    }
                                    // Front-facing camera: compensate for the mirrored preview
                                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                        // Example: sensor orientation 270 with display at 90 gives
                                        // (270+90)%360 = 0, so previewOrientation is 0 and
                                        // rotation is 0; with display at 0 it gives 270, and
                                        // rotation becomes 90.
                                        rotation = (cameraInfo.orientation + displayRotation) % 360;
                                        previewOrientation = rotation;
                                        rotation = (360 - rotation) % 360;
                                    } else {
                                        // Adding 360 keeps the value non-negative: sensor 90 with
                                        // display 270 gives (90-270+360)%360 = 180.
                                        rotation = (cameraInfo.orientation - displayRotation + 360) % 360;
                                        previewOrientation = rotation;
                                    }
                                    camera.setDisplayOrientation(rotation);
                                }
                                catch (RuntimeException runtimeexception) { }
                            }
                            // The SurfaceTexture is created once around the native texture id and
                            // kept until stopCameraPreview releases it; each new frame triggers
                            // onFrameAvailable.
                            if (surfaceTexture == null) {
                                surfaceTexture = new SurfaceTexture(textureId);
                                surfaceTexture.setOnFrameAvailableListener(this);
                            }
                        }
                        catch (Exception exception) {
                            Logger.error("Galvera Live FaceCam failed to create surface: " + exception.getLocalizedMessage());
                        }
                    }
                    if (camera != null && surfaceTexture != null) {
                        try {
                            camera.setPreviewTexture(surfaceTexture);
                            camera.startPreview();
                            previewStarted = true;
                        }
                        catch (IOException ioexception) {
                            ioexception.printStackTrace();
                        }
                    }
                    // Releasing a camera that failed to start lets the next attempt open it again;
                    // previewStarted stays false so the native session is not started.
                    if (!previewStarted && camera != null) {
                        camera.release();
                        camera = null;
                    }
                }
            } else {
                previewStarted = true;
            }
            // Native texture mode also reaches here, so the native session start and the
            // FACECAM_START event happen in both modes.
            if (previewStarted) {
                GalveraNativeBridge.callStaticVoidMethod(false, true, "faceCamStartSession");
                ActivityHost.getActivity().runOnUiThread(new Runnable() {
                    public final void run() {
                        ActivityHost.send(ActivityHost.Event.FACECAM_START);
                    }
                });
            }
        }
    }

    /**
     * With onUiThread the preview is posted to the UI thread and this returns before the camera is
     * open, so previewStarted may still be false right after the call.
     */
    public final void startPreview(boolean onUiThread) {
        if (onUiThread) {
            ActivityHost.getActivity().runOnUiThread(new Runnable() {
                public final void run() {
	                FaceCamController.this.startCameraPreview();
                }
            });
            return;
        } else {
            startCameraPreview();
            return;
        }
    }

    /**
     * The camera is stopped and detached from the texture before release; the SurfaceTexture is
     * released afterwards and nulled so onFrameAvailable ignores late frames.
     */
    private void stopCameraPreview() {
        if (camera != null) {
            camera.stopPreview();
            try {
                camera.setPreviewTexture(null);
	        } catch (IOException ioexception) {
	        }
            if (camera != null) {
	            camera.release();
                camera = null;
            }
        }
        if (surfaceTexture != null)
            surfaceTexture.release();
        surfaceTexture = null;
        // Runs even when no camera was open, as in native texture mode, so every started session
        // gets a matching stop on the native side and the host.
        GalveraNativeBridge.callStaticVoidMethod(false, true, "faceCamStopSession");
        ActivityHost.getActivity().runOnUiThread(new Runnable() {
            public final void run() {
                ActivityHost.send(ActivityHost.Event.FACECAM_STOP);
            }
        });
    }

    public final void stopSession(boolean endLiveSession, boolean onUiThread) {
        if (previewStarted) {
            // Clearing the flag first makes repeated calls no-ops and stops startCameraPreview
            // from being blocked on the next start.
            previewStarted = false;
            if (endLiveSession) {
                liveSessionActive = false;
                activity = null;
            }
            // Recording is stopped before the preview, so the recorder is released before the
            // camera is torn down.
            stopRecording(onUiThread);
            if (onUiThread) {
                ActivityHost.getActivity().runOnUiThread(new Runnable() {
                    public final void run() {
	                    stopCameraPreview();
                    }
                });
                return;
            } else {
                stopCameraPreview();
                return;
            }
        }
    }

    public final void stopRecording(boolean onUiThread) {
        if (recording) {
            // Cleared before releasing so getAudioLevel stops reading the recorder at once, even
            // when the release is posted to the UI thread.
            recording = false;
            if (onUiThread) {
                ActivityHost.getActivity().runOnUiThread(new Runnable() {
                    public final void run() {
	                    releaseRecorder();
                    }

                });
                return;
            } else {
                releaseRecorder();
                return;
            }
        }
    }

    /**
     * Matching is exact and case-sensitive; null or any unknown name falls back to TOP_LEFT.
     */
    public static GalveraFaceCamPreviewOrigin parseOrigin(String corner) {
        if (corner != null) {
            if (corner.equals("BottomLeft"))
                return GalveraFaceCamPreviewOrigin.BOTTOM_LEFT;
            if (corner.equals("BottomRight"))
                return GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT;
            if (corner.equals("TopLeft"))
                return GalveraFaceCamPreviewOrigin.TOP_LEFT;
            if (corner.equals("TopRight"))
                return GalveraFaceCamPreviewOrigin.TOP_RIGHT;
        }
        return GalveraFaceCamPreviewOrigin.TOP_LEFT;
    }

    public static GalveraFaceCamPreviewOrigin originFromCode(int code) {
        switch (code) {
            case 1:
                return GalveraFaceCamPreviewOrigin.TOP_RIGHT;
            case 2:
                return GalveraFaceCamPreviewOrigin.BOTTOM_LEFT;
            case 3:
                return GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT;
            default:
                break;
        }
        return GalveraFaceCamPreviewOrigin.TOP_LEFT;
    }

    public final float getAudioLevel() {
        float level = -100F;
        if (micEnabled && mediaRecorder != null && recording) {
            // Converts peak amplitude to decibels relative to full scale: 32767 gives 0, 3277
            // gives about -20, and 0 gives negative infinity, which the max turns into the -100
            // floor.
            level = Math.max(level, (float)(Math.log10(mediaRecorder.getMaxAmplitude() / 32767.0) * 20.0));
        }
        return level;
    }

    public static int getBorderWidth() {
        // Each getter passes its default to the bridge: border 2, position 64 by 64, side width
        // 256.
        return GalveraNativeBridge.getInt("faceCamPreviewBorderWidth", 2);
    }

    public static int getPositionX() {
        return GalveraNativeBridge.getInt("faceCamPreviewPositionX", 64);
    }

    public static int getPositionY() {
        return GalveraNativeBridge.getInt("faceCamPreviewPositionY", 64);
    }

    public static int getSideWidth() {
        return GalveraNativeBridge.getInt("faceCamPreviewSideWidth", 256);
    }

    public static GalveraFaceCamColor getBorderColor() {
        // The array is seeded with opaque white so that is the color returned if the bridge leaves
        // it unchanged.
        float rgba[] = new float[4];
        rgba[0] = 1.0F;
        rgba[1] = 1.0F;
        rgba[2] = 1.0F;
        rgba[3] = 1.0F;
        GalveraNativeBridge.getFloatArray("faceCamPreviewBorderColor", rgba);
        return new GalveraFaceCamColor(rgba[0], rgba[1], rgba[2], rgba[3]);
    }

    public static GalveraFaceCamPreviewOrigin getOrigin() {
        // A stored code of 0, or nothing stored, gives TOP_LEFT through originFromCode.
        return originFromCode(GalveraNativeBridge.getInt("faceCamPreviewOrigin", 0));
    }

    /**
     * Codes 0, 1 and 2 map to small, medium and large; any other code gives the medium default.
     */
    public static int sizeModeFromCode(int code) {
        switch (code) {
            case 0:
                return FaceCamState.MODE_SMALL;
            case 1:
                return FaceCamState.MODE_MEDIUM;
            case 2:
                return FaceCamState.MODE_LARGE;
            default:
                break;
        }
        return FaceCamState.MODE_MEDIUM;
    }

    /**
     * Reads the camera_corner written by sendCameraCorner from the current event; no event, no
     * data or no key gives TOP_LEFT.
     */
    public static GalveraFaceCamPreviewOrigin loadOrigin() {
        JSONObject jsonobject;
        EventData eventdata = EventManager.getCurrentEvent();
        String corner = null;
        if (eventdata != null && (jsonobject = eventdata.data) != null && jsonobject.has("camera_corner")) {
            try { 
	            corner = (String)jsonobject.get("camera_corner");
	        } catch (JSONException e) { 
		        e.printStackTrace();
	        }
            if (corner != null)
                return parseOrigin(corner);
        }
        return GalveraFaceCamPreviewOrigin.TOP_LEFT;
    }

    @Override
    public final void onFrameAvailable(SurfaceTexture surfacetexture) {
        // Checking the field rather than the argument drops frames that arrive after
        // stopCameraPreview has nulled it.
        if (surfaceTexture != null)
            GalveraNativeBridge.callStaticVoidMethod(false, true, "faceCamTextureReady");
    }
    
    private void releaseRecorder() {
        if (mediaRecorder != null) {
            try {
                // If stop throws, the output file at outputPath is deleted, since the recording it
                // holds is incomplete.
                mediaRecorder.stop();
            } catch (Exception e) {
                File file = new File(outputPath);
                if (file.exists())
                    file.delete();
                Logger.error((new StringBuilder("Live FaceCam stop failed : ")).append(e.getLocalizedMessage()).toString());
            }
            // Reset and release each sit in their own try so a failure in one step still lets the
            // next one run and the fields below be cleared.
            try {
                mediaRecorder.reset();
            } catch (Exception e) {
                Logger.error((new StringBuilder("Live FaceCam reset failed : ")).append(e.getLocalizedMessage()).toString());
            }
            try
            {
                mediaRecorder.release();
            }
            catch(Exception e)
            {
                Logger.error((new StringBuilder("Release failed : ")).append(e.getLocalizedMessage()).toString());
            }
            mediaRecorder = null;
            outputPath = null;
        }
    }   
}
