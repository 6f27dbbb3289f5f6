/*
 * Callback that receives a permission request's tag, names and grant results.
 */
package com.galvera.Galvera.device;

public interface PermissionListener {
    void onPermissionsResult(String tag, String permissions[], int results[]);
}
