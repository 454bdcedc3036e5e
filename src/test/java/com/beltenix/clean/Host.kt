/*
 * Each system property maps to one Device setup call made before the first screen is built. The
 * launch loop builds the named class from the function package, BoostActivity by default. A screen
 * counts as settled once its visible texts repeat for 20 looper rounds or it starts another
 * activity, and the loop ends when a settled screen has started none. NATIVE graphics mode lets
 * view.draw produce real pixels for the screenshot.
 */
package com.beltenix.clean

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

import java.io.File

/**
 * The start: Robolectric is the app's host here. Left out of the default test run (no Test in its name).
 * Run: mvn -B -q test -Dtest=Host -Dscreen=CleanActivity [-Dfun_type=4] [-Dapps=com.a,com.b] [-Dfiles=folder]
 * It gives the device memory, the named apps and the folder's files, starts the screen with the launcher's
 * Intent, runs it until it settles, following each screen that it hands on to, and prints what each shows,
 * with a screenshot in target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Host {
    @Test
    fun start() {
        Device.memory(4L shl 30, 3L shl 29)
        // apps is a comma-separated list. Blank entries are dropped, so an empty property installs
        // nothing.
        System.getProperty("apps").orEmpty().split(',').filter { it.isNotBlank() }.forEach { Device.installApp(it) }
        // Copies the folder over the storage root before Device.storage sets its stats,
        // overwriting files already there.
        System.getProperty("files")?.let { File(it).copyRecursively(Environment.getExternalStorageDirectory(), true) }
        Device.storage(64L shl 30, 24L shl 30)
        var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(Device.app, "com.beltenix.clean.function." + System.getProperty("screen", "BoostActivity"))
        System.getProperty("fun_type")?.let { intent!!.putExtra("fun_type", it.toInt()) }
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
                .setup().get()
            val view = activity.window.decorView
            var shown = emptyList<String>()
            var still = 0
            Device.runUntil {
                val now = Device.texts(view)
                // still counts rounds in a row with unchanged text, and any change resets it to 0.
                // Reaching 20 means about two seconds of simulated time without change.
                still = if (now == shown) still + 1 else 0
                shown = now
                // peek leaves the started Intent in place, so nextStartedActivity below can still
                // take it.
                still >= 20 || shadowOf(Device.app).peekNextStartedActivity() != null
            }
            val name = activity.javaClass.simpleName
            println("== $name\n" + shown.joinToString("\n"))
            ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // This is null when the screen started nothing, which ends the loop.
            intent = shadowOf(Device.app).nextStartedActivity
        }
    }
}
