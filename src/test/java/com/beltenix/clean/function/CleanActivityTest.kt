/*
 * Tests the clean screen against a storage tree built in device(). It holds an installed app's
 * cache, the leftover folder of an uninstalled package, a real APK of this app copied from the
 * build output, a small unrelated APK, a 12 MiB video and a 20,000-byte PDF. Their sizes fix the
 * expected totals; the starting choice is the cache, the leftover and the installed APK. scanned
 * starts a screen with an optional fun_type and waits for the clean button to be enabled, which
 * marks the end of the scan. headers finds the group rows by their arrow view.
 */
package com.beltenix.clean.function

import android.app.Activity
import android.content.DialogInterface
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.beltenix.clean.Device
import com.beltenix.clean.cleaning.CleanupActivity
import com.beltenix.clean.scan.FileScanner
import com.beltenix.yhhousekeeper.R
import com.sdk.comm.util.CommUtil
import com.sdk.comm.utils.CommonUtils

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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class CleanActivityTest {
    private val cacheSize = 50_000L
    private val leftoverSize = 3_000L
    /**
     * The build's resource archive, so its size is only known at run time; it parses as an APK of
     * this app.
     */
    private val junkApkSize = File("target/resources.ap_").length()
    private val otherApkSize = 5_000L
    /**
     * 12 MiB, above LARGE_FILE_SIZE.
     */
    private val largeSize = 12L shl 20
    private val otherSize = 20_000L
    private lateinit var largeFile: File

    @Before
    fun device() {
        Device.storage(100L shl 20, 40L shl 20)
        Device.installApp("com.example.notes")
        Device.file("Android/data/com.example.notes/cache/c.tmp", cacheSize)
        // keep.db lies outside the cache folder, so for an installed app it is neither counted nor
        // deleted.
        Device.file("Android/data/com.example.notes/files/keep.db", 7_000)
        Device.file("Android/data/com.example.gone/a.db", leftoverSize)
        // An APK of this installed app is junk; the other one isn't an app that is installed.
        File("target/resources.ap_").copyTo(File(Environment.getExternalStorageDirectory(), "Download/self.apk"))
        Device.file("Download/game.apk", otherApkSize)
        largeFile = Device.file("Movies/trip.mp4", largeSize)
        Device.file("Download/report.pdf", otherSize)
    }

    private fun scanned(funType: Int?): CleanActivity {
        val activity = Device.start(CleanActivity::class.java, funType)
        Device.runUntil { activity.findViewById<View>(R.id.tv_clean).isEnabled }
        return activity
    }

    private fun CleanActivity.row(position: Int) = Device.row(findViewById(R.id.recyclerView), position)

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.choose() = findViewById<ImageView>(R.id.iv_choose)

    /**
     * Binds each row in turn, which needs every row to be laid out on the screen.
     */
    private fun CleanActivity.headers(): List<String> {
        val list = findViewById<RecyclerView>(R.id.recyclerView)
        return (0 until list.adapter!!.itemCount).map { Device.row(list, it) }
            .filter { it.findViewById<View>(R.id.iv_arrow) != null }.map { it.text(R.id.tv_name) }
    }

    private fun assertChosen(activity: CleanActivity, size: Long) {
        // Both labels show the same formatted total.
        assertEquals("Chosen: " + CommonUtils.formatSize(size), activity.text(R.id.tv_selected))
        assertEquals("Clean " + CommonUtils.formatSize(size), activity.text(R.id.tv_clean))
    }

    @Test
    fun storageUsePicksStyleByLevel() {
        for ((available, style) in listOf(61L to 0, 60L to 1, 30L to 2)) {
            // In 4096-byte blocks: 100 blocks in total, with 61 free giving the low style, 60 the
            // middle and 30 the high.
            Device.storage(100L shl 12, available shl 12)
            val activity = Device.start(CleanActivity::class.java)
            Device.assertLevel(activity, style, listOf(R.mipmap.icon_clean_one, R.mipmap.icon_clean_two, R.mipmap.icon_clean_three))
        }
    }

    @Test
    fun scanShowsRunningSizesAndRows() {
        val activity = scanned(null)
        assertEquals("Space clean", activity.text(R.id.tv_title))
        // The starting choice: the cache, the leftover and the APK of the installed app.
        val chosen = cacheSize + leftoverSize + junkApkSize
        assertEquals(CommonUtils.formatSize(chosen), activity.text(R.id.tv_suggest_number) + " " + activity.text(R.id.tv_suggest_unit))
        assertChosen(activity, chosen)
        // Row 0 is the app cache header, row 1 the APK header, rows 2 and 3 its two APKs and row 4
        // the large-file header.
        assertEquals(CommonUtils.formatSize(cacheSize + leftoverSize), activity.row(0).text(R.id.tv_size))
        assertEquals(CommonUtils.formatSize(junkApkSize + otherApkSize), activity.row(1).text(R.id.tv_size))
        assertEquals(CommonUtils.formatSize(largeSize), activity.row(4).text(R.id.tv_size))
        // Only the APK group is open.
        assertEquals(5, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        // The scan order isn't fixed, so the APK rows are sorted by name.
        val apks = (2..3).map { activity.row(it) }.sortedBy { it.text(R.id.tv_name) }
        assertEquals(listOf("game.apk", "Not installed", CommonUtils.formatSize(otherApkSize)),
            listOf(R.id.tv_name, R.id.tv_clean_des, R.id.tv_size).map { apks[0].text(it) })
        assertEquals(listOf("self.apk", "Installed"), listOf(R.id.tv_name, R.id.tv_clean_des).map { apks[1].text(it) })
        assertTrue(Device.shows(R.mipmap.iv_choose_all, apks[1].choose().drawable))
        // game.apk isn't installed, so it starts unchosen.
        assertTrue(Device.shows(R.mipmap.iv_choose_no, apks[0].choose().drawable))
        Device.runUntil { apks.all { it.findViewById<ImageView>(R.id.icon).drawable != null } }
    }

    @Test
    fun eachModeShowsItsGroupsAndDropsEmptyOnes() {
        // fun_type 4 lists APKs, large files and other files; 5 lists app cache and APKs; 1 lists
        // app cache, APKs and large files. A group that finds nothing is dropped, as here once the
        // video is gone.
        assertEquals(listOf("Installation packages", "Large files", "Other files"), scanned(4).headers())
        val garbage = scanned(5)
        assertEquals(listOf("App cache", "Installation packages"), garbage.headers())
        // Row 2, the first under the open APK group, is the installed self.apk.
        assertEquals("self.apk", garbage.row(2).text(R.id.tv_name))
        largeFile.delete()
        assertEquals(listOf("App cache", "Installation packages"), scanned(1).headers())
    }

    @Test
    fun headerTapOpensAndClosesItsGroup() {
        val activity = scanned(1)
        activity.row(0).performClick()
        // Opening the cache group adds its two rows: 3 headers, 2 cache rows and 2 APK rows make
        // 7.
        Device.runUntil { activity.headers().size == 3 && activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 7 }
        val names = (1..2).map { activity.row(it).text(R.id.tv_name) }.sorted()
        // A leftover row is named after its package.
        assertEquals(listOf("Uninstall leftovers of com.example.gone", "notes"), names)
        activity.row(0).performClick()
        // Closing the group brings the count back to 5.
        Device.runUntil { activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 5 }
    }

    @Test
    fun checksChooseItemsAndGroups() {
        val activity = scanned(4)
        // Groups: APKs (open, the installed one chosen), large files, other files.
        assertTrue(Device.shows(R.mipmap.iv_choose_part, activity.row(0).choose().drawable))
        val game = (1..2).map { activity.row(it) }.first { it.text(R.id.tv_name) == "game.apk" }
        game.choose().performClick()
        Device.runUntil { Device.shows(R.mipmap.iv_choose_all, activity.row(0).choose().drawable) }
        assertChosen(activity, junkApkSize + otherApkSize)

        // Rows 3 and 4 are the closed large-file and other-file headers; tapping one chooses all
        // of its items.
        activity.row(3).choose().performClick()
        Device.runUntil { Device.shows(R.mipmap.iv_choose_all, activity.row(3).choose().drawable) }
        activity.row(4).choose().performClick()
        Device.runUntil { Device.shows(R.mipmap.iv_choose_all, activity.row(4).choose().drawable) }
        assertChosen(activity, junkApkSize + otherApkSize + largeSize + otherSize)

        // A second tap on each header clears its group, leaving nothing chosen.
        for (header in listOf(0, 3, 4)) {
            activity.row(header).choose().performClick()
            Device.runUntil { Device.shows(R.mipmap.iv_choose_no, activity.row(header).choose().drawable) }
        }
        assertChosen(activity, 0)
        assertTrue(Device.shows(R.mipmap.iv_choose_no, activity.row(1).choose().drawable))

        val space = scanned(1)
        // In space mode a tap on the chosen cache header clears both cache rows, leaving only
        // self.apk chosen.
        space.row(0).choose().performClick()
        Device.runUntil { Device.shows(R.mipmap.iv_choose_no, space.row(0).choose().drawable) }
        assertChosen(space, junkApkSize)
        // Opening the group and choosing its first row leaves it partly chosen; the size added
        // depends on which row came first.
        space.row(0).performClick()
        space.row(1).choose().performClick()
        Device.runUntil { Device.shows(R.mipmap.iv_choose_part, space.row(0).choose().drawable) }
        assertChosen(space, junkApkSize + if (space.row(1).text(R.id.tv_name) == "notes") cacheSize else leftoverSize)
    }

    @Test
    fun fileRowDialogChoosesTheFile() {
        val activity = scanned(4)
        val game = (1..2).first { activity.row(it).text(R.id.tv_name) == "game.apk" }
        // Tapping a file row opens a dialog titled with the size and showing the path; its
        // positive button chooses the file.
        activity.row(game).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(File(Environment.getExternalStorageDirectory(), "Download/game.apk").path, dialog.findViewById<TextView>(android.R.id.message)!!.text)
        assertEquals(CommonUtils.formatSize(otherApkSize), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Device.runUntil { Device.shows(R.mipmap.iv_choose_all, activity.row(game).choose().drawable) }
        assertChosen(activity, junkApkSize + otherApkSize)
    }

    @Test
    fun cleanDeletesExactlyTheChosenItems() {
        val root = Environment.getExternalStorageDirectory()
        val activity = scanned(1)
        activity.findViewById<View>(R.id.tv_clean).performClick()
        // The clean screen finishes after handing the chosen rows on to CleanupActivity.
        Device.runUntil { activity.isFinishing }
        val cleanup = Robolectric.buildActivity(CleanupActivity::class.java, shadowOf(Device.app).nextStartedActivity).setup().get()
        Device.runUntil { cleanup.text(R.id.tv_result).isNotEmpty() }
        // The bytes freed equal the starting choice, and every other file survives, including
        // keep.db beside the removed cache.
        assertEquals(CommonUtils.formatSize(cacheSize + leftoverSize + junkApkSize) + " freed", cleanup.text(R.id.tv_result))
        assertEquals("Space clean", cleanup.text(R.id.tv_title))
        assertEquals(listOf("Android/data/com.example.notes/files/keep.db", "Download/game.apk", "Download/report.pdf", "Movies/trip.mp4"),
            root.walkTopDown().filter { it.isFile }.map { it.relativeTo(root).path }.sorted().toList())

        // What is left is not chosen at the start.
        val empty = scanned(4)
        // With nothing chosen, clean shows a toast and the screen neither leaves nor starts the
        // cleanup.
        empty.findViewById<View>(R.id.tv_clean).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(empty.getString(R.string.no_choose_file_tips), ShadowToast.getTextOfLatestToast())
        assertFalse(empty.isFinishing)
    }

    @Test
    fun backLeavesAndAnInterruptStopsTheScan() {
        val activity = scanned(4)
        // Outside the boost flow, back leaves at once.
        activity.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(activity.isFinishing)

        CommUtil.init(Device.app)
        var found = -1
        val scan = Thread {
            // The interrupt comes before any scan and the flag stays set, so all four scans stop
            // at their first item and find nothing. scanAppCache still returns a list, not null,
            // because storage is mounted.
            Thread.currentThread().interrupt()
            found = FileScanner.scanApkFiles(true) { _, _, _ -> }.size + FileScanner.scanOtherFiles { _, _, _ -> }.size +
                FileScanner.scanLargeFiles { _, _, _ -> }.size + FileScanner.scanAppCache(Device.app) { _, _, _ -> }!!.size
        }
        scan.start()
        scan.join()
        assertEquals(0, found)
    }

    @Test
    fun appBarExpandsWhenTheListIsShort() {
        val activity = scanned(1)
        // Opening the app cache group changes the list while the bar is collapsed.
        Device.assertAppBarExpands(activity) { activity.row(0).performClick() }
    }
}
