package com.teltevik.world

import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

/**
 * Test-only stand-in for the Play Store's in-app billing service, so the real BillingClient of
 * billing 4.0.0 connects under Robolectric. It answers the AIDL transactions of
 * "com.android.vending.billing.IInAppBillingService" that the library makes when every
 * isBillingSupported call answers OK (it then uses API 9..16 "extra params" calls).
 * Owned purchases are none until a test adds one with [addOwnedPurchase].
 * Binder calls arrive on the library's own executor threads, so the state is synchronized; the
 * library also calls onBillingSetupFinished and the query listeners on those threads.
 */
class FakePlayStore(
    /** sku -> price in micros (EUR), answered in this order. */
    private val catalogue: Map<String, Long> = DEFAULT_CATALOGUE
) : Binder() {

    /** purchase token -> purchase JSON, owned and not consumed yet */
    private val owned = LinkedHashMap<String, String>()
    private val consumed = ArrayList<String>()
    private val buyRequests = ArrayList<String>()
    private var orders = 0

    /** Registers the service with Robolectric so BillingClient.startConnection binds to it. */
    @Suppress("DEPRECATION")
    fun install(app: Application): FakePlayStore {
        val intent = Intent(BIND_ACTION).setPackage(VENDING)
        val component = ComponentName(VENDING, SERVICE)
        shadowOf(app.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = VENDING; name = SERVICE }
        })
        // The library binds with a copy of the intent that names the component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(intent).setComponent(component), component, this
        )
        return this
    }

    /** Test only: marks [sku] as paid and owned; returns the purchase token. */
    @Synchronized
    fun addOwnedPurchase(sku: String, token: String = "token-$sku-${orders + 1}"): String {
        orders++
        owned[token] = JSONObject()
            .put("orderId", "GPA.0000-0000-0000-%05d".format(orders))
            .put("packageName", "com.teltevik.world")
            .put("productId", sku)
            .put("purchaseTime", System.currentTimeMillis())
            .put("purchaseState", 0)
            .put("purchaseToken", token)
            .put("acknowledged", false)
            .toString()
        return token
    }

    /**
     * What the Play purchase screen returns to ProxyBillingActivity (request code 100) for an owned
     * purchase, e.g. one just added after a buy request.
     */
    @Synchronized
    fun purchaseResult(token: String): Intent = Intent()
        .putExtra("RESPONSE_CODE", OK)
        .putExtra("INAPP_PURCHASE_DATA", owned.getValue(token))
        .putExtra("INAPP_DATA_SIGNATURE", signature(token))

    @Synchronized
    fun consumedTokens(): List<String> = ArrayList(consumed)

    /** Skus asked for by launchBillingFlow, in order. */
    @Synchronized
    fun buyRequests(): List<String> = ArrayList(buyRequests)

    @Synchronized
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code !in HANDLED) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(DESCRIPTOR)
        data.readInt() // API version
        data.readString() // package name
        val answer: Bundle = when (code) {
            IS_BILLING_SUPPORTED -> {
                reply?.writeNoException()
                reply?.writeInt(OK)
                return true
            }
            GET_PURCHASES -> purchases()
            GET_SKU_DETAILS -> {
                val type = data.readString()
                skuDetails(type, readBundle(data)?.getStringArrayList("ITEM_ID_LIST").orEmpty())
            }
            CONSUME -> {
                val token = data.readString()!!
                consumed.add(token)
                result(if (owned.remove(token) != null) OK else ITEM_NOT_OWNED)
            }
            else -> { // GET_BUY_INTENT
                val sku = data.readString()!!
                buyRequests.add(sku)
                result(if (sku in catalogue) OK else ITEM_UNAVAILABLE).apply { putParcelable("BUY_INTENT", buyIntent(sku)) }
            }
        }
        reply?.writeNoException()
        reply?.writeInt(1)
        answer.writeToParcel(reply!!, 0)
        return true
    }

    private fun purchases(): Bundle = result(OK).apply {
        putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ArrayList(owned.values.map { JSONObject(it).getString("productId") }))
        putStringArrayList("INAPP_PURCHASE_DATA_LIST", ArrayList(owned.values))
        putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ArrayList(owned.keys.map(::signature)))
    }

    private fun skuDetails(type: String?, skus: List<String>): Bundle = result(OK).apply {
        val details = catalogue.filterKeys { it in skus }.map { (sku, micros) ->
            JSONObject()
                .put("productId", sku)
                .put("type", type)
                .put("price", String.format(Locale.US, "€%.2f", micros / 1_000_000.0))
                .put("price_amount_micros", micros)
                .put("price_currency_code", "EUR")
                .put("title", "${sku.substringAfter('_')} credits (TelteVik)")
                .put("description", "${sku.substringAfter('_')} calling credits")
                .toString()
        }
        putStringArrayList("DETAILS_LIST", ArrayList(details))
    }

    private fun buyIntent(sku: String): PendingIntent {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent("com.android.vending.billing.PURCHASE").setPackage(VENDING).putExtra("sku", sku)
        return PendingIntent.getActivity(app, buyRequests.size, intent, PendingIntent.FLAG_IMMUTABLE)
    }

    /** Play signs the purchase JSON with the app's key; the backend stand-in does not check it. */
    private fun signature(token: String) = "signature-$token"

    private fun readBundle(data: Parcel): Bundle? =
        if (data.readInt() != 0) Bundle.CREATOR.createFromParcel(data) else null

    private fun result(code: Int) = Bundle().apply {
        putInt("RESPONSE_CODE", code)
        putString("DEBUG_MESSAGE", "")
    }

    companion object {
        const val DESCRIPTOR = "com.android.vending.billing.IInAppBillingService"
        const val BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND"
        const val VENDING = "com.android.vending"
        const val SERVICE = "com.android.vending.billing.InAppBillingService"

        // Transaction codes of the AIDL methods billing 4.0.0 calls (proxy play_billing.zzb).
        const val IS_BILLING_SUPPORTED = 1 // (api, package, type) -> int
        const val GET_BUY_INTENT = 8 // getBuyIntentExtraParams(api, package, sku, type, payload, Bundle)
        const val GET_PURCHASES = 11 // getPurchasesExtraParams(api, package, type, continuation, Bundle)
        const val CONSUME = 12 // consumePurchaseExtraParams(api, package, token, Bundle)
        const val GET_SKU_DETAILS = 901 // getSkuDetailsExtraParams(api, package, type, skus, Bundle)
        private val HANDLED = setOf(IS_BILLING_SUPPORTED, GET_BUY_INTENT, GET_PURCHASES, CONSUME, GET_SKU_DETAILS)

        const val OK = 0
        const val ITEM_UNAVAILABLE = 4
        const val ITEM_NOT_OWNED = 8

        /** Not in price order, so the app's sorting shows. */
        val DEFAULT_CATALOGUE = linkedMapOf(
            "credits_500" to 4_490_000L,
            "credits_100" to 990_000L,
            "credits_250" to 2_290_000L
        )
    }
}
