/*
 * Turns the chosen rows into file paths and starts the cleanup screen with them. That screen
 * deletes each path on a background thread and reports the bytes freed on the main thread. In
 * start(), a FileInfo gives its file, and an AppInfo gives its cache folder or, when useless, its
 * whole Android/data folder. Each size is measured before deletion and is counted only when
 * deleteRecursively reports success.
 */
package com.beltenix.clean.cleaning

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import com.beltenix.clean.BaseActivity
import com.beltenix.clean.bean.AppInfo
import com.beltenix.clean.bean.BaseInfo
import com.beltenix.clean.bean.FileInfo
import com.beltenix.clean.scan.FileScanner
import com.beltenix.yhhousekeeper.R
import com.sdk.comm.utils.CommonUtils
import com.sdk.comm.utils.TaskRunner

import java.io.File

/**
 * Deletes what the clean screen hands on: each chosen file, the cache folder of each chosen app and
 * the whole folder of each chosen uninstall leftover. Then shows the size freed.
 */
class CleanupActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cleanup)
        // fun_type picks the title: 5 gives garbage cleanup, 4 gives file clean, and anything
        // else, or a missing extra, gives space clean.
        findViewById<TextView>(R.id.tv_title).setText(
            when (intent.getIntExtra("fun_type", 1)) {
                5 -> R.string.garbage_cleanup
                4 -> R.string.file_clean
                else -> R.string.space_clean
            }
        )
        val paths = intent.getStringArrayListExtra(EXTRA_PATHS).orEmpty()
        TaskRunner.runInBackground {
            var freed = 0L
            for (path in paths) {
                val file = File(path)
                // The size is taken first because nothing is left to measure afterwards. A path
                // counts only when its whole tree went, so a partly deleted folder adds nothing.
                val size = FileScanner.sizeOf(file)
                if (file.deleteRecursively()) freed += size
            }
            // Views may only be touched on the main thread, so the result is posted back there.
            TaskRunner.runOnMain {
                findViewById<TextView>(R.id.tv_result).text =
                    getString(R.string.cleanup_result, CommonUtils.formatSize(freed))
            }
        }
    }

    companion object {
        private const val EXTRA_PATHS = "paths"

        fun start(context: Context, items: List<BaseInfo>, funType: Int) {
            val paths = ArrayList<String>()
            for (item in items) {
                // Rows of other kinds, such as group headers, add no path.
                when (item) {
                    is FileInfo -> paths.add(item.filePath!!)
                    is AppInfo -> {
                        val pkgName = item.pkgName!!
                        paths.add((if (item.useless) FileScanner.appDir(pkgName) else FileScanner.appCacheDir(pkgName)).path)
                    }
                }
            }
            context.startActivity(
                Intent(context, CleanupActivity::class.java)
                    .putStringArrayListExtra(EXTRA_PATHS, paths)
                    .putExtra("fun_type", funType)
            )
        }
    }
}
