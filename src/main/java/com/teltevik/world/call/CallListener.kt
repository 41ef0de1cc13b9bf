/*
 * Receives each call-state update that CallBEReceiver builds from a broadcast.
 */
package com.teltevik.world.call

interface CallListener {
    fun onCallState(callState:CallStateModel)
}
