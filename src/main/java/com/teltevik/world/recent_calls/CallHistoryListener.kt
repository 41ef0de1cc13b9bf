/*
 * Callback contract that lets a call-history list pass the selected call log entry to its host.
 */
package com.teltevik.world.recent_calls

import com.teltevik.world.dataprovider.database.entity.CallLogModel

interface CallHistoryListener {
    fun makeCall(callModel: CallLogModel)
}
