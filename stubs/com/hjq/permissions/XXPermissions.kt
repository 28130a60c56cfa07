// Stand-in for the com.hjq.permissions (XXPermissions) library, written for this app from its callers.
package com.hjq.permissions

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Asks Android for runtime permissions through the activity and reports the outcome:
 * `XXPermissions.with(activity).permission(...).request(callback)`.
 */
class XXPermissions private constructor(private val activity: FragmentActivity) {

    companion object {
        @JvmStatic
        fun with(activity: FragmentActivity): XXPermissions = XXPermissions(activity)
    }

    private val permissions = LinkedHashSet<String>()

    fun permission(vararg permissions: String): XXPermissions {
        this.permissions.addAll(permissions)
        return this
    }

    /**
     * Calls back at once when everything is already granted; otherwise Android asks the user and
     * the answer is reported when it arrives.
     */
    fun request(callback: OnPermissionCallback?) {
        val requested = permissions.toList()
        if (requested.isEmpty()) {
            return
        }
        val missing = requested.filter { !isGranted(activity, it) }
        if (missing.isEmpty()) {
            callback?.onGranted(requested, true)
            return
        }
        if (activity.isFinishing || activity.isDestroyed || activity.supportFragmentManager.isStateSaved) {
            return
        }
        val fragment = PermissionFragment()
        fragment.requested = requested
        fragment.callback = callback
        activity.supportFragmentManager.beginTransaction().add(fragment, null).commitAllowingStateLoss()
    }

    /**
     * A view-less fragment that makes the request and receives Android's answer.
     */
    class PermissionFragment : Fragment() {

        internal var requested: List<String> = emptyList()
        internal var callback: OnPermissionCallback? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            if (callback == null) {
                // Re-created after the process died: the caller is gone, so there is nothing to report to.
                parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
                return
            }
            @Suppress("DEPRECATION")
            requestPermissions(requested.toTypedArray(), REQUEST_CODE)
        }

        @Deprecated("Deprecated in Java")
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            if (requestCode != REQUEST_CODE) {
                return
            }
            val activity = requireActivity()
            val granted = requested.filter { isGranted(activity, it) }
            val denied = requested.filter { !isGranted(activity, it) }
            val callback = this.callback
            this.callback = null
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            if (callback == null) {
                return
            }
            if (granted.isNotEmpty()) {
                callback.onGranted(granted, denied.isEmpty())
            }
            if (denied.isNotEmpty()) {
                callback.onDenied(denied,
                    denied.all { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) })
            }
        }

        private companion object {
            const val REQUEST_CODE = 1025
        }
    }
}

private fun isGranted(activity: FragmentActivity, permission: String): Boolean =
    ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
