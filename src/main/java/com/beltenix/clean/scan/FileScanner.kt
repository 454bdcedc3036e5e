/*
 * Finds cleanable data on external storage for the clean screen, and measures the storage.
 * Android/data is handled apart: scanAppCache reads one folder per package there, while scanFiles
 * walks everything else and hands each file to a filter that turns it into an APK, large-file or
 * other-file row, or drops it. Each scan is meant for a worker thread. It checks the interrupt
 * flag before every item, so interrupting the thread ends the scan with the items found so far.
 * Running totals go to the callback as the scan proceeds.
 */
package com.beltenix.clean.scan

import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import android.os.StatFs
import androidx.annotation.DrawableRes

import com.beltenix.clean.bean.AppInfo
import com.beltenix.clean.bean.FileInfo
import com.beltenix.yhhousekeeper.R
import com.sdk.comm.util.CommUtil
import com.sdk.comm.utils.CommonUtils

import java.io.File
import java.net.URLConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Scans external storage. Each scan calls back after every item found with the group's total size so
 * far (max), its chosen size so far (progress) and the item, and stops when its thread is interrupted.
 * Junk starts chosen: app caches, uninstall leftovers and APKs whose app is installed.
 */
object FileScanner {
    /** Files of this size or more, other than APKs, are large files. */
    const val LARGE_FILE_SIZE = 10L * 1024 * 1024

    private val root: File get() = Environment.getExternalStorageDirectory()

    /**
     * StatFs is built afresh on each call, so the figures are current rather than taken when the
     * object is first used.
     */
    fun getTotalSpace(): Long = StatFs(root.path).totalBytes

    fun getAvailableSpace(): Long = StatFs(root.path).availableBytes

    /** The folder of an app's data on external storage. */
    fun appDir(pkgName: String) = File(appData, pkgName)

    /** The cache folder inside it. */
    fun appCacheDir(pkgName: String) = File(appDir(pkgName), "cache")

    private val appData: File get() = File(root, "Android/data")

    /**
     * Reads the flag without clearing it, unlike Thread.interrupted(). Every later check in a
     * scan, and in the next scan on the same thread, still sees it.
     */
    private fun interrupted() = Thread.currentThread().isInterrupted

    /** The bytes of a file, or of all files in a folder. */
    fun sizeOf(file: File) = file.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /**
     * One item for each folder Android/data/<package>: the cache of an installed app, when it holds
     * files, or the whole folder of a package that is no longer installed. Null when there is nothing
     * to scan.
     */
    fun scanAppCache(context: Context, callback: (Long, Long, AppInfo) -> Unit): List<AppInfo>? {
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) return null
        // listFiles gives null both for a missing folder and for one that can't be read.
        val dirs = appData.listFiles() ?: return null
        val found = ArrayList<AppInfo>()
        var max = 0L
        for (dir in dirs) {
            if (interrupted()) break
            val info = AppInfo()
            info.pkgName = dir.name
            // A NameNotFoundException from these lookups is taken to mean the package is not
            // installed. The row then becomes a leftover and its size is the whole folder, not
            // just the cache.
            try {
                info.appName = CommUtil.getAppName(context, dir.name)
                info.icon = CommUtil.getAppIcon(context, dir.name)
                info.size = sizeOf(appCacheDir(dir.name))
            } catch (e: PackageManager.NameNotFoundException) {
                info.useless = true
                info.size = sizeOf(dir)
            }
            // Empty caches and empty leftover folders give no row and leave the totals unchanged.
            if (info.size == 0L) continue
            info.sizeStr = CommonUtils.formatSize(info.size)
            info.selected = true
            found.add(info)
            // Every row here starts chosen, so the chosen total equals the total and both callback
            // arguments are max. For example, caches of 50,000 and 3,000 bytes report (50000,
            // 50000) and then (53000, 53000).
            max += info.size
            callback(max, max, info)
        }
        return found
    }

    /** Every APK; with all false, only those whose app is installed. */
    fun scanApkFiles(all: Boolean, callback: (Long, Long, FileInfo) -> Unit): List<FileInfo> {
        // The context comes from the SDK, which BaseActivity initialises. A direct caller runs
        // CommUtil.init first, as the interrupt test does.
        val context = CommUtil.context
        val pm = context.packageManager
        return scanFiles(callback) { file ->
            if (!isApk(file)) return@scanFiles null
            // This is null when the file can't be parsed as an APK, and such a file then counts as
            // not installed.
            val pkgName = pm.getPackageArchiveInfo(file.path, 0)?.packageName
            // getPackageInfo throws NameNotFoundException for a package that isn't installed, and
            // the catch turns that into false.
            val installed = pkgName != null && try {
                pm.getPackageInfo(pkgName, 0) != null
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
            if (!all && !installed) return@scanFiles null
            val info = FileInfo(2)
            // Only APKs of installed apps start chosen, so only they add to the progress total.
            info.selected = installed
            info.apkStatus = context.getString(if (installed) R.string.apk_installed else R.string.apk_not_installed)
            info
        }
    }

    /**
     * Large and other files split on LARGE_FILE_SIZE, and APKs are excluded from both, so each
     * non-APK file lands in exactly one group. A 12 MiB file is large, a file of exactly 10 MiB is
     * large, and a 20,000-byte file is other.
     */
    fun scanLargeFiles(callback: (Long, Long, FileInfo) -> Unit): List<FileInfo> =
        scanFiles(callback) { if (isApk(it) || it.length() < LARGE_FILE_SIZE) null else FileInfo(4) }

    fun scanOtherFiles(callback: (Long, Long, FileInfo) -> Unit): List<FileInfo> =
        scanFiles(callback) { if (isApk(it) || it.length() >= LARGE_FILE_SIZE) null else FileInfo(3) }

    private fun isApk(file: File) = file.name.endsWith(".apk", true)

    /** Walks external storage but the apps' own data, which the app cache scan covers. */
    private fun scanFiles(callback: (Long, Long, FileInfo) -> Unit, toItem: (File) -> FileInfo?): List<FileInfo> {
        val found = ArrayList<FileInfo>()
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) return found
        val appDataDir = appData
        var max = 0L
        var progress = 0L
        // onEnter returning false skips Android/data and everything under it. walkTopDown also
        // yields folders, which the isFile check drops.
        for (file in root.walkTopDown().onEnter { it != appDataDir }) {
            if (interrupted()) break
            if (!file.isFile) continue
            // The filter returns null to drop a file; otherwise it has already set itemType and
            // the selection, and the common fields are filled in here.
            val info = toItem(file) ?: continue
            info.name = file.name
            info.filePath = file.path
            info.size = file.length()
            info.date = file.lastModified()
            found.add(info)
            max += info.size
            // max sums every row found, and progress sums only chosen rows. For example, a chosen
            // 1,000-byte APK followed by an unchosen 5,000-byte one reports (1000, 1000) and then
            // (6000, 1000).
            if (info.selected) progress += info.size
            callback(max, progress, info)
        }
        return found
    }

    /**
     * Picks an icon from the MIME type guessed from the file name's extension. An unknown
     * extension gives null, which falls through to the generic icon.
     */
    @DrawableRes
    fun getFileIconRes(path: String): Int = when (URLConnection.guessContentTypeFromName(path)?.substringBefore('/')) {
        "image" -> R.mipmap.icon_file_image
        "video" -> R.mipmap.icon_file_video
        "audio" -> R.mipmap.icon_file_audio
        else -> R.mipmap.icon_file_other
    }

    /**
     * Formats in the default locale and time zone. A new SimpleDateFormat is built on each call,
     * since that class is not thread-safe to share.
     */
    fun formatDate(ms: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(ms))
}
