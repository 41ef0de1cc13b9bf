// Stand-in for the Appodeal SDK's native ad view (com.appodeal.ads.native_ad.views): no registry here
// serves the SDK, and an ad service is not rebuilt. An empty view holding its ad.
package com.appodeal.ads.native_ad.views

import android.content.Context
import android.widget.FrameLayout
import com.appodeal.ads.NativeAd

class NativeAdViewContentStream(context: Context?, val nativeAd: NativeAd) : FrameLayout(context)
