// Stand-in for the Appodeal SDK's initialisation error (com.appodeal.ads.initializing): no registry
// here serves the SDK, and an ad service is not rebuilt. The stand-in never reports one.
package com.appodeal.ads.initializing

class ApdInitializationError
