// Stand-in for the SIP service's account data (net.gotev:sipservice): no registry here serves it, and
// a SIP stack is not rebuilt. It keeps what the app sets; its id is "sip:" + the username.
package net.gotev.sipservice

class SipAccountData {

    private var tcpTransport = false
    private var host = ""
    private var port = 0L
    private var realm = ""
    private var username = ""
    private var password = ""

    fun setTcpTransport(tcpTransport: Boolean) {
        this.tcpTransport = tcpTransport
    }

    fun setHost(host: String) {
        this.host = host
    }

    fun setPort(port: Long) {
        this.port = port
    }

    fun setRealm(realm: String) {
        this.realm = realm
    }

    fun setUsername(username: String) {
        this.username = username
    }

    fun setPassword(password: String) {
        this.password = password
    }

    fun getIdUri(): String = "sip:$username"
}
