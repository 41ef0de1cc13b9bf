// Stand-in for the Appodeal SDK's interstitial listener (com.appodeal.ads): no registry here serves the
// SDK, and an ad service is not rebuilt. The methods CallActivity overrides.
package com.appodeal.ads

interface InterstitialCallbacks {
    fun onInterstitialLoaded(isPrecache: Boolean)
    fun onInterstitialFailedToLoad()
    fun onInterstitialShown()
    fun onInterstitialShowFailed()
    fun onInterstitialClicked()
    fun onInterstitialClosed()
    fun onInterstitialExpired()
}
