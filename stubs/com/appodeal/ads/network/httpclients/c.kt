// Stand-in for the Appodeal SDK's ads request (com.appodeal.ads.network.httpclients.c, a shrunk name
// the app's RequestExecutor.kt calls): no registry here serves the SDK. d() is the request's URL.
package com.appodeal.ads.network.httpclients

class c(private val url: String) {

    fun d(): String = url
}
