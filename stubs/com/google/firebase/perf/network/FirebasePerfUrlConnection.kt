// Stand-in for Firebase Performance's URL instrumentation (com.google.firebase:firebase-perf): the
// real library reports timings to Google's hosts under a Firebase project, which no run here has.
// The connection is handed back as it came.
package com.google.firebase.perf.network

object FirebasePerfUrlConnection {

    @JvmStatic
    fun instrument(connection: Any): Any = connection
}
