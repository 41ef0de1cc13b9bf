package com.teltevik.world

import android.content.Context

/**
 * Sent to the backend as Gson JSON, so only plain fields are kept: the Context is not one of them.
 */
class DeviceInfo(context: Context) {
    val appVersion: String? = context.packageManager.getPackageInfo(context.packageName, 0).versionName
}
