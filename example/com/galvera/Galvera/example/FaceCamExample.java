/*
 * Runs the face-cam flow end to end under Robolectric, as a host app would. It registers a shadow
 * front camera and the needed features, installs an event listener, and sets the overlay. It then
 * answers the permission request, starts the preview, feeds one frame, hands over a microphone
 * recorder and ends the session. After the setup, each stage waits on an ActivityHost event that
 * the listener stores in lastEvent, or on a NativeRecorder counter, because results can arrive
 * after the call returns or only when the main looper runs. The stages must run in this order,
 * since each uses state the one before left.
 */
package com.galvera.Galvera.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;

import com.galvera.Galvera.GalveraFaceCamColor;
import com.galvera.Galvera.GalveraFaceCamPreviewOrigin;
import com.galvera.Galvera.communication.ActivityHost;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.events.data.EventData;
import com.galvera.Galvera.events.data.EventManager;
import com.galvera.Galvera.facecam.FaceCamController;
import com.galvera.Galvera.recording.RecordingState;
import com.galvera.stubs.NativeRecorder;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

// The host app's part, as an app that embeds the SDK would do it, under Robolectric.
// Run it with: mvn -q test -Dtest=FaceCamExample
@RunWith(RobolectricTestRunner.class)
public class FaceCamExample {
    /**
     * Granted to the shadow application before the dialog answers, so later permission checks see
     * both as held; the order matches the two results passed to onRequestPermissionsResult.
     */
    static final String PERMISSIONS[] = { "android.permission.CAMERA", "android.permission.RECORD_AUDIO" };
    /**
     * Written by the listener, possibly on another thread, and polled by waitFor; volatile makes
     * each write visible to the polling thread, and only the most recent event is kept.
     */
    static volatile ActivityHost.Event lastEvent;

    @Test
    public void run() throws Exception {
        // 1. The host app: a device with a front camera and a microphone.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Camera id 0 is the only camera and faces front, with sensor orientation 270, so
        // CameraUtil.openCamera's search for a front camera settles on id 0.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        // These exact feature names are the ones GalveraDevice.hasCameraFeature and
        // hasAudioFeature query through the package manager.
        shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.camera.front", true);
        shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.microphone", true);
        // Every GalveraDevice call reads the activity through ActivityHost.getActivity, so it must
        // be set before availability is checked.
        ActivityHost.setActivity(activity);
        ActivityHost.setListener(new ActivityHost.Listener() {
            public void onEvent(ActivityHost.Event event, Object[] args) {
                System.out.println("event " + event + " " + Arrays.toString(args));
                lastEvent = event;
            }
        });
        // GalveraNativeBridge looks native methods up by name on this class; with no class set,
        // every bridge call falls back to false, 0 or nothing.
        GalveraNativeBridge.setNativeClass(NativeRecorder.class);
        RecordingState.state = RecordingState.Status.READY;
        // The corner call below is given getCurrentEvent(), so an event has to be current first.
        EventManager.setCurrentEvent(new EventData());

        // 2. The overlay.
        FaceCamController.setBorderColor(new GalveraFaceCamColor(1F, 0.5F, 0F, 1F));
        FaceCamController.setBorderWidth(4);
        FaceCamController.setSideWidth(320);
        FaceCamController.setPositionX(16);
        FaceCamController.setPositionY(32);
        FaceCamController.setVisible(true);
        // loadOrigin in the print that follows reads back the corner sent here.
        FaceCamController.sendCameraCorner(GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT, EventManager.getCurrentEvent());
        GalveraFaceCamColor color = FaceCamController.getBorderColor();
        System.out.println("overlay: border rgba(" + color.r + ", " + color.g + ", " + color.b + ", " + color.a
                + ") width " + FaceCamController.getBorderWidth() + ", side " + FaceCamController.getSideWidth()
                + ", at " + FaceCamController.getPositionX() + "," + FaceCamController.getPositionY()
                + ", visible " + FaceCamController.isVisible() + ", corner " + FaceCamController.loadOrigin());

        // 3. Availability: the user taps Allow on the permission request.
        FaceCamController controller = new FaceCamController();
        // The permissions are not granted yet, so a permission request is expected as a started
        // activity; the loop below polls for that intent for up to about 5 seconds (500 × 10 ms).
        controller.checkAvailability();
        Intent request = null;
        for (int i = 0; i < 500 && request == null; i++) {
            Thread.sleep(10);
            request = shadowOf(activity).getNextStartedActivity();
        }
        // The list travels under the "permissions" extra, the value of
        // GalveraDevice.EXTRA_PERMISSIONS; if no intent arrived in time, request is still null and
        // this line throws.
        System.out.println("permission request: " + Arrays.toString(request.getStringArrayExtra("permissions")));
        // The grant is made before the answer so that later checkCallingOrSelfPermission calls see
        // both permissions held.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        // Building the dialog from the request intent gives it the tag and permission extras;
        // create() runs onCreate, which issues the system request.
        GalveraDevice.PermissionActivity dialog = Robolectric.buildActivity(GalveraDevice.PermissionActivity.class, request).create().get();
        // Result 0 is PackageManager.PERMISSION_GRANTED for each permission; the dialog passes
        // them with its tag to its PermissionListener and then finishes.
        dialog.onRequestPermissionsResult(0, PERMISSIONS, new int[] { 0, 0 });
        waitFor(ActivityHost.Event.FACECAM_STATUS);

        // 4. The preview.
        controller.startPreview(false);
        waitFor(ActivityHost.Event.FACECAM_START);
        System.out.println("preview " + controller.previewSize.width + "x" + controller.previewSize.height
                + ", orientation " + controller.previewOrientation + ", position mode " + controller.positionMode);

        // 5. One camera frame.
        controller.onFrameAvailable(controller.surfaceTexture);
        for (int i = 0; i < 500 && NativeRecorder.framesSeen == 0; i++)
            Thread.sleep(10);
        System.out.println("frames seen by the native side: " + NativeRecorder.framesSeen);

        // 6. The microphone, as the SDK's recorder hands it over.
        MediaRecorder recorder = new MediaRecorder(activity);
        // Controller and recorder are pointed at the same file in the activity's cache directory.
        controller.outputPath = new File(activity.getCacheDir(), "facecam.mp4").getPath();
        // MediaRecorder requires this order (source, format, encoder, output file, prepare,
        // start); calling these out of order throws IllegalStateException.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(controller.outputPath);
        recorder.prepare();
        recorder.start();
        // The running recorder and both flags go straight into the controller's fields, giving
        // getAudioLevel a live recorder to read.
        controller.mediaRecorder = recorder;
        controller.micEnabled = true;
        controller.recording = true;
        System.out.println("audio level: " + controller.getAudioLevel() + " dB");

        // 7. The end of the session.
        Camera camera = controller.camera;
        controller.stopSession(true, false);
        waitFor(ActivityHost.Event.FACECAM_STOP);
        System.out.println("camera released: " + shadowOf(camera).isReleased());
    }

    /**
     * Polls up to 500 times at 10 ms, idling the main looper each time so posted work runs; on
     * timeout it returns without error.
     */
    static void waitFor(ActivityHost.Event event) throws InterruptedException {
        for (int i = 0; i < 500 && lastEvent != event; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
