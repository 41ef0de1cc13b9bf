// Stand-in for the Appodeal SDK's native ad (com.appodeal.ads): no registry here serves the SDK, and
// an ad service is not rebuilt. The app only passes it around; the stand-in never makes one.
package com.appodeal.ads

interface NativeAd
