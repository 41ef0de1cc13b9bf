/*
 * Classifies one runtime permission for an activity as granted, askable again or denied, using the
 * AndroidX permission checks.
 */
package com.teltevik.world.utils

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PermissionManager {
    companion object {
        enum class PermissionStatus {
            CAN_ASK_PERMISSION,
            PERMISSION_GRANTED,
            PERMISSION_DENIED
        }

        /**
         * A granted permission wins. Otherwise the result is askable only when the system says a
         * rationale should be shown; that is false both before the first request and after a
         * permanent refusal, so both cases report PERMISSION_DENIED.
         */
        fun getPermissionStatus(activity: Activity, permission: String): PermissionStatus {
            return if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                PermissionStatus.PERMISSION_GRANTED
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                PermissionStatus.CAN_ASK_PERMISSION
            } else {
                PermissionStatus.PERMISSION_DENIED
            }
        }
    }
}
