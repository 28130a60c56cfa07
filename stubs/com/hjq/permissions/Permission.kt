// Stand-in for the com.hjq.permissions (XXPermissions) library, written for this app from its callers.
package com.hjq.permissions

import android.Manifest

/**
 * Names of the dangerous permissions the app asks for.
 */
object Permission {

    const val RECORD_AUDIO = Manifest.permission.RECORD_AUDIO
}
