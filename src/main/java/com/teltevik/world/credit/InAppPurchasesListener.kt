/*
 * Callback through which the product list passes a tapped product to be bought.
 */
package com.teltevik.world.credit

import com.android.billingclient.api.SkuDetails

interface InAppPurchasesListener {
    fun buyProduct(product: SkuDetails)
}
