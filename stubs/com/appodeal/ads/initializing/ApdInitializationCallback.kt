// Stand-in for the Appodeal SDK's initialisation listener (com.appodeal.ads.initializing): no registry
// here serves the SDK, and an ad service is not rebuilt.
package com.appodeal.ads.initializing

interface ApdInitializationCallback {
    fun onInitializationFinished(errors: List<ApdInitializationError>?)
}
