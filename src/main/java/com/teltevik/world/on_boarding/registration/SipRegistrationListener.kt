/*
 * Callback that receives a SIP account id and its registration status code.
 */
package com.teltevik.world.on_boarding.registration

interface SipRegistrationListener {
    fun onRegistration(accountID: String, registrationStateCode: Int)

}
