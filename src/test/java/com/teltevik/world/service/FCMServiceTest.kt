/*
 * Checks how FCMService turns push data into EventBus events and a stored credit balance. Each
 * push is an Intent whose string extras carry the message fields, and Robolectric creates the
 * service and starts it with that intent. CallEvents is registered on the default bus before each
 * test and unregistered after it, with sticky events cleared both times. This keeps events from
 * one test out of the next. The last test calls onNewToken directly and polls the backend's user
 * record for the token.
 */
package com.teltevik.world.service

import android.content.Intent
import com.teltevik.world.AppTest
import com.teltevik.world.PreferenceUtility
import com.teltevik.world.event.CallEvent
import com.teltevik.world.event.InappEvent
import com.teltevik.world.event.RewardEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

class FCMServiceTest : AppTest() {

    /**
     * Collects each CallEvent posted while registered. The tests read the list straight after
     * push, without waiting.
     */
    class CallEvents {
        val events = mutableListOf<CallEvent>()
        @Subscribe
        fun on(event: CallEvent) { events += event }
    }

    private val calls = CallEvents()
    private val bus = EventBus.getDefault()

    @Before
    fun subscribe() {
        // The default bus is a process-wide singleton. Sticky events left by an earlier test would
        // otherwise answer getStickyEvent here.
        bus.removeAllStickyEvents()
        bus.register(calls)
    }

    @After
    fun unsubscribe() {
        bus.unregister(calls)
        bus.removeAllStickyEvents()
    }

    /** Delivers a push as the messaging service would: its data as string extras. */
    private fun push(vararg data: Pair<String, String>) {
        val intent = Intent(app, FCMService::class.java)
        data.forEach { intent.putExtra(it.first, it.second) }
        // startCommand(0, 1) passes flags 0 and start id 1 together with the intent built above.
        Robolectric.buildService(FCMService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun callMessagePostsCallEventAndStoresCreditLeft() {
        PreferenceUtility.setCreditStatus(app, 50)
        push("event" to "call", "credits_used" to "8", "credits_left" to "42")
        val event = calls.events.single()
        // The event carries the balance set before the push (50) alongside the pushed 8 and 42.
        // The stored balance becomes 42.
        assertEquals(listOf(50, 8, 42), listOf(event.creditsBefore, event.creditsUsed, event.creditsLeft))
        assertEquals(42, PreferenceUtility.getCreditStatus(app))
    }

    @Test
    fun rewardAndInappMessagesPostStickyEventsAndStoreCredit() {
        push("event" to "reward", "credits_reward" to "10", "credits_left" to "60")
        // Reward and in-app events are read as sticky events after the push rather than through a
        // subscriber.
        val reward = bus.getStickyEvent(RewardEvent::class.java)
        assertEquals(listOf(10, 60), listOf(reward.creditsReward, reward.creditsLeft))
        assertEquals(60, PreferenceUtility.getCreditStatus(app))

        push("event" to "inapp", "credits_inapp" to "100", "credits_left" to "160")
        val inapp = bus.getStickyEvent(InappEvent::class.java)
        assertEquals(listOf(100, 160), listOf(inapp.creditsInapp, inapp.creditsLeft))
        assertEquals(160, PreferenceUtility.getCreditStatus(app))
    }

    @Test
    fun incompleteOrUnknownMessagesAreIgnored() {
        PreferenceUtility.setCreditStatus(app, 50)
        // Each push either lacks a field its event needs, names an unknown event or names none.
        // None of them may post an event or move the balance from 50.
        push("event" to "call", "credits_used" to "8")
        push("event" to "call", "credits_left" to "1")
        push("event" to "reward", "credits_left" to "1")
        push("event" to "reward", "credits_reward" to "10")
        push("event" to "inapp", "credits_left" to "1")
        push("event" to "inapp", "credits_inapp" to "100")
        push("event" to "bonus", "credits_left" to "1")
        push("credits_used" to "8", "credits_left" to "1")
        assertTrue(calls.events.isEmpty())
        assertNull(bus.getStickyEvent(RewardEvent::class.java))
        assertNull(bus.getStickyEvent(InappEvent::class.java))
        assertEquals(50, PreferenceUtility.getCreditStatus(app))
    }

    @Test
    fun newTokenIsSentToTokenPhp() {
        val guid = registeredUser().userName
        Robolectric.buildService(FCMService::class.java).create().get().onNewToken("push-token-1")
        // Polled because the token reaches the backend asynchronously. idleUntil fails if it never
        // arrives.
        idleUntil { backend.users[guid]!!.pushToken == "push-token-1" }
    }
}
