// Stand-in for the outside com.sdk.comm SDK's second set of helpers, which no registry serves: where a helper
// does what one in com.sdk.comm.util does, it hands on to it. PageHooks is the SDK's analytics service: a plain
// stand-in that only logs the event.
package com.sdk.comm.utils

import android.app.Activity
import android.content.Context
import android.view.View

import com.sdk.comm.LogUtil
import com.sdk.comm.util.CommUtil
import com.sdk.comm.util.ThreadUtil

object CommonUtils {
    private val units = arrayOf("B", "KB", "MB", "GB", "TB")

    @JvmStatic
    fun setupStatusBar(activity: Activity) = CommUtil.setTranslucentStatusBar(activity)

    @JvmStatic
    fun fitStatusBar(view: View) = CommUtil.fitStatusBarHeight(view)

    @JvmStatic
    fun dp2px(context: Context, dp: Float) = CommUtil.dp2px(context, dp)

    /** A size as "number unit", with one space between them: 1536 gives "1.5 KB". */
    @JvmStatic
    fun formatSize(size: Long): String {
        var value = size.toDouble()
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return if (unit == 0) "$size B" else String.format("%.1f %s", value, units[unit])
    }

    @JvmStatic
    fun interruptThread(thread: Thread?) {
        thread?.interrupt()
    }
}

object TaskRunner {
    @JvmStatic
    fun runInBackground(block: () -> Unit) = ThreadUtil.runInBackground(block)

    @JvmStatic
    fun runOnMain(block: () -> Unit) = ThreadUtil.execute(block)

    @JvmStatic
    fun postOnMainDelayed(block: () -> Unit, delayMillis: Long) = ThreadUtil.postDelayed(block, delayMillis)
}

object PageHooks {
    @JvmStatic
    fun onPageCreate() = LogUtil.debug("PageHooks", "page view")
}
