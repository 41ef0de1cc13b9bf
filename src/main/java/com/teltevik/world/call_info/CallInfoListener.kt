/*
 * A callback that receives the CallInfoModel of the entry to be called.
 */
package com.teltevik.world.call_info

interface CallInfoListener {

    fun callUser(callInfoModel: CallInfoModel)

}
