/*
 * Row item: a type tag, with callModel read by call rows and dateGroup by header rows.
 */
package com.teltevik.world.recent_calls.model

import com.teltevik.world.dataprovider.database.entity.CallLogModel

data class CallAdapterModel(
    val callAdapterType: Int,
    val callModel: CallLogModel?,
    val dateGroup: String?
)
