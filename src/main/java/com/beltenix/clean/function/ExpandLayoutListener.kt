/*
 * Expands the boost screen's app bar after a list change when the list and bar together are
 * shorter than the coordinator layout. BoostActivity adds a new instance on each adapter
 * onChanged, and each instance removes itself on its first layout pass.
 */
package com.beltenix.clean.function

import android.view.ViewTreeObserver

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.sdk.comm.LogUtil
import com.sdk.comm.util.CommUtil
import com.beltenix.clean.R

class ExpandLayoutListener(private val activity: BoostActivity) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        activity.findViewById<RecyclerView>(R.id.recyclerView).viewTreeObserver.removeOnGlobalLayoutListener(this)
        LogUtil.debug(
            activity.getLogTag(),
            "Expanded addOnGlobalLayoutListener"
        )
       // Example: a 400 px list, a 300 px bar and 10 dp as 30 px add up to 730, which is below a
       // 1000 px coordinator, so the bar expands.
       if (activity.findViewById<RecyclerView>(R.id.recyclerView).height+activity.findViewById<AppBarLayout>(R.id.appBarLayout).height+CommUtil.dp2px(activity,10.0f)<activity.findViewById<CoordinatorLayout>(R.id.coordinatorLayout).height){
           activity.findViewById<AppBarLayout>(R.id.appBarLayout).setExpanded(true)
           LogUtil.debug(activity.getLogTag(), "Expanded setExpanded = true")
       }
        LogUtil.debug(
            activity.getLogTag(),
            "Expanded addOnGlobalLayoutListener end"
        )
    }
}
