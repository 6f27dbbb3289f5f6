/*
 * Answers device questions from the permissions and system features of the activity held in
 * ActivityHost, so that activity must be set before any call. Permission requests go through
 * PermissionActivity. requestPermissions starts it with a tag and the permission list as extras,
 * its onCreate asks the system, and its result callback hands the tag, names and results to the
 * static listener, then finishes.
 */
package com.galvera.Galvera.device;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityHost;

// Answers for the device through the host app's activity.
public final class GalveraDevice {
    /**
     * Extra keys shared by requestPermissions and PermissionActivity; both sides must use the same
     * names.
     */
    static final String EXTRA_TAG = "tag";
    static final String EXTRA_PERMISSIONS = "permissions";

    public static boolean hasCameraPermission() {
        return isGranted("android.permission.CAMERA");
    }

    public static boolean hasMicPermission() {
        return isGranted("android.permission.RECORD_AUDIO");
    }

    public static boolean hasCameraFeature() {
        return hasSystemFeature("android.hardware.camera.front");
    }

    public static boolean hasAudioFeature() {
        return hasSystemFeature("android.hardware.microphone");
    }

    /**
     * ICE_CREAM_SANDWICH is API level 14.
     */
    public static boolean isSupportedDevice() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static void requestPermissions(String tag, String reason, String permissions[]) {
        Activity activity = ActivityHost.getActivity();
        Intent intent = new Intent(activity, PermissionActivity.class);
        // The tag comes back unchanged in the listener call, so callers can tell their requests
        // apart.
        intent.putExtra(EXTRA_TAG, tag);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        activity.startActivity(intent);
    }

    private static boolean isGranted(String permission) {
        return ActivityHost.getActivity().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean hasSystemFeature(String feature) {
        return ActivityHost.getActivity().getPackageManager().hasSystemFeature(feature);
    }

    // Asks the system for the permissions in its intent and hands the answer to the listener.
    public static class PermissionActivity extends Activity {
        private static volatile PermissionListener listener;

        public static void setListener(PermissionListener permissionListener) {
            listener = permissionListener;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Request code 0 is used for every request; the result callback ignores the code.
            requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 0);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String permissions[], int results[]) {
            // Read once so that a concurrent setListener cannot change it between check and call;
            // with no listener the result is dropped, but the activity still finishes.
            PermissionListener current = listener;
            if (current != null)
                current.onPermissionsResult(getIntent().getStringExtra(EXTRA_TAG), permissions, results);
            finish();
        }
    }
}
