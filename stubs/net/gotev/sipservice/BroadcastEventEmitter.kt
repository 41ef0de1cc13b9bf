// Stand-in for the SIP service's broadcast names (net.gotev:sipservice): no registry here serves it,
// and a SIP stack is not rebuilt. The actions the app's receivers listen for.
package net.gotev.sipservice

object BroadcastEventEmitter {

    enum class BroadcastAction {
        REGISTRATION,
        CALL_STATE
    }

    @JvmStatic
    fun getAction(action: BroadcastAction): String =
        BroadcastEventEmitter::class.java.name + "." + action.name
}
