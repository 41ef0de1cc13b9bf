/*
 * Builds SIP addresses for a user on one fixed domain and exposes the realm, port and registration
 * delay as read-only properties. getAccount and getSIPAccount both return "sip:user@domain";
 * getAccountWoSIP returns the same address without the scheme.
 */
package com.teltevik.world.utils

class SipUtils {

    companion object {
    private const val SIP_REALM = "*"
    private const val SIP_DOMAIN = "sip.voip-host.example"
    private const val SIP_PORT: Long = 6067
    private const val REG_DELAY_MILLS: Long = 5000

    fun getAccount(user: String): String {
        return "sip:${getAccountWoSIP(user)}"
    }

    fun getAccountWoSIP(user: String): String {
        return "$user@$SIP_DOMAIN"
    }

    fun getSIPAccount(user: String): String {
        return "sip:$user@$SIP_DOMAIN"
    }

    val sipDomain: String
        get() = SIP_DOMAIN

    val sipRealm: String
        get() = SIP_REALM
    val sipPort: Long
        get() = SIP_PORT

    val regDelayMillis: Long
        get() = REG_DELAY_MILLS

}

}
