// Stand-in for the outside com.sdk.comm SDK's logging, which no registry serves: it writes to android.util.Log.
package com.sdk.comm

import android.util.Log

object LogUtil {
    @JvmStatic
    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}

object Logger {
    @JvmStatic
    fun log(tag: String, msg: String) = LogUtil.debug(tag, msg)
}
