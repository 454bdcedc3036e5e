/*
 * Tests the boost screen against a device with 4000 bytes of memory, 1000 of them free, and three
 * installed apps, two of them running. The flag key_first_auto_boost_ad decides the mode. Until it
 * is written false, the screen lists every installed app and boosts on its own. firstBoostDone
 * writes it false to reach the later mode, where only running apps are listed and the user
 * chooses. scanned waits for the header plus the expected rows and for the last row to be bound,
 * so later row lookups see a filled list.
 */
package com.beltenix.clean.function

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.beltenix.clean.Device
import com.beltenix.clean.cleaning.CoolDownCleanActivity
import com.beltenix.yhhousekeeper.R
import com.sdk.comm.util.CommUtil

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class BoostActivityTest {
    /**
     * The labels Device.installApp derives, in the order the screen lists them.
     */
    private val apps = listOf("notes", "maps", "idle")

    @Before
    fun device() {
        Device.memory(4000, 1000)
        Device.installApp("com.example.notes")
        Device.installApp("com.example.maps")
        Device.installApp("com.example.idle", running = false)
    }

    private fun firstBoostDone() {
        CommUtil.init(Device.app)
        // commit writes at once, so the flag is in place before the next screen reads it.
        CommUtil.getSharedPreferences().edit().putBoolean("key_first_auto_boost_ad", false).commit()
    }

    /** Starts the screen and waits for its rows: the header, then one per app. */
    private fun scanned(count: Int): BoostActivity {
        val activity = Device.start(BoostActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // itemCount includes the header, hence count + 1.
        Device.runUntil { list.adapter!!.itemCount == count + 1 && list.findViewHolderForAdapterPosition(count) != null }
        return activity
    }

    private fun BoostActivity.row(position: Int) = Device.row(findViewById(R.id.recyclerView), position)

    private fun View.choose() = findViewById<ImageView>(R.id.iv_choose)

    private fun pressBack(activity: BoostActivity) {
        // Dispatches both halves of a back key press.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun memoryUsePicksStyleByLevel() {
        // The pairs bracket the levels: 61 free gives style 0, 60 gives style 1 and 30 gives style
        // 2. The number shown is the amount used, 100 minus the free amount.
        for ((available, style) in listOf(61L to 0, 60L to 1, 30L to 2)) {
            Device.memory(100, available)
            val activity = Device.start(BoostActivity::class.java)
            assertEquals((100 - available).toString(), activity.findViewById<TextView>(R.id.tv_suggest_number).text)
            Device.assertLevel(activity, style, listOf(R.mipmap.icon_boost_one, R.mipmap.icon_boost_two, R.mipmap.icon_boost_three))
        }
    }

    @Test
    fun listsEveryAppBeforeTheFirstBoostAndRunningAppsAfter() {
        // First run, with the flag unset: all three apps are listed and chosen, whether or not
        // they run.
        var activity = scanned(3)
        val header = activity.row(0)
        // A finished scan shows the done mark in place of the spinner.
        assertEquals(View.VISIBLE, header.findViewById<View>(R.id.iv_scan_completed).visibility)
        assertEquals(View.GONE, header.findViewById<View>(R.id.progress_wheel).visibility)
        for (position in 1..3) {
            val row = activity.row(position)
            assertEquals(apps[position - 1], row.findViewById<TextView>(R.id.tv_name).text)
            assertTrue(Device.shows(R.mipmap.iv_choose_all, row.choose().drawable))
            // Icons load after binding, so the wait is for each one to appear.
            Device.runUntil { row.findViewById<ImageView>(R.id.icon).drawable != null }
        }

        firstBoostDone()
        activity = scanned(2)
        // After the first boost only notes and maps, which run, remain, under a header titled
        // Running apps.
        assertEquals(listOf("Running apps", "notes", "maps"), (0..2).map { activity.row(it).findViewById<TextView>(R.id.tv_name).text })
    }

    @Test
    fun rowAndHeaderChecksChooseApps() {
        firstBoostDone()
        val activity = scanned(2)
        // Unchoosing one app leaves the header partly chosen. A header tap then chooses all, and a
        // second tap clears all.
        activity.row(1).choose().performClick()
        Device.runUntil { Device.shows(R.mipmap.iv_choose_no, activity.row(1).choose().drawable) }
        assertTrue(Device.shows(R.mipmap.iv_choose_part, activity.row(0).choose().drawable))

        activity.row(0).choose().performClick()
        Device.runUntil { Device.shows(R.mipmap.iv_choose_all, activity.row(1).choose().drawable) }
        assertTrue(Device.shows(R.mipmap.iv_choose_all, activity.row(0).choose().drawable))

        activity.row(0).choose().performClick()
        Device.runUntil { Device.shows(R.mipmap.iv_choose_no, activity.row(0).choose().drawable) }
        assertTrue(Device.shows(R.mipmap.iv_choose_no, activity.row(1).choose().drawable))
        assertTrue(Device.shows(R.mipmap.iv_choose_no, activity.row(2).choose().drawable))
    }

    @Test
    fun boostStopsOnlyTheChosenApps() {
        firstBoostDone()
        var activity = scanned(2)
        // Row 2 is maps; unchoosing it leaves only notes chosen.
        activity.row(2).choose().performClick()
        activity.findViewById<View>(R.id.tv_boost).performClick()
        Device.runUntil { activity.isFinishing }
        val intent = shadowOf(Device.app).nextStartedActivity
        val coolDown = Robolectric.buildActivity(CoolDownCleanActivity::class.java, intent).setup().get()
        // backgroundPackage reads back the package the shadow last saw killed, which must be
        // notes, and the text counts one app.
        assertEquals("com.example.notes", shadowOf(Device.app.getSystemService(android.app.ActivityManager::class.java)).backgroundPackage)
        assertEquals("1 apps stopped", coolDown.findViewById<TextView>(R.id.tv_result).text)

        activity = scanned(2)
        // A header tap with every app chosen clears them all, so boosting gives a toast and the
        // screen stays.
        activity.row(0).choose().performClick()
        activity.findViewById<View>(R.id.tv_boost).performClick()
        // idle runs the posted work for the toast without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.no_choose_app_tips), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(Device.app).nextStartedActivity)
    }

    @Test
    fun firstBoostIsAutomaticAndHoldsBackUntilDone() {
        val activity = scanned(3)
        // During the automatic first boost the button stays disabled and choices are ignored:
        // unchoosing notes still hands on all three apps.
        assertFalse(activity.findViewById<View>(R.id.tv_boost).isEnabled)
        activity.row(1).choose().performClick()
        // While this boost runs, neither the back icon nor the back key finishes the screen.
        activity.findViewById<View>(R.id.iv_back).performClick()
        pressBack(activity)
        assertFalse(activity.isFinishing)
        Device.runUntil { activity.isFinishing }
        val intent = shadowOf(Device.app).nextStartedActivity
        assertEquals(3, intent.getStringArrayListExtra("packages")!!.size)
        // Running the cool-down screen writes the flag false, which puts the next screens in the
        // manual mode.
        Robolectric.buildActivity(CoolDownCleanActivity::class.java, intent).setup()

        val second = scanned(2)
        // By the time the button is enabled, no automatic hand-off has happened.
        Device.runUntil { second.findViewById<View>(R.id.tv_boost).isEnabled }
        assertNull(shadowOf(Device.app).nextStartedActivity)
        // With the first boost done, the back key and the back icon both leave the screen.
        pressBack(second)
        assertTrue(second.isFinishing)
        val third = scanned(2)
        third.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(third.isFinishing)
    }

    @Test
    fun appBarExpandsWhenTheListIsShort() {
        val activity = scanned(3)
        // Rebinding the list while the bar is collapsed must bring the bar back to full height,
        // since three rows don't fill a 1000dp screen.
        Device.assertAppBarExpands(activity) { activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.notifyDataSetChanged() }
    }
}
