/*
 * One-shot global layout listener that removes itself on its first callback. If the list plus the
 * app bar plus 10 dp is shorter than the coordinator, it expands the app bar.
 */
package com.beltenix.clean.function

import android.view.ViewTreeObserver

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.sdk.comm.Logger
import com.sdk.comm.utils.CommonUtils
import com.beltenix.clean.R.id

class LayoutListener internal constructor(private val activity: CleanActivity) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        //移除listener
        activity.findViewById<RecyclerView>(id.recyclerView).viewTreeObserver.removeOnGlobalLayoutListener(this)
        Logger.log(activity.getLogTag(), "Expanded addOnGlobalLayoutListener")
        // Example: list 900 px + bar 600 px + 10 dp (30 px at density 3) = 1530 px, which is below
        // a coordinator of 1800 px, so the bar is expanded.
        if (
            activity.findViewById<RecyclerView>(
                id.recyclerView
            ).height + activity.findViewById<AppBarLayout>(
                id.appBarLayout
            ).height + CommonUtils.dp2px(activity, 10f)
            < activity.findViewById<CoordinatorLayout>(id.coordinatorLayout).height) {
            // 内容未填满时展开
            activity.findViewById<AppBarLayout>(id.appBarLayout).setExpanded(true)
            Logger.log(activity.getLogTag(), "Expanded setExpanded = true")
        }
        Logger.log(activity.getLogTag(), "Expanded addOnGlobalLayoutListener end")
    }

}
