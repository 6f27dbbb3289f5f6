package com.galvera.Galvera.facecam;

import android.hardware.Camera;

import java.util.List;

final class CameraUtil {
    // Opens the front-facing camera, else the first one, and fills info for it.
    static Camera openCamera(Camera.CameraInfo info) {
        int count = Camera.getNumberOfCameras();
        if (count == 0)
            return null;
        int cameraId = 0;
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        // Read again because, with no front camera, the loop leaves info on the last camera.
        Camera.getCameraInfo(cameraId, info);
        try {
            return Camera.open(cameraId);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // The supported preview size with the greatest aspect ratio by FaceCamController.aspectRatio; the smaller on a tie.
    static Camera.Size getPreviewSize(Camera camera, boolean wide) {
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        Camera.Size best = null;
        float bestRatio = 0F;
        for (Camera.Size size : sizes) {
            float ratio = FaceCamController.aspectRatio(size.width, size.height, wide);
            if (best == null || ratio > bestRatio
                    || (ratio == bestRatio && size.width * size.height < best.width * best.height)) {
                best = size;
                bestRatio = ratio;
            }
        }
        return best;
    }
}
