// Stand-in for the Appodeal SDK's connection extension (com.appodeal.ads.network.httpclients.ext.a,
// a shrunk name the app's RequestExecutor.kt calls): no registry here serves the SDK. It performs the
// request on the connection and returns the response body; an HTTP error status throws IOException
// from getInputStream, as URLConnection does.
package com.appodeal.ads.network.httpclients.ext

import com.appodeal.ads.network.httpclients.c
import java.net.URLConnection

fun URLConnection.a(request: c): Any? = getInputStream().use { it.readBytes().toString(Charsets.UTF_8) }
