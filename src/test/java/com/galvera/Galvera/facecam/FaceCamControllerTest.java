/*
 * Tests FaceCamController and its helpers under Robolectric, using shadow cameras, a shadow
 * display, and NativeRecorder reached through GalveraNativeBridge. setUp gives each test a fresh
 * activity, back camera 0, front camera 1, both features, and a listener that records each event
 * as its name plus its argument list, such as "FACECAM_STATUS[1]". The helpers build on each
 * other: startPreview calls available, which grants the permissions and waits for the status.
 * await polls any condition while idling the main looper, since events and native calls can land
 * after the call under test returns.
 */
package com.galvera.Galvera.facecam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.Surface;

import com.galvera.Galvera.FaceCamState;
import com.galvera.Galvera.GalveraFaceCamColor;
import com.galvera.Galvera.GalveraFaceCamPreviewOrigin;
import com.galvera.Galvera.communication.ActivityHost;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.device.Logger;
import com.galvera.Galvera.events.data.EventData;
import com.galvera.Galvera.events.data.EventManager;
import com.galvera.Galvera.recording.RecordingState;
import com.galvera.stubs.NativeRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class FaceCamControllerTest {
    static final String PERMISSIONS[] = { "android.permission.CAMERA", "android.permission.RECORD_AUDIO" };
    /**
     * Synchronized because the listener may add entries from other threads while await reads the
     * list on the test thread.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    Activity activity;
    FaceCamController controller;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clearing first leaves the two cameras added below as the only ones registered.
        ShadowCamera.clearCameraInfo();
        // Back camera at id 0 and front at id 1, so a test can tell that openCamera passes over id
        // 0 to pick the front one.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.camera.front", true);
        shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.microphone", true);
        ActivityHost.setActivity(activity);
        ActivityHost.setListener(new ActivityHost.Listener() {
            public void onEvent(ActivityHost.Event event, Object[] args) {
                events.add(event + Arrays.toString(args));
            }
        });
        GalveraNativeBridge.setNativeClass(NativeRecorder.class);
        // NativeRecorder keeps static state that tests change, so each field is set back before
        // every test.
        NativeRecorder.supported = true;
        NativeRecorder.sessionActive = false;
        NativeRecorder.framesSeen = 0;
        RecordingState.state = RecordingState.Status.READY;
        controller = new FaceCamController();
    }

    @Test
    public void availabilityWithPermissionsHeld() throws Exception {
        available();
        // The native side now reports face-cam as unsupported, so this second check is expected to
        // report status 0 even though both permissions are held.
        NativeRecorder.supported = false;
        controller.checkAvailability();
        await(event("FACECAM_STATUS[0]"));
        // Null shows that neither check started a permission request, since both permissions were
        // already held.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void availabilityAllowedByTheUser() throws Exception {
        controller.checkAvailability();
        // Results 0, 0 mean both granted, and the helper grants them on the shadow application
        // too, so status 1 is expected.
        answerPermissionRequest(0, 0);
        await(event("FACECAM_STATUS[1]"));
    }

    @Test
    public void availabilityDeniedByTheUser() throws Exception {
        controller.checkAvailability();
        // Result -1 is PackageManager.PERMISSION_DENIED; nothing is granted, so the status is 0.
        answerPermissionRequest(-1, -1);
        await(event("FACECAM_STATUS[0]"));
        // The helper already consumed the first started intent, so null here means the denial
        // started no second request.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void availabilityWithTheRequestDismissed() throws Exception {
        controller.checkAvailability();
        // No results models a dismissed request: empty name and result arrays reach the listener,
        // and the status is 0.
        answerPermissionRequest();
        await(event("FACECAM_STATUS[0]"));
    }

    @Test
    public void startPreviewThenStopSession() throws Exception {
        // The expected numbers below fit (270 + 180) % 360 = 90 for the front camera's
        // previewOrientation and the mirrored (360 - 90) % 360 = 270 for its display orientation.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        startPreview();
        Camera camera = controller.camera;
        // Id 1 is the front camera from setUp, so openCamera chose it over back camera 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The width is read from the camera's parameters and the height from the controller,
        // checking both that the chosen size was applied to the camera and that it was recorded.
        assertEquals(320, shadowOf(camera.getParameters()).getPreviewWidth());
        assertEquals(240, controller.previewSize.height);
        assertEquals(90, controller.previewOrientation);
        assertEquals(FaceCamState.MODE_MEDIUM, controller.positionMode);
        assertEquals(270, shadowOf(camera).getDisplayOrientation());
        assertTrue(shadowOf(camera).isPreviewing());
        assertNotNull(controller.surfaceTexture);
        // The native session start may complete off the test thread, so it is polled instead of
        // asserted at once.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return NativeRecorder.sessionActive;
            }
        });

        // Set by hand so the test can check that stopSession clears it.
        FaceCamController.liveSessionActive = true;
        controller.stopSession(true, false);
        // FACECAM_STOP is sent with no arguments, hence the empty brackets.
        await(event("FACECAM_STOP[]"));
        // The local camera reference is used because the controller's field is expected to be null
        // after the stop.
        assertTrue(shadowOf(camera).isReleased());
        assertNull(controller.camera);
        assertFalse(FaceCamController.liveSessionActive);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !NativeRecorder.sessionActive;
            }
        });
    }

    @Test
    public void failedCameraSetupReleasesTheCamera() throws Exception {
        // initSupportedPreviewSizes empties camera 1's supported size list, and the test relies on
        // that carrying over to the controller's own open of camera 1. With no sizes,
        // CameraUtil.getPreviewSize returns null. The camera is released here so the controller
        // can open it again.
        Camera camera = Camera.open(1);
        shadowOf(camera.getParameters()).initSupportedPreviewSizes();
        camera.release();
        available();
        controller.startPreview(false);
        // The failed setup must leave no camera held and no preview marked as started.
        assertNull(controller.camera);
        assertFalse(controller.previewStarted);
    }

    @Test
    public void cameraFrameReachesTheNativeSide() throws Exception {
        startPreview();
        // The frame callback is invoked directly with the controller's own texture; exactly one
        // frame must reach faceCamTextureReady.
        controller.onFrameAvailable(controller.surfaceTexture);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return NativeRecorder.framesSeen == 1;
            }
        });
    }

    @Test
    public void stopRecordingReleasesTheRecorder() throws Exception {
        File output = File.createTempFile("facecam", ".mp4");
        MediaRecorder recorder = new MediaRecorder(activity);
        // record only fills the controller's fields; the recorder itself is never prepared or
        // started here.
        record(recorder, output);
        controller.stopRecording(false);
        // STATE_RELEASED shows that release was reached after stop.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertNull(controller.mediaRecorder);
        assertFalse(controller.recording);
        // The output file is kept after a normal stop, unlike the failing stop in the next test.
        assertTrue(output.exists());
    }

    @Test
    public void failedStopDeletesTheOutputAndLogs() throws Exception {
        File output = File.createTempFile("facecam", ".mp4");
        // This subclass makes stop throw, so the failure path runs: the output file is expected to
        // be deleted and the message logged with the exception text.
        record(new MediaRecorder(activity) {
            public void stop() {
                throw new IllegalStateException("no data");
            }
        }, output);
        controller.stopRecording(false);
        assertFalse(output.exists());
        // Index 0 requires this to be the first log line under the Galvera tag in this test.
        assertEquals("Live FaceCam stop failed : no data", ShadowLog.getLogsForTag(Logger.TAG).get(0).msg);
    }

    @Test
    public void audioLevel() throws Exception {
        // With no recorder set, the level is the floor value -100.
        assertEquals(-100F, controller.getAudioLevel(), 0F);
        record(new MediaRecorder(activity) {
            public int getMaxAmplitude() {
                return 32767;
            }
        }, null);
        // 32767 is the largest 16-bit amplitude, so 0 dB is expected, which fits 20 × log10(32767
        // / 32767) = 0.
        controller.micEnabled = true;
        assertEquals(0F, controller.getAudioLevel(), 0.001F);
    }

    @Test
    public void overlaySettings() {
        // These defaults are read before any setter in this test; the settings are static, so the
        // checks hold only while no earlier change is still in place.
        assertEquals(2, FaceCamController.getBorderWidth());
        assertEquals(256, FaceCamController.getSideWidth());
        assertEquals(64, FaceCamController.getPositionX());
        assertTrue(FaceCamController.isVisible());
        assertEquals(1F, FaceCamController.getBorderColor().g, 0F);
        assertEquals(GalveraFaceCamPreviewOrigin.TOP_LEFT, FaceCamController.getOrigin());

        FaceCamController.setBorderColor(new GalveraFaceCamColor(0.25F, 0.5F, 0.75F, 1F));
        FaceCamController.setBorderWidth(4);
        FaceCamController.setSideWidth(320);
        FaceCamController.setPositionX(16);
        FaceCamController.setPositionY(32);
        FaceCamController.setVisible(false);
        GalveraFaceCamColor color = FaceCamController.getBorderColor();
        // Comparing the four channels with zero tolerance checks that each float is stored
        // exactly.
        assertArrayEquals(new float[] { 0.25F, 0.5F, 0.75F, 1F }, new float[] { color.r, color.g, color.b, color.a }, 0F);
        assertEquals(4, FaceCamController.getBorderWidth());
        assertEquals(320, FaceCamController.getSideWidth());
        assertEquals(16, FaceCamController.getPositionX());
        assertEquals(32, FaceCamController.getPositionY());
        assertFalse(FaceCamController.isVisible());
    }

    @Test
    public void corner() {
        // With no current event, loadOrigin is expected to fall back to TOP_LEFT.
        EventManager.setCurrentEvent(null);
        assertEquals(GalveraFaceCamPreviewOrigin.TOP_LEFT, FaceCamController.loadOrigin());
        EventData event = new EventData();
        EventManager.setCurrentEvent(event);
        // For each of the four corners, the code must map back to the same corner, and a corner
        // sent through the current event must load back unchanged.
        for (GalveraFaceCamPreviewOrigin origin : GalveraFaceCamPreviewOrigin.values()) {
            assertEquals(origin, FaceCamController.originFromCode(FaceCamController.originToCode(origin)));
            FaceCamController.sendCameraCorner(origin, event);
            assertEquals(origin, FaceCamController.loadOrigin());
        }
        // BOTTOM_RIGHT is 3, the same as its ordinal in GalveraFaceCamPreviewOrigin.
        assertEquals(3, FaceCamController.originToCode(GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT));
        // An unknown name parses to TOP_LEFT instead of failing.
        assertEquals(GalveraFaceCamPreviewOrigin.TOP_LEFT, FaceCamController.parseOrigin("Centre"));
    }

    @Test
    public void previewSizeIsTheWidestOrTheSquarest() {
        Camera camera = Camera.open(0);
        ShadowCamera.ShadowParameters parameters = shadowOf(camera.getParameters());
        // initSupportedPreviewSizes starts an empty list, so the three sizes added next are the
        // only candidates.
        parameters.initSupportedPreviewSizes();
        parameters.addSupportedPreviewSize(640, 480);
        parameters.addSupportedPreviewSize(1280, 720);
        parameters.addSupportedPreviewSize(320, 240);
        // With wide true the 16:9 size 1280x720 wins. With wide false the expected 320 shows a 4:3
        // size scoring highest, and 320x240 beats 640x480 because their ratios tie and the smaller
        // area takes the tie in getPreviewSize.
        assertEquals(1280, CameraUtil.getPreviewSize(camera, true).width);
        assertEquals(320, CameraUtil.getPreviewSize(camera, false).width);
    }

    @Test
    public void backCameraOnlyAndNoCamera() throws Exception {
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        // With only back camera 0 at orientation 90 and rotation 270, openCamera falls back to id
        // 0; the expected 180 fits (90 - 270 + 360) % 360 = 180, with no mirroring for a back
        // camera.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        startPreview();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(180, controller.previewOrientation);
        assertEquals(180, shadowOf(controller.camera).getDisplayOrientation());

        // With no cameras registered, getNumberOfCameras returns 0 and openCamera returns null
        // before opening anything.
        ShadowCamera.clearCameraInfo();
        assertNull(CameraUtil.openCamera(new Camera.CameraInfo()));
    }

    @Test
    public void bridgeWithoutANativeMethod() {
        GalveraNativeBridge.setNativeClass(null);
        // With no class registered, callStatic fails and the result reads as false; logErrors
        // false keeps the log empty.
        assertFalse(GalveraNativeBridge.callStaticBooleanMethod(false, "isFaceCamNativeSupported"));
        assertEquals(0, ShadowLog.getLogsForTag(Logger.TAG).size());
        GalveraNativeBridge.setNativeClass(NativeRecorder.class);
        // NativeRecorder has no faceCamGetTextureHeight, so getMethod throws
        // NoSuchMethodException, the result is 0, and with logErrors true exactly one error line
        // is written.
        assertEquals(0, GalveraNativeBridge.callStaticIntMethod(true, "faceCamGetTextureHeight"));
        assertEquals(1, ShadowLog.getLogsForTag(Logger.TAG).size());
    }

    @Test
    public void sizeModeFromCodeDefaultsToMedium() {
        // Code 2 maps to MODE_LARGE, while an out-of-range code such as 7 falls back to
        // MODE_MEDIUM.
        assertEquals(FaceCamState.MODE_LARGE, FaceCamController.sizeModeFromCode(2));
        assertEquals(FaceCamState.MODE_MEDIUM, FaceCamController.sizeModeFromCode(7));
    }

    /**
     * Grants both permissions first so the check reports status 1 without starting a permission
     * request.
     */
    void available() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        controller.checkAvailability();
        await(event("FACECAM_STATUS[1]"));
    }

    /**
     * Leaves the controller with a camera open and previewing, and FACECAM_START already received.
     */
    void startPreview() throws Exception {
        available();
        controller.startPreview(false);
        await(event("FACECAM_START[]"));
    }

    /**
     * Answers the request that checkAvailability started. It waits for the intent and grants both
     * permissions when the first result is 0. It then builds PermissionActivity from the intent so
     * onCreate issues the system request, checks the names sent to the system, and delivers the
     * results. With no results it sends an empty name array as well.
     */
    void answerPermissionRequest(int... results) throws Exception {
        final Intent request[] = new Intent[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The intent is fetched once and kept, because getNextStartedActivity removes it
                // from the queue.
                if (request[0] == null)
                    request[0] = shadowOf(activity).getNextStartedActivity();
                return request[0] != null;
            }
        });
        assertEquals(GalveraDevice.PermissionActivity.class.getName(), request[0].getComponent().getClassName());
        if (results.length > 0 && results[0] == 0)
            shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        GalveraDevice.PermissionActivity dialog = Robolectric.buildActivity(GalveraDevice.PermissionActivity.class, request[0]).create().get();
        Intent systemRequest = shadowOf(dialog).getNextStartedActivity();
        // The system request must carry the same names that were passed under the "permissions"
        // extra.
        assertArrayEquals(PERMISSIONS, systemRequest.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        dialog.onRequestPermissionsResult(0, results.length == 0 ? new String[0] : PERMISSIONS, results);
        // The dialog must finish itself whether or not a listener received the result.
        assertTrue(dialog.isFinishing());
    }

    /**
     * Fills the controller's fields directly; a null output leaves outputPath null.
     */
    void record(MediaRecorder recorder, File output) {
        controller.mediaRecorder = recorder;
        controller.outputPath = output == null ? null : output.getPath();
        controller.recording = true;
    }

    /**
     * Matches an event by its recorded text, such as "FACECAM_START[]" for an event sent without
     * arguments.
     */
    Callable<Boolean> event(final String event) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return events.contains(event);
            }
        };
    }

    static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 500 times with a 10 ms sleep and a main looper idle each time, about 5
        // seconds, then asserts the condition, so a timeout fails the test.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /**
     * Registers a shadow camera id with the given facing and sensor orientation.
     */
    static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }
}
