// Stand-in for the com.hjq.permissions (XXPermissions) library, written for this app from its callers.
package com.hjq.permissions

/**
 * Result of an [XXPermissions] request.
 */
interface OnPermissionCallback {

    /**
     * @param permissions the granted permissions
     * @param all whether every requested permission was granted
     */
    fun onGranted(permissions: List<String>, all: Boolean)

    /**
     * @param permissions the denied permissions
     * @param never whether Android will no longer ask the user for them (denied for good)
     */
    fun onDenied(permissions: List<String>, never: Boolean) {}
}
