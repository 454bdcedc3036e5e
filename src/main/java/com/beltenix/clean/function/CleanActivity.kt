/*
 * Scans storage for app caches, APK files, large files and other files, shows them as collapsible
 * groups in a list, lets the user pick items, and hands the picked items to CleanupActivity. The
 * fun_type launch extra decides which groups are scanned and shown. startScan runs the scanners
 * one after another on a background thread and posts each progress update and result to the main
 * thread. Per-group selection counts and byte totals live in activity fields that the view
 * holders, the select-all handler and the labels all read and change. The adapter shows a flat
 * displayList of header rows, each followed by its children, through getItemAt and getGroupIndex,
 * and a busy flag blocks selecting, expanding and cleaning until the scan's final delayed step
 * clears it.
 */
package com.beltenix.clean.function

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.common.log.core.LogPrinter
import com.google.android.material.appbar.AppBarLayout
import com.sdk.comm.Logger
import com.sdk.comm.utils.CommonUtils
import com.sdk.comm.utils.PageHooks
import com.sdk.comm.utils.TaskRunner
import com.beltenix.clean.BaseActivity
import com.beltenix.clean.R.id
import com.beltenix.clean.bean.AppInfo
import com.beltenix.clean.bean.BaseInfo
import com.beltenix.clean.bean.FileInfo
import com.beltenix.clean.bean.SecondData
import com.beltenix.clean.cleaning.CleanupActivity
import com.beltenix.clean.scan.FileScanner
import com.beltenix.yhhousekeeper.R

class CleanActivity : BaseActivity() {

    /**
     * Each count/size pair holds the number and total bytes of the selected items in one group.
     * BaseViewHolder.bind compares a count with its header's itemSize to pick the all, part or
     * none icon, and the four sizes are summed for the labels, so every selection change must
     * update both fields of its pair.
     */
    private var cacheSize = 0L // 应用缓存大小
    private var cacheCount = 0 // 应用缓存数量

    private var apkSize = 0L // APK文件大小
    private var apkCount = 0 //  APK文件数量

    private var bigFileSize = 0L // 大文件大小
    private var bigFileCount = 0 // 大文件数量

    private var otherFileSize = 0L // 小文件大小
    private var otherFileCount = 0 // 小文件数量

    /**
     * Read from the fun_type extra, default 1. With 5 the app cache and APK groups are used; with
     * 4 the APK, big file and other file groups; with any other value the app cache, APK and big
     * file groups.
     */
    private var funType = 0 // 清理类型
    /**
     * Once the user has opened or closed any group, the post-scan step stops forcing the APK group
     * open.
     */
    private var userToggled = false  // 用户是否手动展开/收起过分组
    /**
     * Holds the background scanning thread while the scan task runs, so onDestroy can interrupt
     * it; it is set back to null at the end of that task.
     */
    private var scanThread: Thread? = null // 扫描线程

    private val appInfos = ArrayList<AppInfo>() // 应用程序集合
    private val apkFiles = ArrayList<FileInfo>() // 安装包文件集合
    private val largeFiles = ArrayList<FileInfo>()  // 大文件集合
    private val smallFiles = ArrayList<FileInfo>() // 小文件集合

    /**
     * Header rows for the four groups, reused across scans through reset(). secondItemType marks
     * the group: 1 app cache, 2 APK, 3 other files, 4 big files.
     */
    private val appCacheData = SecondData()
    private val apkData = SecondData()
    private val bigFileData = SecondData()
    private val otherFileData = SecondData()

    //adapter 显示的主要数据
    private val secondDataList = ArrayList<SecondData>()  // 第二级列表
    /**
     * Headers in display order. getItemCount and getGroupIndex walk this list, so it must hold the
     * same headers, in the same order, as displayList.
     */
    private val allFiles = ArrayList<BaseInfo>() // 扫描到的全部数据
    /**
     * Flat list in which each header is followed directly by its children. getItemAt skips the
     * children of closed headers, so each header's itemSize must equal the number of children that
     * follow it.
     */
    private val displayList = ArrayList<BaseInfo>() // adapter 用于显示的数据

    /**
     * True from creation until the post-scan step finishes, and again once cleaning starts. While
     * it is true, the clean button is disabled and the header, select and check click handlers
     * return early.
     */
    private var busy = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CommonUtils.setupStatusBar(this)
        setContentView(R.layout.activity_clean)
        CommonUtils.fitStatusBar(findViewById<LinearLayout>(id.tool_bar))
        PageHooks.onPageCreate()

        findViewById<ImageView>(id.iv_back).setOnClickListener {
            onBackClick(it)
        }

        (findViewById<TextView>(id.tv_suggest)
            .layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = findViewById<TextView>(id.tv_suggest_number)
            .paint.fontMetrics.descent.toInt() - findViewById<TextView>(id.tv_suggest)
            .paint.fontMetrics.descent.toInt()

        findViewById<TextView>(id.tv_clean).setOnClickListener {
            onCleanClick(it)
        }

        // The same extra and default are read again in startClean when CleanupActivity is started.
        // The title picks garbage cleanup for 5, file clean for 4 and space clean otherwise.
        funType = intent.getIntExtra("fun_type", 1)
        findViewById<TextView>(id.tv_title).setText(
            when (funType) {
                5 -> {
                    R.string.garbage_cleanup
                }
                4 -> {
                    R.string.file_clean
                }
                else -> {
                    R.string.space_clean
                }
            }
        )

        findViewById<RecyclerView>(id.recyclerView).layoutManager = LinearLayoutManager(
            this, LinearLayoutManager.VERTICAL, false
        )
        findViewById<RecyclerView>(id.recyclerView).adapter = CleanAdapter()

        // Posted so it runs after the first layout pass; adjustBackgroundHeight reads window
        // positions and heights that are zero before layout.
        findViewById<AppBarLayout>(id.appBarLayout).post { adjustBackgroundHeight() }
        // onChanged fires for notifyDataSetChanged, not for notifyItemChanged. So each full
        // refresh adds one LayoutListener, which removes itself after its first layout callback.
        findViewById<RecyclerView>(id.recyclerView).adapter?.registerAdapterDataObserver(
            object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    super.onChanged()
                    Logger.log(getLogTag(), "Expanded registerAdapterDataObserver onChanged")
                    findViewById<RecyclerView>(id.recyclerView)
                        .viewTreeObserver.addOnGlobalLayoutListener(LayoutListener(this@CleanActivity))
                }
            }
        )
        // Shows the labels with all four sizes still zero before any scan result arrives.
        updateSizeLabels()

        val totalSpace = FileScanner.getTotalSpace()
        // Percentage of storage in use picks one of three backgrounds and icons. Example: 64 GB
        // total and 16 GB free gives 75, so the third set is used; 40 up to just under 70 uses the
        // second.
        val scale = (totalSpace - FileScanner.getAvailableSpace()) * 100.0f / totalSpace
        when {
            scale < 40f -> {
                findViewById<View>(id.bg).setBackgroundResource(R.drawable.bg_function_one)
                findViewById<ImageView>(id.iv_icon_clean).setImageResource(R.mipmap.icon_clean_one)
            }
            scale < 70f -> {
                findViewById<View>(id.bg).setBackgroundResource(R.drawable.bg_function_two)
                findViewById<ImageView>(id.iv_icon_clean).setImageResource(R.mipmap.icon_clean_two)
            }
            else -> {
                findViewById<View>(id.bg).setBackgroundResource(R.drawable.bg_function_three)
                findViewById<ImageView>(id.iv_icon_clean).setImageResource(R.mipmap.icon_clean_three)
            }
        }

        startScan()
    }

    override fun onDestroy() {
        super.onDestroy()
        // scanThread is null once the background task has finished, so this only has a running
        // scan to interrupt while scanning is in progress.
        CommonUtils.interruptThread(scanThread)
    }

    /**
     * 开始清理
     */
    private fun startClean() {
        // Ignores clicks while the scan is running or after cleaning has already started.
        if (busy) {
            return
        }

        // When no group has any selected item, shows the no_choose_file_tips text and returns
        // without cleaning.
        if ((apkCount + cacheCount + bigFileCount + otherFileCount) <= 0) {
            com.litesuits.common.a.b(this).h(getString(R.string.no_choose_file_tips))
            return
        }

        // Marks the screen busy before the background work so that repeated taps cannot start a
        // second cleanup.
        setBusy(true)

        // Collects the selected items in group order (app cache, APK, big, other) on a background
        // thread. It then starts CleanupActivity on the main thread and finishes this screen.
        TaskRunner.runInBackground({
            val cleanData = ArrayList<BaseInfo>()
            appInfos.forEach {
                if (it.selected) {
                    cleanData.add(it)
                }
            }
            apkFiles.forEach {
                if (it.selected) {
                    cleanData.add(it)
                }
            }
            largeFiles.forEach {
                if (it.selected) {
                    cleanData.add(it)
                }
            }
            smallFiles.forEach {
                if (it.selected) {
                    cleanData.add(it)
                }
            }

            TaskRunner.runOnMain({
                CleanupActivity.start(
                    this, cleanData, intent.getIntExtra("fun_type", 1)
                )
                finish()
            })
        })
    }

    /**
     *  开始扫描文件
     */
    private fun startScan() {
        // Resets lists, counters and headers, then scans. Header rows are added only for the
        // groups that fun_type enables, in the order app cache, APK, big files, other files.
        setBusy(true)

        appInfos.clear()
        apkFiles.clear()
        largeFiles.clear()
        secondDataList.clear()

        cacheSize = 0
        cacheCount = 0
        apkSize = 0
        apkCount = 0
        bigFileSize = 0
        bigFileCount = 0

        appCacheData.reset()
        appCacheData.scanning = true
        appCacheData.name = getString(R.string.app_cache)
        appCacheData.secondItemType = 1
        if (funType != 4) {
            secondDataList.add(appCacheData)
        }

        apkData.reset()
        apkData.scanning = true
        apkData.name = getString(R.string.apk_pkg)
        apkData.secondItemType = 2
        secondDataList.add(apkData)

        bigFileData.reset()
        bigFileData.scanning = true
        bigFileData.name = getString(R.string.big_file)
        bigFileData.secondItemType = 4
        if (funType != 5) {
            secondDataList.add(bigFileData)
        }

        otherFileData.reset()
        otherFileData.scanning = true
        otherFileData.name = getString(R.string.other_file)
        otherFileData.secondItemType = 3
        if (funType == 4) {
            secondDataList.add(otherFileData)
        }

        // While scanning, displayList holds only headers, so the list shows one row per enabled
        // group with a progress wheel.
        displayList.addAll(secondDataList)

        // The scanners run one after another on this thread, and each returns its full list only
        // when done. All changes to fields and views are posted to the main thread.
        TaskRunner.runInBackground({
            scanThread = Thread.currentThread()

            if (funType != 4) {
                // scanAppCache may return null, which is checked below. Its per-item callback
                // supplies max, a progress value that is ignored here, and the newly found item.
                val appList = FileScanner.scanAppCache(this) { max, _, newItem ->
                    TaskRunner.runOnMain({
                        appCacheData.itemSpaceSizeStr = CommonUtils.formatSize(max)
                        appCacheData.size = max

                        // During scanning, a header's index in secondDataList equals its adapter
                        // position, because displayList holds only headers at that point.
                        findViewById<RecyclerView>(id.recyclerView).adapter
                            ?.notifyItemChanged(secondDataList.indexOf(appCacheData))

                        cacheSize = max
                        // For app cache the selected size follows max, the same value shown in the
                        // header. The other groups take progress instead. A count rises only for
                        // items the scanner reports as already selected.
                        if (newItem.selected) {
                            ++cacheCount
                        }
                        updateSuggestText()
                    })
                }
                TaskRunner.runOnMain({
                    if (appList != null) {
                        appInfos.addAll(appList)
                    }

                    // Clearing scanning makes the header swap its progress wheel for the done icon
                    // while the screen is still busy.
                    appCacheData.scanning = false
                    findViewById<RecyclerView>(id.recyclerView).adapter
                        ?.notifyItemChanged(secondDataList.indexOf(appCacheData))

                })
            }

            // Receives the funType != 5 flag. Unlike the app cache group, the APK selected size
            // follows the callback's progress value, while the header shows max.
            val apkList = FileScanner.scanApkFiles(funType != 5) { max, progress, newItem ->
                TaskRunner.runOnMain({
                    apkData.itemSpaceSizeStr = CommonUtils.formatSize(max)
                    apkData.size = max
                    apkSize = progress
                    updateSuggestText()

                    findViewById<RecyclerView>(id.recyclerView).adapter
                        ?.notifyItemChanged(secondDataList.indexOf(apkData))
                    if (newItem.selected) {
                        ++apkCount
                    }
                })
            }

            TaskRunner.runOnMain({
                // apkList is added without a null check, unlike the app cache result.
                apkFiles.addAll(apkList)
                apkData.scanning = false

                findViewById<RecyclerView>(id.recyclerView).adapter
                    ?.notifyItemChanged(secondDataList.indexOf(apkData))
            })

            // Big files are scanned only when fun_type is not 5, matching the header added to
            // secondDataList above.
            if (funType != 5) {
                val bigFilesList = FileScanner.scanLargeFiles { max, progress, newItem ->
                    TaskRunner.runOnMain({
                        bigFileData.itemSpaceSizeStr = CommonUtils.formatSize(max)
                        bigFileData.size = max

                        findViewById<RecyclerView>(id.recyclerView).adapter
                            ?.notifyItemChanged(secondDataList.indexOf(bigFileData))

                        bigFileSize = progress
                        updateSuggestText()
                        if (newItem.selected) {
                            ++bigFileCount
                        }
                    })
                }

                TaskRunner.runOnMain({
                    if (bigFilesList.isNotEmpty()) {
                        largeFiles.addAll(bigFilesList)
                    }
                    bigFileData.scanning = false

                    findViewById<RecyclerView>(id.recyclerView).adapter
                        ?.notifyItemChanged(secondDataList.indexOf(bigFileData))
                })
            }

            // Other files are scanned only when fun_type is 4, which is the only case in which
            // their header is listed.
            if (funType == 4) {
                val otherFileList = FileScanner.scanOtherFiles { max, progress, newItem ->
                    TaskRunner.runOnMain({
                        otherFileData.itemSpaceSizeStr = CommonUtils.formatSize(max)
                        otherFileData.size = max

                        findViewById<RecyclerView>(id.recyclerView).adapter
                            ?.notifyItemChanged(secondDataList.indexOf(otherFileData))

                        otherFileSize = progress
                        updateSuggestText()
                        if (newItem.selected) {
                            ++otherFileCount
                        }
                    })
                }

                TaskRunner.runOnMain({
                    if (otherFileList.isNotEmpty()) {
                        smallFiles.addAll(otherFileList)
                    }
                    otherFileData.scanning = false

                    findViewById<RecyclerView>(id.recyclerView).adapter
                        ?.notifyItemChanged(secondDataList.indexOf(otherFileData))
                })
            }

            // Runs 500 ms after all scanners return and rebuilds displayList from scratch. Each
            // non-empty group adds its header, with itemSize set to its child count, followed by
            // its children. An empty group's header is removed from secondDataList, so both lists
            // keep the same headers.
            TaskRunner.postOnMainDelayed({
                displayList.clear()
                if (appInfos.isNotEmpty()) {
                    appCacheData.itemSize = appInfos.size
                    displayList.add(appCacheData)
                    displayList.addAll(appInfos)
                } else {
                    secondDataList.remove(appCacheData)
                }
                if (apkFiles.isNotEmpty()) {
                    // Opens the APK group after the scan unless the user has toggled a group; the
                    // other groups keep their isOpen value from reset().
                    if (userToggled.not()) {
                        apkData.isOpen = true
                    }
                    apkData.itemSize = apkFiles.size
                    displayList.add(apkData)
                    displayList.addAll(apkFiles)
                } else {
                    secondDataList.remove(apkData)
                }
                if (largeFiles.isNotEmpty()) {
                    bigFileData.itemSize = largeFiles.size
                    displayList.add(bigFileData)
                    displayList.addAll(largeFiles)
                } else {
                    secondDataList.remove(bigFileData)
                }
                if (smallFiles.isNotEmpty()) {
                    otherFileData.itemSize = smallFiles.size
                    displayList.add(otherFileData)
                    displayList.addAll(smallFiles)
                } else {
                    secondDataList.remove(otherFileData)
                }

                allFiles.addAll(appInfos)
                allFiles.addAll(apkFiles)
                allFiles.addAll(largeFiles)
                allFiles.addAll(smallFiles)

                // A full refresh is needed because positions change; it also fires the data
                // observer that adds a LayoutListener.
                findViewById<RecyclerView>(id.recyclerView).adapter
                    ?.notifyDataSetChanged()
                // Clearing busy enables the clean button and makes headers show their select icon
                // instead of scan state.
                setBusy(false)
            }, 500L)

            // Runs right after the delayed task is queued, not after it has run.
            scanThread = null
        })
    }

    private fun setBusy(busy: Boolean) {
        this.busy = busy
        // The clean button is enabled exactly when the screen is not busy.
        findViewById<TextView>(id.tv_clean).isEnabled = busy.not()
    }

    /**
     * 刷新大小标签（选中大小/清理大小）
     */
    private fun updateSizeLabels() {
        // Both labels show the sum of the four selected sizes, formatted once.
        val sizeStr = CommonUtils.formatSize(apkSize + cacheSize + bigFileSize + otherFileSize)
        findViewById<TextView>(id.tv_selected).text = getString(R.string.chosen_size, sizeStr)
        findViewById<TextView>(id.tv_clean).text = getString(R.string.clean_chosen_size, sizeStr)
    }

    /**
     * 刷新建议清理大小文本（数值与单位分开显示）
     */
    private fun updateSuggestText() {
        // Splits the formatted total at its first space into a number view and a unit view, for
        // example "12.3 MB" into "12.3" and "MB". formatSize output must contain a space, because
        // without one substring(0, -1) throws.
        val str = CommonUtils
            .formatSize(apkSize + cacheSize + bigFileSize + otherFileSize)

        findViewById<TextView>(id.tv_suggest_number)
            .text = str.substring(0, str.indexOf(" "))
        findViewById<TextView>(id.tv_suggest_unit)
            .text = str.substring(str.indexOf(" ") + 1, str.length)

        // Also refreshes the selected-size and clean-button labels from the same sum.
        updateSizeLabels()
    }

    private fun onCleanClick(view: View) {
        startClean()
    }

    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * Grows or shrinks the bg view so its bottom lands 20 dp below the app bar's bottom. Example:
     * bar bottom 600 px, bg bottom 500 px, 20 dp = 60 px gives a height increase of 160, moving bg
     * bottom to 660.
     */
    private fun adjustBackgroundHeight() {
        val location = IntArray(2)
        findViewById<AppBarLayout>(id.appBarLayout).getLocationInWindow(location)
        val barBottom = location[1] + findViewById<AppBarLayout>(id.appBarLayout).height

        findViewById<View>(id.bg).getLocationInWindow(location)
        val bgBottom = location[1] + findViewById<View>(
            id.bg).height

        val layoutParams = findViewById<View>(id.bg).layoutParams
        layoutParams.height += barBottom - bgBottom + CommonUtils.dp2px(this, 20f)
        findViewById<View>(id.bg).layoutParams = layoutParams
    }

    /**
     * RecyclerView 适配器
     */
    inner class CleanAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Counts every header plus the children of open headers. Example: APK open with 3 files
         * and big files closed with 5 gives 2 + 3 = 5.
         */
        override fun getItemCount(): Int {
            var size = secondDataList.size
            secondDataList.forEach {
                if (it.isOpen) {
                    size += it.itemSize
                }
            }
            return size
        }

        /**
         * The item's itemType is used as the view type: 0 header, 1 app entry, and 2, 3 or 4 file
         * entry. onCreateViewHolder and onBindViewHolder rely on that mapping for their casts.
         */
        override fun getItemViewType(position: Int): Int {
            val adapterData = getItemAt(position)
            if (adapterData == null) {
                LogPrinter.print(getLogTag(), "adapterData = null")
            }
            return adapterData!!.itemType
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                0 -> BaseViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_clean_base, parent, false)
                )
                1 -> AppViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_clean, parent, false)
                )
                else -> FileViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_clean, parent, false)
                )
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The position must map to a displayList entry, which holds while every header's
            // itemSize matches its children and the header lists agree.
            val itemInfo = getItemAt(position)!!
            when (itemInfo.itemType) {
                0 -> {
                    (holder as BaseViewHolder).bind(itemInfo as SecondData)
                }
                1 -> {
                    (holder as AppViewHolder).bind(itemInfo as AppInfo)
                }
                // File rows of the APK, other file and big file groups share FileViewHolder; any
                // other type binds nothing.
                2, 3, 4 -> {
                    (holder as FileViewHolder).bind(itemInfo as FileInfo)
                }
            }
        }

    }

    inner class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var nameView: TextView? = null
        private var sizeView: TextView? = null
        private var progressBar: ProgressBar? = null
        private var scanDoneIcon: ImageView? = null
        private var chooseIcon: ImageView? = null
        private var arrowIcon: ImageView? = null

        init {
            nameView = itemView.findViewById<TextView>(R.id.tv_name)
            sizeView = itemView.findViewById<TextView>(R.id.tv_size)
            progressBar = itemView.findViewById<ProgressBar>(
                R.id.progress_wheel)
            scanDoneIcon = itemView.findViewById<ImageView>(R.id.iv_scan_completed)
            chooseIcon = itemView.findViewById<ImageView>(R.id.iv_choose)
            arrowIcon = itemView.findViewById<ImageView>(R.id.iv_arrow)
        }

        fun bind(adapterData: SecondData) {
            nameView?.text = adapterData.name
            sizeView?.text = adapterData.itemSpaceSizeStr

            val arrowRes =
                if (adapterData.isOpen) R.mipmap.icon_arrow_up
                else R.mipmap.icon_arrow_down
            var chooseRes = R.mipmap.iv_choose_no

            // Picks the select icon from the group's counter: equal to itemSize gives all, above
            // zero gives part, otherwise none. Example: an APK header with itemSize 4 and apkCount
            // 2 shows part.
            when {
                1 == adapterData.secondItemType -> {
                    when {
                        cacheCount == adapterData.itemSize -> {
                            chooseRes = R.mipmap.iv_choose_all
                        }
                        cacheCount > 0 -> {
                            chooseRes = R.mipmap.iv_choose_part
                        }
                    }
                }
                2 == adapterData.secondItemType -> {
                    when {
                        apkCount == adapterData.itemSize -> {
                            chooseRes = R.mipmap.iv_choose_all
                        }
                        apkCount > 0 -> {
                            chooseRes = R.mipmap.iv_choose_part
                        }
                    }
                }
                3 == adapterData.secondItemType -> {
                    when {
                        otherFileCount == adapterData.itemSize -> {
                            chooseRes = R.mipmap.iv_choose_all
                        }
                        otherFileCount > 0 -> {
                            chooseRes = R.mipmap.iv_choose_part
                        }
                    }
                }
                else -> {
                    when {
                        bigFileCount == adapterData.itemSize -> {
                            chooseRes = R.mipmap.iv_choose_all
                        }
                        bigFileCount > 0 -> {
                            chooseRes = R.mipmap.iv_choose_part
                        }
                    }
                }
            }

            chooseIcon?.setImageResource(chooseRes)
            chooseIcon?.setOnClickListener { onSelectAllClick(it, adapterData) }
            arrowIcon?.setImageResource(arrowRes)

            // While busy, the select icon is hidden and a scanning header shows the progress
            // wheel, while a finished one shows the done icon. Once idle, only the select icon
            // shows.
            if (busy) {
                chooseIcon?.visibility = View.INVISIBLE
                if (adapterData.scanning.not()) {
                    progressBar?.visibility = View.GONE
                    scanDoneIcon?.visibility = View.VISIBLE
                } else {
                    progressBar?.visibility = View.VISIBLE
                    scanDoneIcon?.visibility = View.GONE
                }
            } else {
                chooseIcon?.visibility = View.VISIBLE
                progressBar?.visibility = View.GONE
                scanDoneIcon?.visibility = View.GONE
            }

            itemView.setOnClickListener { onExpandClick(it, adapterData) }
        }

        /**
         * 展开/收起分组
         */
        private fun onExpandClick(view: View, data: SecondData) {
            // Groups cannot be opened or closed until the scan has finished.
            if (busy) {
                return
            }

            userToggled = true
            data.isOpen = data.isOpen.not()
            // A full refresh is required because opening or closing a group shifts the positions
            // of every later row.
            findViewById<RecyclerView>(id.recyclerView).adapter?.notifyDataSetChanged()
        }

        /**
         * Toggles the whole group. If its counter equals itemSize, everything is deselected and
         * the pair is zeroed; otherwise every child is selected, the size becomes the sum of child
         * sizes and the count becomes itemSize. Example: APKs of 10, 20 and 30 MB with one
         * selected become all selected, with apkSize 60 MB and apkCount 3.
         */
        private fun onSelectAllClick(view: View, adapterData: SecondData) {
            if (busy) {
                return
            }

            var tempSize: Long
            when (adapterData.secondItemType) {
                1 -> {
                    if (cacheCount == adapterData.itemSize) {
                        for (appData in appInfos) {
                            appData.selected = false
                        }
                        cacheSize = 0
                        cacheCount = 0
                    } else {
                        tempSize = 0L
                        for (appData in appInfos) {
                            tempSize += appData.size
                            appData.selected = true
                        }
                        cacheSize = tempSize
                        cacheCount = adapterData.itemSize
                    }
                }
                2 -> {
                    if (apkCount == adapterData.itemSize) {
                        for (file in apkFiles) {
                            file.selected = false
                        }
                        apkCount = 0
                        apkSize = 0
                    } else {
                        tempSize = 0L
                        for (apkData in apkFiles) {
                            apkData.selected = true
                            tempSize += apkData.size
                        }
                        apkSize = tempSize
                        apkCount = adapterData.itemSize
                    }
                }
                3 -> {
                    if (otherFileCount == adapterData.itemSize) {
                        for (otherData in smallFiles) {
                            otherData.selected = false
                        }
                        otherFileSize = 0
                        otherFileCount = 0
                    } else {
                        tempSize = 0L
                        for (otherData in smallFiles) {
                            otherData.selected = true
                            tempSize += otherData.size
                        }
                        otherFileSize = tempSize
                        otherFileCount = adapterData.itemSize
                    }
                }
                else -> {
                    if (bigFileCount == adapterData.itemSize) {
                        for (bigData in largeFiles) {
                            bigData.selected = false
                        }
                        bigFileSize = 0
                        bigFileCount = 0
                    } else {
                        tempSize = 0L
                        for (bigData in largeFiles) {
                            bigData.selected = true
                            tempSize += bigData.size
                        }
                        bigFileSize = tempSize
                        bigFileCount = adapterData.itemSize
                    }
                }
            }
            // Only the size labels are refreshed here; the large suggested number keeps the value
            // it last got from updateSuggestText.
            updateSizeLabels()
            // A full refresh redraws every child's check icon together with the header.
            findViewById<RecyclerView>(id.recyclerView).adapter?.notifyDataSetChanged()
        }
    }

    inner class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var iconView: ImageView? = null
        private var nameView: TextView? = null
        private var descView: TextView? = null
        private var chooseIcon: ImageView? = null
        private var sizeView: TextView? = null

        init {
            nameView = itemView.findViewById<TextView>(R.id.tv_name)
            iconView = itemView.findViewById<ImageView>(androidx.media.R.id.icon)
            chooseIcon = itemView.findViewById<ImageView>(R.id.iv_choose)
            sizeView = itemView.findViewById<TextView>(R.id.tv_size)
            descView = itemView.findViewById<TextView>(R.id.tv_clean_des)
        }

        fun bind(item: FileInfo) {
            // The icon is loaded only when filePath is non-null: a type icon from the path when
            // apkStatus is empty, and the APK icon when it is set.
            item.filePath?.run {
                if (TextUtils.isEmpty(item.apkStatus)) {
                    Glide.with(this@CleanActivity)
                        .load(FileScanner.getFileIconRes(this))
                        .into(iconView!!)
                } else {
                    Glide.with(this@CleanActivity)
                        .load(R.mipmap.icon_apk)
                        .into(iconView!!)
                }
            }
            // Tapping the row, rather than its check icon, opens a dialog with the path and size.
            itemView.setOnClickListener { showConfirmDialog(item) }
            nameView?.text = item.name
            sizeView?.text = CommonUtils.formatSize(item.size)
            // The description shows the file date unless apkStatus has text, in which case that
            // text is shown.
            if (TextUtils.isEmpty(item.apkStatus)) {
                descView?.text = FileScanner.formatDate(item.date)
            } else {
                descView?.text = item.apkStatus
            }
            chooseIcon?.setImageResource(if (item.selected) R.mipmap.iv_choose_all else R.mipmap.iv_choose_no)
            chooseIcon?.setOnClickListener { onFileCheckClick(it, item) }
        }

        private fun showConfirmDialog(item: FileInfo) {
            if (item.filePath == null) {
                return
            }
            // The dialog title is the formatted size and the message is the path. The positive
            // button selects the file; the negative button does nothing.
            AlertDialog.Builder(this@CleanActivity)
                .setMessage(item.filePath.toString())
                .setPositiveButton(getString(R.string.selected)
                ) { dialog, which -> onConfirmSelect(dialog, which, item) }
                .setNegativeButton(getString(R.string.cancel)
                ) { dialog, which -> onCancelSelect(dialog, which) }
                .setTitle(CommonUtils.formatSize(item.size))
                .show()
        }

        private fun onConfirmSelect(dialog: DialogInterface?, which: Int, item: FileInfo) {
            // Selecting goes through performClick on the check icon, so the counters and refresh
            // follow the same path as a direct tap; an already selected file stays selected.
            if (!item.selected) {
                chooseIcon?.performClick()
            }
        }

        private fun onCancelSelect(dialog: DialogInterface?, which: Int) {

        }

        /**
         * Adjusts the counter pair matching itemType (4 big files, 3 other files, anything else
         * APK) by one item and its size, then flips the selection. Example: an unselected 5 MB APK
         * with apkCount 1 and apkSize 2 MB gives 2 and 7 MB.
         */
        private fun onFileCheckClick(view: View, item: FileInfo) {
            if (busy) {
                return
            }
            val selected = item.selected

            if (selected) {
                if (4 != item.itemType) {
                    if (3 == item.itemType) {
                        otherFileCount = otherFileCount - 1
                        otherFileSize = otherFileSize - item.size
                    } else {
                        apkCount = apkCount - 1
                        apkSize = apkSize - item.size
                    }
                } else {
                    bigFileCount = bigFileCount - 1
                    bigFileSize = bigFileSize - item.size
                }
            } else {
                if (4 != item.itemType) {
                    if (3 == item.itemType) {
                        otherFileCount = otherFileCount + 1
                        otherFileSize = otherFileSize + item.size
                    } else {
                        apkCount = apkCount + 1
                        apkSize = apkSize + item.size
                    }
                } else {
                    bigFileCount = bigFileCount + 1
                    bigFileSize = bigFileSize + item.size
                }
            }
            updateSizeLabels()
            item.selected = !selected
            findViewById<RecyclerView>(id.recyclerView).adapter?.notifyItemChanged(adapterPosition)
            // Refreshes the header too, because its all/part/none icon depends on the counter just
            // changed.
            findViewById<RecyclerView>(id.recyclerView).adapter?.notifyItemChanged(getGroupIndex(adapterPosition))
        }
    }

    inner class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var iconView: ImageView? = null
        private var nameView: TextView? = null
        private var chooseIcon: ImageView? = null
        private var sizeView: TextView? = null
        private var descView: TextView? = null

        init {
            nameView = itemView.findViewById<TextView>(R.id.tv_name)
            iconView = itemView.findViewById<ImageView>(androidx.media.R.id.icon)
            chooseIcon = itemView.findViewById<ImageView>(R.id.iv_choose)
            sizeView = itemView.findViewById<TextView>(R.id.tv_size)
            descView = itemView.findViewById<TextView>(R.id.tv_clean_des)
        }

        fun bind(item: AppInfo) {
            sizeView?.text = item.sizeStr
            // The size is captured at bind time and passed to the click handler, which adds or
            // subtracts it from cacheSize.
            val size = item.size
            // Entries flagged useless show their package name through the uninstall_residue text
            // instead of an app name.
            if (item.useless) {
                nameView?.text = getString(R.string.uninstall_residue, item.pkgName)
            } else {
                nameView?.text = item.appName
            }
            chooseIcon?.setImageResource(if (item.selected) R.mipmap.iv_choose_all else R.mipmap.iv_choose_no)
            chooseIcon?.setOnClickListener { onAppCheckClick(it, item, size) }
            descView?.text = getString(R.string.does_not_affect_use_after_cleaning)
            iconView?.setImageDrawable(item.icon)
        }

        /**
         * Same toggle as for files, but always against the app cache pair. The label refresh comes
         * after the row and header refreshes here.
         */
        private fun onAppCheckClick(view: View, item: AppInfo, size: Long) {
            if (busy) {
                return
            }
            val selected = item.selected

            if (selected) {
                cacheCount = cacheCount - 1
                cacheSize = cacheSize - size
            } else {
                cacheCount = cacheCount + 1
                cacheSize = cacheSize + size
            }

            item.selected = selected.not()
            findViewById<RecyclerView>(id.recyclerView).adapter?.notifyItemChanged(adapterPosition)
            findViewById<RecyclerView>(id.recyclerView).adapter?.notifyItemChanged(getGroupIndex(adapterPosition))
            updateSizeLabels()
        }
    }

    /**
     * Walks displayList counting only visible rows, jumping over the children of closed headers.
     * Example: [A closed 2, a1, a2, B open 1, b1]: position 1 skips a1 and a2 and returns B,
     * position 2 returns b1, and position 3 returns null.
     */
    fun getItemAt(position: Int): BaseInfo? {
        var i = 0
        var count = 0
        while (i < displayList.size) {
            if (count == position) {
                return displayList[i]
            }
            val item = displayList[i]
            ++i
            ++count
            // 收起的分组跳过其子项
            if (item is SecondData) {
                if (item.isOpen.not()) {
                    i += item.itemSize
                }
            }
        }

        return null
    }

    /**
     * 返回 position 所在分组标题的位置，找不到时返回 0
     */
    fun getGroupIndex(position: Int): Int {
        var groupPos = 0
        var p = 0
        while (groupPos < secondDataList.size) {
            if (p == position) {
                return p
            }
            var groupEnd = p
            if (secondDataList[groupPos].isOpen) {
                groupEnd += secondDataList[groupPos].itemSize
            }
            if (groupEnd >= position) {
                return p
            }
            p = groupEnd + 1
            groupPos++
        }
        return 0
    }

}
