/*
 * Sends user feedback in the background. The auth header is read from the context on the calling
 * thread, then a coroutine on the default dispatcher passes it, with the rating and text, to the
 * feedback repository and logs the reply.
 */
package com.teltevik.world.home

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import com.teltevik.world.dataprovider.network.ApiFactory
import com.teltevik.world.dataprovider.network.feedback.FeedbackRepository
import com.teltevik.world.utils.UserUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class HomeViewModel : ViewModel() {
    private val scope = CoroutineScope(coroutineContext)

    /**
     * This getter has no backing field, so the scope above can read it during construction even
     * though it is declared later.
     */
    private val coroutineContext: CoroutineContext
        get() = Dispatchers.Default

    private val repository: FeedbackRepository = FeedbackRepository(ApiFactory.feedbackApi)
    fun sendFeedback(context: Context, rating: Int, description: String) {
        val authHeader = UserUtils.getUserAuthHeader(context)
        scope.launch {
            val response = repository.sendFeedback(authHeader, rating, description)
            Log.d("RegistrationActivity", "web send feedback:$response.response")
        }
    }

    companion object{
        const val TAG = "HomeViewModel"
    }
}
