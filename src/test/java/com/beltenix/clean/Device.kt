/*
 * Test fixture built on Robolectric's shadows. The setup helpers put fake memory figures,
 * installed packages with running processes, mounted storage stats and sparse files into the
 * simulated device. The run helpers start screens and step the main looper until a condition on
 * the views holds; runUntil is the one waiting primitive, and row and assertAppBarExpands build on
 * it. The assertion helpers compare drawables by their constant state and collect the text that is
 * on show.
 */
package com.beltenix.clean

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView

import com.beltenix.yhhousekeeper.R
import com.google.android.material.appbar.AppBarLayout

import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs

import java.io.File
import java.io.RandomAccessFile
import java.time.Duration

/** Gives the Robolectric device what a phone has, and starts and runs screens on it: for the start example and the tests. */
object Device {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Looked up on each use, so it belongs to the current test's application, which Robolectric
     * replaces for every test.
     */
    private val am get() = app.getSystemService(ActivityManager::class.java)

    fun memory(total: Long, available: Long) {
        val info = ActivityManager.MemoryInfo()
        info.totalMem = total
        info.availMem = available
        // The shadow reports these two values from getMemoryInfo. The boost tests read the amount
        // used as total minus available, so 100 and 61 give 39.
        shadowOf(am).setMemoryInfo(info)
    }

    /** An installed app with a label and an icon, and a process when it runs. */
    fun installApp(pkgName: String, running: Boolean = true) {
        val info = PackageInfo()
        info.packageName = pkgName
        info.applicationInfo = ApplicationInfo()
        info.applicationInfo!!.packageName = pkgName
        // The label is the last dotted part, so com.example.notes shows as notes.
        info.applicationInfo!!.nonLocalizedLabel = pkgName.substringAfterLast('.')
        shadowOf(app.packageManager).installPackage(info)
        // A colour drawn from the package hash gives each app its own non-null icon.
        shadowOf(app.packageManager).setApplicationIcon(pkgName, ColorDrawable(Color.rgb(pkgName.hashCode() and 0xff, 120, 200)))
        if (running) {
            // Appends to the shadow's process list rather than replacing it, so several running
            // apps stack up. The pid is derived from the package hash.
            shadowOf(am).setProcesses(am.runningAppProcesses.orEmpty() +
                ActivityManager.RunningAppProcessInfo(pkgName, 1000 + pkgName.hashCode() % 1000, arrayOf(pkgName)))
        }
    }

    /** Mounts external storage with the given total and available bytes. */
    fun storage(total: Long, available: Long) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // StatFs is registered in 4096-byte blocks, so sizes round down to whole blocks: 100 shl
        // 12 gives 100 blocks. The free and available block counts are set to the same value.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), (total / 4096).toInt(),
            (available / 4096).toInt(), (available / 4096).toInt())
    }

    /** A file of the given size at a path on external storage. */
    fun file(path: String, size: Long): File {
        val file = File(Environment.getExternalStorageDirectory(), path)
        file.parentFile!!.mkdirs()
        // setLength makes a file of exactly this length without writing any contents.
        RandomAccessFile(file, "rw").use { it.setLength(size) }
        return file
    }

    /** Starts a screen as the launcher does, with fun_type when given. */
    fun <T : Activity> start(activity: Class<T>, funType: Int? = null): T {
        // setClass fixes the target component, so the launcher action and category only mirror
        // what a real launch carries.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, activity)
        funType?.let { intent.putExtra("fun_type", it) }
        // setup() drives the screen through create, start, resume and visible, so the returned
        // screen is on show.
        return Robolectric.buildActivity(activity, intent).setup().get()
    }

    /** Runs the main looper, with its clock, until the condition holds. */
    fun runUntil(condition: () -> Boolean) {
        // Runs up to 500 rounds, each a 10 ms real sleep plus 100 ms of looper time. The sleeps
        // let worker threads get on, and idleFor runs posted work and fires delayed messages as
        // simulated time moves on.
        repeat(500) {
            if (condition()) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        fail("timed out")
    }

    /** The view of a row of a list, once it is laid out. */
    fun row(list: RecyclerView, position: Int): View {
        // A holder exists only once its row is bound, which a background scan may delay.
        runUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Whether the drawable was loaded from the resource. */
    fun shows(@DrawableRes resId: Int, drawable: Drawable?) = drawable?.constantState == app.getDrawable(resId)!!.constantState

    /** That a screen shows the background and the icon of a level: 0 low, 1 middle, 2 high. */
    fun assertLevel(activity: Activity, level: Int, icons: List<Int>) {
        // Backgrounds and icons are both indexed by level, so icons must list low, middle and high
        // in that order.
        val backgrounds = listOf(R.drawable.bg_function_one, R.drawable.bg_function_two, R.drawable.bg_function_three)
        assertTrue(shows(backgrounds[level], activity.findViewById<View>(R.id.bg).background))
        assertTrue(shows(icons[level], activity.findViewById<ImageView>(R.id.iv_icon_clean).drawable))
    }

    /** That the collapsed app bar of a screen expands again when a change leaves the list short. */
    fun assertAppBarExpands(activity: Activity, change: () -> Unit) {
        val bar = activity.findViewById<AppBarLayout>(R.id.appBarLayout)
        // Collapsed without animation; the wait then sees its top go negative before the change is
        // made.
        bar.setExpanded(false, false)
        runUntil { bar.top < 0 }
        change()
        // A top of 0 means the bar is fully expanded again.
        runUntil { bar.top == 0 }
    }

    /** The texts that the visible views show. */
    fun texts(view: View): List<String> = when {
        // Hidden views and their whole subtree are skipped; GONE and INVISIBLE both count as
        // hidden.
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
