// Stand-in for the Appodeal ads SDK (com.appodeal.ads): no registry here serves it, and an ad service
// is not rebuilt. No ad network is behind it: no ad ever loads, callbacks that are set hear at once that
// loading failed, and show and the test screen show nothing.
package com.appodeal.ads

import android.app.Activity
import android.content.Context
import com.appodeal.ads.initializing.ApdInitializationCallback

object Appodeal {

    // Ad type flags; the app initialises with 643, these two and the native flag (512) together.
    const val INTERSTITIAL = 3
    const val REWARDED_VIDEO = 128

    private var userId: String? = null
    private var interstitialCallbacks: InterstitialCallbacks? = null
    private var rewardedVideoCallbacks: RewardedVideoCallbacks? = null
    private var nativeCallbacks: NativeCallbacks? = null

    @JvmStatic
    fun setUserId(userId: String) {
        this.userId = userId
    }

    // Nothing to set up without an ad network, so it finishes with no errors.
    @JvmStatic
    fun initialize(context: Context, appKey: String, adTypes: Int, callback: ApdInitializationCallback) {
        callback.onInitializationFinished(null)
    }

    @JvmStatic
    fun isLoaded(adType: Int): Boolean = false

    @JvmStatic
    fun getNativeAds(count: Int): List<NativeAd> = emptyList()

    @JvmStatic
    fun setInterstitialCallbacks(callbacks: InterstitialCallbacks) {
        interstitialCallbacks = callbacks
        callbacks.onInterstitialFailedToLoad()
    }

    @JvmStatic
    fun setRewardedVideoCallbacks(callbacks: RewardedVideoCallbacks?) {
        rewardedVideoCallbacks = callbacks
        callbacks?.onRewardedVideoFailedToLoad()
    }

    @JvmStatic
    fun setNativeCallbacks(callbacks: NativeCallbacks?) {
        nativeCallbacks = callbacks
        callbacks?.onNativeFailedToLoad()
    }

    // No ad is ever loaded, so nothing is shown.
    @JvmStatic
    fun show(activity: Activity, adType: Int): Boolean = false

    @JvmStatic
    fun startTestActivity(activity: Activity) {
    }
}
