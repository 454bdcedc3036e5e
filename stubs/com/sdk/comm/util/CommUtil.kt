// Stand-in for the outside com.sdk.comm SDK's device, screen and thread helpers, which no registry serves.
// StatUtil is the SDK's analytics service: a plain stand-in that only logs the event.
package com.sdk.comm.util

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.WindowManager

import com.sdk.comm.LogUtil

object CommUtil {
    lateinit var context: Context
        private set

    private val activityManager get() = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    /** The program hands the SDK its application context where it starts. */
    @JvmStatic
    fun init(context: Context) {
        this.context = context.applicationContext
    }

    @JvmStatic
    fun getSharedPreferences(): SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    @JvmStatic
    fun getMemoryInfo(): ActivityManager.MemoryInfo {
        val info = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(info)
        return info
    }

    /** The installed apps that a boost can stop: neither system apps nor this app. */
    @JvmStatic
    fun getFirstBoostPackages(): List<PackageInfo> = context.packageManager.getInstalledPackages(0).filter {
        it.packageName != context.packageName && (it.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_SYSTEM == 0
    }

    /** Of those, the apps that have a running process. */
    @JvmStatic
    fun getBoostPackages(): List<PackageInfo> {
        val running = activityManager.runningAppProcesses.orEmpty()
            .flatMap { it.pkgList.orEmpty().asList() + it.processName }.toSet()
        return getFirstBoostPackages().filter { it.packageName in running }
    }

    @JvmStatic
    fun getAppIcon(context: Context, packageName: String): Drawable = try {
        context.packageManager.getApplicationIcon(packageName)
    } catch (e: PackageManager.NameNotFoundException) {
        context.packageManager.defaultActivityIcon
    }

    @JvmStatic
    fun getAppName(context: Context, packageName: String): String =
        context.packageManager.getApplicationLabel(context.packageManager.getApplicationInfo(packageName, 0)).toString()

    @JvmStatic
    fun setTranslucentStatusBar(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }

    /** Pads the view by the status bar's height, so that it starts below a translucent status bar. */
    @JvmStatic
    fun fitStatusBarHeight(view: View) {
        val res = view.resources
        val id = res.getIdentifier("status_bar_height", "dimen", "android")
        val height = if (id > 0) res.getDimensionPixelSize(id) else 0
        view.setPadding(view.paddingLeft, view.paddingTop + height, view.paddingRight, view.paddingBottom)
    }

    @JvmStatic
    fun dp2px(context: Context, dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()
}

object ThreadUtil {
    private val main = Handler(Looper.getMainLooper())

    @JvmStatic
    fun runInBackground(block: () -> Unit) {
        Thread(block).start()
    }

    /** Runs the block on the main thread, since blocks touch views. */
    @JvmStatic
    fun execute(block: () -> Unit) {
        main.post(block)
    }

    @JvmStatic
    fun postDelayed(block: () -> Unit, delayMillis: Long) {
        main.postDelayed(block, delayMillis)
    }
}

object StatUtil {
    @JvmStatic
    fun onBoostPage() = LogUtil.debug("StatUtil", "page view: boost")
}
