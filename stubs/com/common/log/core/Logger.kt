// Stand-in for the outside com.common.log.core logger, which no registry serves: it hands on to com.sdk.comm.LogUtil.
package com.common.log.core

import com.sdk.comm.LogUtil

object Logger {
    @JvmStatic
    fun debug(tag: String, msg: String) = LogUtil.debug(tag, msg)
}

object LogPrinter {
    @JvmStatic
    fun print(tag: String, msg: String) = LogUtil.debug(tag, msg)
}
