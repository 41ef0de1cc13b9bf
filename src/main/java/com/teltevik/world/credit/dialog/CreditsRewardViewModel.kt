/*
 * Empty view model that the reward dialog obtains but does not use.
 */
package com.teltevik.world.credit.dialog

import androidx.lifecycle.ViewModel

class CreditsRewardViewModel : ViewModel() {

}
