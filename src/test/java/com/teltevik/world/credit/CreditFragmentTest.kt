/*
 * Exercises the credit tab of the home screen against a fake Play billing store and the test
 * backend. openCredit clicks the tab and waits for the fragment to resume. products waits for the
 * three-row list and lays it out so its view holders exist. purchase clicks a row's buy button,
 * then hands the billing proxy activity an OK result that carries a newly owned purchase token,
 * and returns that token. The tests wait for the store's consumed tokens and read the user's
 * credits from the backend, so each purchase is checked against what the backend accepted.
 */
package com.teltevik.world.credit

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.ProxyBillingActivity
import com.teltevik.world.AppTest
import com.teltevik.world.FakePlayStore
import com.teltevik.world.PreferenceUtility
import com.teltevik.world.R
import com.teltevik.world.credit.fragment.CreditFragment
import com.teltevik.world.credit.fragment.InAppPurchasesFragment
import com.teltevik.world.event.InappEvent
import com.teltevik.world.event.RewardEvent
import com.teltevik.world.home.HomeActivity
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import org.robolectric.util.ReflectionHelpers.callInstanceMethod

class CreditFragmentTest : AppTest() {

    /** Opens the credit tab, as the user does, on a new home screen or on [home]. */
    private fun openCredit(home: HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()): CreditFragment {
        home.findViewById<View>(R.id.creditLayout).performClick()
        // The tab swap does not finish at once, so the lookup by tag waits until the fragment is
        // resumed. Returning earlier could meet a missing fragment, which makes the cast throw, or
        // a view not yet created.
        idleUntil { home.supportFragmentManager.findFragmentByTag("CreditFragment")?.isResumed == true }
        return home.supportFragmentManager.findFragmentByTag("CreditFragment") as CreditFragment
    }

    /**
     * Reads a TextView of the fragment's own layout as a String, for equality asserts.
     */
    private fun CreditFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    /** Waits for the three products and lays the list out, so its rows exist. */
    private fun CreditFragment.products(): RecyclerView {
        val list = requireView().findViewById<RecyclerView>(R.id.productsRecyclerView)
        // The adapter is set only once the product query answers, so this wait also keeps the
        // layout pass below from running on an empty list.
        idleUntil { list.adapter?.itemCount == 3 }
        // Without a measure and layout pass the RecyclerView binds no rows, and buy's
        // findViewHolderForAdapterPosition would return null. The exact size gives the list a
        // fixed area to lay its rows out in.
        list.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(1920, EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list
    }

    /**
     * Returns the buy button of the row at adapter position i. The !! fails the test if that row
     * was not laid out.
     */
    private fun RecyclerView.buy(i: Int) =
        findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(R.id.buyProductTextView)

    /** Taps the product's buy button; the Play purchase screen answers with [sku] paid. */
    private fun CreditFragment.purchase(store: FakePlayStore, row: Int, sku: String): String {
        products().buy(row).performClick()
        // Exactly one buy request means the billing client launched its flow, so the activity it
        // started can be taken from the shadow.
        idleUntil { store.buyRequests().size == 1 }
        val started = shadowOf(requireActivity()).nextStartedActivity
        assertEquals(ProxyBillingActivity::class.java.name, started.component!!.className)
        // The token is created in the store before the proxy reports it, and the same token is
        // returned so callers can look for it among the consumed tokens.
        val token = store.addOwnedPurchase(sku)
        val proxy = Robolectric.buildActivity(ProxyBillingActivity::class.java, started).create().get()
        // onActivityResult is protected on Activity, so it is reached by reflection. The result
        // intent built from the token is what the billing library reads as the paid purchase.
        callInstanceMethod<Any>(proxy, "onActivityResult", from(Int::class.java, 100),
            from(Int::class.java, Activity.RESULT_OK), from(Intent::class.java, store.purchaseResult(token)))
        return token
    }

    /**
     * getValue throws if the backend has no user with this guid, rather than giving a default.
     */
    private fun credits(guid: String) = backend.users.getValue(guid).credits

    /** Waits until the fragment has logged [message], e.g. billing's or the backend's answer. */
    private fun idleUntilLogged(message: String) =
        idleUntil { ShadowLog.getLogsForTag(InAppPurchasesFragment.TAG).any { it.msg.startsWith(message) } }

    @Test
    fun creditTabListsProductsByPriceAndConsumesAPurchaseTheBackendCredited() {
        val guid = registeredUser().userName
        // Without this flag the backend refuses purchases, as the second test shows, and the
        // purchase would stay unconsumed.
        backend.acceptPurchases = true
        // The tab shows this preference value, 42. The backend total checked at the end is 100, so
        // the two figures are checked separately.
        PreferenceUtility.setCreditStatus(app, 42)
        val store = FakePlayStore().install(app)
        val credit = openCredit()
        assertEquals("42", credit.text(R.id.userCreditTextView))
        // The Appodeal stand-in never loads a video
        assertFalse(credit.requireView().findViewById<View>(R.id.rollAdMob).isEnabled)
        val list = credit.products()
        assertEquals(listOf("€0.99", "€2.29", "€4.49"), (0..2).map { list.buy(it).text.toString() })

        // Row 0 is the cheapest product, and the store reports credits_100 paid for it.
        val token = credit.purchase(store, 0, "credits_100")
        assertEquals(listOf("credits_100"), store.buyRequests())
        // Waiting for the exact list checks that only this token was consumed. After that, the
        // backend user holds 100 credits.
        idleUntil { store.consumedTokens() == listOf(token) }
        assertEquals(100, credits(guid))
    }

    @Test
    fun ownedPurchaseIsResentAndOnlyPurchasesTheBackendAcceptsAreConsumed() {
        val guid = registeredUser().userName
        val store = FakePlayStore().install(app)
        // The purchase is owned before the tab opens, so the first visit already finds it.
        val owned = store.addOwnedPurchase("credits_250")
        val home = openCredit().requireActivity() as HomeActivity
        // Leaving for the recent tab and waiting until the credit fragment is gone makes
        // openCredit build a new CreditFragment. That fresh fragment resends owned purchases.
        fun revisitCredit(): CreditFragment {
            home.findViewById<View>(R.id.recentLayout).performClick()
            idleUntil { home.supportFragmentManager.findFragmentByTag("CreditFragment") == null }
            return openCredit(home)
        }
        // The backend can't verify the purchase's signature, so it refuses it: not consumed, no credits
        idleUntilLogged("In-App ERROR")
        // A refused purchase stays unconsumed and adds no credits, so a later visit can still
        // resend it.
        assertEquals(emptyList<String>(), store.consumedTokens())
        assertEquals(0, credits(guid))

        // Once the backend accepts purchases, the next visit resends the owned one and consumes it
        backend.acceptPurchases = true
        revisitCredit()
        idleUntil { store.consumedTokens() == listOf(owned) }
        assertEquals(250, credits(guid))

        // The store reports the used purchase again: on the next visit the backend refuses it, so it
        // is not consumed, and a new purchase's "OK" consumes only that purchase
        store.addOwnedPurchase("credits_250", owned)
        // Row 2 is the dearest product, credits_500.
        val bought = revisitCredit().purchase(store, 2, "credits_500")
        idleUntil { bought in store.consumedTokens() }
        // The owned token appears once and the bought token after it, so the reported-again
        // purchase was not consumed twice. Credits are 250 + 500 = 750.
        assertEquals(listOf(owned, bought), store.consumedTokens())
        assertEquals(750, credits(guid))
    }

    @Test
    fun withoutPlayStoreNoProductsAreListed() {
        // Unlike the purchase tests, no FakePlayStore is installed here.
        registeredUser()
        val credit = openCredit()
        // Billing setup answers BILLING_UNAVAILABLE (3), so no product query follows
        idleUntilLogged("Error: 3")
        // The adapter is assigned only after products are loaded, so it stays null.
        assertNull(credit.requireView().findViewById<RecyclerView>(R.id.productsRecyclerView).adapter)
    }

    @Test
    fun rewardAndInAppEventsShowCongratulationDialogAndNewCredit() {
        registeredUser()
        // A sticky post reaches a subscriber when it registers, so the fragment gets this reward
        // when it opens. That is why the loop's first pass posts nothing.
        EventBus.getDefault().postSticky(RewardEvent(20, 70))
        val credit = openCredit()
        for ((event, texts) in listOf(
            null to listOf("You won free credits!", "20", "My credit: 70"),
            InappEvent(100, 170) to listOf("You received your credits!", "100", "My credit: 170")
        )) {
            event?.let { EventBus.getDefault().post(it) }
            val fm = credit.parentFragmentManager
            // Waiting for the dialog's view means its texts are set before they are read.
            idleUntil { fm.findFragmentByTag("CreditsRewardDialog")?.view != null }
            val dialog = fm.findFragmentByTag("CreditsRewardDialog") as DialogFragment
            assertEquals(texts, listOf(R.id.descriptionTextView, R.id.creditsAmountTextView, R.id.creditStatusTextView)
                .map { dialog.requireView().findViewById<TextView>(it).text.toString() })
            // The tab's credit figure must equal the number after ": " in the dialog's status
            // line, e.g. "My credit: 170" gives "170".
            assertEquals(texts[2].substringAfter(": "), credit.text(R.id.userCreditTextView))
            // Confirming and waiting for the dialog to go makes the next pass find the new dialog
            // under the same tag, not the old one.
            dialog.requireView().findViewById<View>(R.id.confirmButton).performClick()
            idleUntil { fm.findFragmentByTag("CreditsRewardDialog") == null }
        }
    }
}
