/*
 * Receives Firebase Cloud Messaging traffic and keeps the locally stored credit balance in step
 * with it. Data messages pass from onMessageReceived to handleNow, which picks a branch by the
 * "event" key. That branch posts a matching EventBus event and saves "credits_left" as the new
 * balance through PreferenceUtility. Token refreshes go from onNewToken to
 * sendRegistrationToServer, which uploads the token through FcmRepository inside a coroutine on
 * the Default dispatcher.
 */
package com.teltevik.world.service

import android.util.Log
import com.teltevik.world.PreferenceUtility
import com.teltevik.world.dataprovider.network.ApiFactory
import com.teltevik.world.dataprovider.network.fcm.FcmRepository
import com.teltevik.world.event.CallEvent
import com.teltevik.world.event.InappEvent
import com.teltevik.world.event.RewardEvent
import com.teltevik.world.utils.UserUtils
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import kotlin.coroutines.CoroutineContext

class FCMService : FirebaseMessagingService() {

    private val coroutineContext: CoroutineContext
        get() = Dispatchers.Default

    /**
     * The scope is built once per service instance, and each upload launched in it runs on
     * Dispatchers.Default, off the thread that delivers onNewToken.
     */
    private val scope = CoroutineScope(coroutineContext)
    private val repository = FcmRepository(ApiFactory.fcmApi)

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: ${remoteMessage.from}")

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)
            // Messages with only a notification payload and no data stop at the check above, so
            // handleNow never sees an empty map.
            handleNow(remoteMessage)
        }
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")
        sendRegistrationToServer(token)
    }

    private fun handleNow(remoteMessage: RemoteMessage) {
        Log.d(TAG, "Short lived task is done.")

        val eventType = remoteMessage.data["event"]

        // An absent or unrecognised "event" value matches no branch, so nothing is posted or
        // stored. In each branch both keys must be present, and toInt() throws
        // NumberFormatException on a value that isn't a decimal integer, before either the post or
        // the save happens.
        when (eventType) {
            "call" -> {
                // This is read before setCreditStatus below, so CallEvent carries the balance from
                // before the call. For example, a stored 100 with credits_used 10 and credits_left
                // 90 posts CallEvent(100, 10, 90) and then stores 90.
                val balance = PreferenceUtility.getCreditStatus(this)
                val credit = remoteMessage.data["credits_used"]
                val balanceLeft = remoteMessage.data["credits_left"]

                if (credit != null && balanceLeft != null) {
                    EventBus.getDefault().post(CallEvent(balance, credit.toInt(), balanceLeft.toInt()))
                    PreferenceUtility.setCreditStatus(this@FCMService, balanceLeft.toInt())
                }
            }
            "reward" -> {
                val credit = remoteMessage.data["credits_reward"]
                val balanceLeft = remoteMessage.data["credits_left"]

                if (credit != null && balanceLeft != null) {
                    // This event is posted sticky, unlike CallEvent, so a subscriber that
                    // registers later still receives the most recent one.
                    EventBus.getDefault().postSticky(RewardEvent(credit.toInt(), balanceLeft.toInt()))
                    PreferenceUtility.setCreditStatus(this@FCMService, balanceLeft.toInt())
                }
            }
            "inapp" -> {
                val inApp = remoteMessage.data["credits_inapp"]
                val balanceLeft = remoteMessage.data["credits_left"]

                if (inApp != null && balanceLeft != null) {
                    EventBus.getDefault().postSticky(InappEvent(inApp.toInt(), balanceLeft.toInt()))
                    PreferenceUtility.setCreditStatus(this@FCMService, balanceLeft.toInt())
                }
            }
        }
    }

    /**
     * Sends the FCM token to the app server.
     *
     * @param token The new token.
     */
    private fun sendRegistrationToServer(token: String) {
        Log.d(TAG, "sendRegistrationTokenToServer($token)")

        // The header is read on the service's thread before the coroutine starts, and the
        // coroutine uses only that captured value.
        val header = UserUtils.getUserAuthHeader(this)

        scope.launch {
            val result = repository.sendToken(authHeader = header, token = token)
            Log.d(TAG, "web send feedback:${result?.response}")
        }
    }

    companion object {

        private const val TAG = "FCMService"
    }
}
