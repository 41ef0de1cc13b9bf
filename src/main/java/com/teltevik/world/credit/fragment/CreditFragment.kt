/*
 * Shows the user's credit balance, a rewarded-video button and a list of in-app products whose
 * billing setup comes from InAppPurchasesFragment. The button starts disabled and is enabled once
 * an Appodeal rewarded video is loaded, but only when remote config names APPODEAL as the rewarded
 * provider; a click shows that video. Reward and purchase results arrive as sticky EventBus events
 * while the fragment is started, each showing a CreditsRewardDialog and overwriting the displayed
 * balance.
 */
package com.teltevik.world.credit.fragment

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.appodeal.ads.Appodeal
import com.appodeal.ads.RewardedVideoCallbacks
import com.teltevik.world.PreferenceUtility
import com.teltevik.world.R
import com.teltevik.world.credit.dialog.CreditsRewardDialog
import com.teltevik.world.event.InappEvent
import com.teltevik.world.event.RewardEvent
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CreditFragment : InAppPurchasesFragment() {

  lateinit var userCredit: TextView

  private var isAdLoaded: Boolean = false

  private lateinit var rollAdMob: Button

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    Firebase.remoteConfig.fetchAndActivate()
    // fetchAndActivate is not awaited, so this reads whichever config values are active right now;
    // any value other than APPODEAL leaves the ad button disabled.
    when (Firebase.remoteConfig.getString("ad_provider_rewarded")) {
      "APPODEAL" -> {
        this.createAndLoadRewardedAppodeal()
      }
    }
    createBillingClient()
  }

  private fun createAndLoadRewardedAppodeal() {
    // A video may already be cached before the callbacks are set, so it is checked directly;
    // rollAdMob must already be assigned by initialiseUIComponents or the lateinit access throws.
    if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
      this.enableWatchAdsButton()
      this.isAdLoaded = true
    }
    Appodeal.setRewardedVideoCallbacks(object : RewardedVideoCallbacks {
      override fun onRewardedVideoLoaded(isPrecache: Boolean) {
        enableWatchAdsButton()
        isAdLoaded = true
      }

      override fun onRewardedVideoFailedToLoad() {
      }

      override fun onRewardedVideoShown() {
      }

      override fun onRewardedVideoShowFailed() {
      }

      override fun onRewardedVideoFinished(amount: Double, name: String) {
      }

      override fun onRewardedVideoClosed(finished: Boolean) {
      }

      override fun onRewardedVideoExpired() {
      }

      override fun onRewardedVideoClicked() {
      }
    })
  }

  private fun enableWatchAdsButton() {
    rollAdMob.isEnabled = true
    // Without an attached context only the enabled state changes and the text color stays as it
    // was.
    context?.let {
      rollAdMob.setTextColor(ContextCompat.getColor(it, R.color.creditsTextColor))
    }
  }

  override fun initialiseUIComponents(view: View) {
    rollAdMob = view.findViewById(R.id.rollAdMob)
    rollAdMob.isEnabled = false

    val addCredit = Firebase.remoteConfig.getString("adMobReward")
    val connectedString = SpannableString(getString(R.string.roll)+ "\n" + addCredit)

    // The span starts at the newline and ends after the reward text, so only the second line is
    // shrunk; with a roll label "Roll" and reward "5", the text "Roll\n5" gets the span over
    // indices 4 to 6.
    connectedString.setSpan(
      RelativeSizeSpan(0.8f),
      getString(R.string.roll).length,
      getString(R.string.roll).length + addCredit.length + 1,
      Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    rollAdMob.text = connectedString

    productsRecyclerView = view.findViewById(R.id.productsRecyclerView)
    productsRecyclerView.setHasFixedSize(true)
    productsRecyclerView.layoutManager = LinearLayoutManager(context)
    userCredit = view.findViewById(R.id.userCreditTextView)
    // The stored balance stays shown until a RewardEvent or InappEvent replaces it.
    userCredit.text = PreferenceUtility.getCreditStatus(requireContext()).toString()
  }

  override fun setupListeners(view: View) {
    rollAdMob.setOnClickListener {
      when (Firebase.remoteConfig.getString("ad_provider_rewarded")) {
        "APPODEAL" -> {
          showAppodeal()
        }
      }
    }
  }

  private fun showAppodeal() {
    Appodeal.show(requireActivity(), Appodeal.REWARDED_VIDEO)
  }

  @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
  fun onMessageEvent(rewardEvent: RewardEvent) {
    // Removing the sticky event stops it from being delivered again on the next register in
    // onStart, which would repeat the dialog.
    EventBus.getDefault().removeStickyEvent(rewardEvent)
    showCongratulationDialog(
      rewardEvent.creditsReward.toString(),
      rewardEvent.creditsLeft.toString(),
      CreditsRewardDialog.ADS_REWARD_MODE
    )
    userCredit.text = rewardEvent.creditsLeft.toString()
  }

  @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
  fun onMessageEvent(inappEvent: InappEvent) {
    EventBus.getDefault().removeStickyEvent(inappEvent)
    showCongratulationDialog(
      inappEvent.creditsInapp.toString(),
      inappEvent.creditsLeft.toString(),
      CreditsRewardDialog.IN_APP_PURCHASE_MODE
    )
    userCredit.text = inappEvent.creditsLeft.toString()
  }

  override fun onStart() {
    super.onStart()
    // Registering here also delivers any sticky RewardEvent or InappEvent posted while the
    // fragment was stopped.
    EventBus.getDefault().register(this)
  }

  override fun onStop() {
    EventBus.getDefault().unregister(this)
    super.onStop()
  }

  /**
   * The ad callbacks set in onViewCreated would otherwise keep this fragment and its views.
   */
  override fun onDestroyView() {
    Appodeal.setRewardedVideoCallbacks(null)
    super.onDestroyView()
  }

  override fun getFragmentLayout(): Int {
    return R.layout.fragment_credit_screen
  }

  companion object {
    const val TAG: String = "CreditFragment"

    fun newInstance(): CreditFragment {
      return CreditFragment()
    }
  }
}
