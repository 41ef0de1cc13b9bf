/*
 * Runs a request over a Firebase-instrumented connection opened from the URL string that
 * rawRequest.d() supplies, and returns whatever the a() extension yields.
 */
@file:JvmName("RequestExecutor")

package com.appodeal.ads.network.httpclients

import com.appodeal.ads.network.httpclients.ext.a
import com.google.firebase.perf.network.FirebasePerfUrlConnection

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

// Runs the request over an instrumented connection and always disconnects it afterwards
fun execute(rawRequest: c): Any? {
    // Declared outside the try so the finally block can reach it; if URL parsing or opening
    // throws, it stays null and the safe cast skips disconnect.
    var connection: URLConnection? = null
    try {
        connection = FirebasePerfUrlConnection.instrument(URL(rawRequest.d()).openConnection()) as URLConnection
        return connection.a(rawRequest)
    } finally {
        (connection as? HttpURLConnection)?.disconnect()
    }
}
