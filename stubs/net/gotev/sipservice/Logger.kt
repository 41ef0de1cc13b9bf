// Stand-in for the SIP service's logger (net.gotev:sipservice): no registry here serves it. It writes
// to the Android log.
package net.gotev.sipservice

import android.util.Log

object Logger {

    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }
}
