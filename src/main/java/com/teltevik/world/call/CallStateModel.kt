/*
 * Snapshot of one call's state from a broadcast; only the two codes can be changed afterwards.
 */
package com.teltevik.world.call

data class CallStateModel(
    val accountID: String?,
    val callID: Int,
    var callStateCode: Int,
    var callStatusCode: Int,
    val connectTimestamp: Long,
    val isLocalHold: Boolean,
    val isLocalMute: Boolean,
    val isLocalVideoMute: Boolean,
)
