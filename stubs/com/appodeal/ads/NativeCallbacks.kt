// Stand-in for the Appodeal SDK's native ad listener (com.appodeal.ads): no registry here serves the
// SDK, and an ad service is not rebuilt. The methods CallInfoDialog and EndCallActivity override.
package com.appodeal.ads

interface NativeCallbacks {
    fun onNativeLoaded()
    fun onNativeFailedToLoad()
    fun onNativeShown(nativeAd: NativeAd)
    fun onNativeShowFailed(nativeAd: NativeAd)
    fun onNativeClicked(nativeAd: NativeAd)
    fun onNativeExpired()
}
