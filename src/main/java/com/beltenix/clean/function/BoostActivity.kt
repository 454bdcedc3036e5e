/*
 * Shows the memory-boost screen. It colours the header by the share of used memory, scans packages
 * on a background task and lists them as selectable rows under one collapsible all-running-apps
 * header, then hands the selected apps to CoolDownCleanActivity. The boosting flag locks the boost
 * button, row clicks and header icons while the scan or launch is running. The adapter reads
 * displayItems, a flat list of headers followed by their apps, and getItemAt maps positions
 * through it while skipping the children of collapsed headers. When the key_first_auto_boost_ad
 * preference is true (its default), back is blocked and cleaning starts by itself after the scan.
 */
package com.beltenix.clean.function

import android.content.pm.PackageInfo
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.common.log.core.Logger
import com.sdk.comm.LogUtil
import com.sdk.comm.util.CommUtil
import com.sdk.comm.util.StatUtil
import com.sdk.comm.util.ThreadUtil
import com.beltenix.clean.BaseActivity
import com.beltenix.clean.bean.AppInfo
import com.beltenix.clean.bean.BaseInfo
import com.beltenix.clean.bean.SecondData
import com.beltenix.clean.cleaning.CoolDownCleanActivity
import com.beltenix.yhhousekeeper.R
import kotlinx.android.synthetic.main.activity_boost.*

class BoostActivity : BaseActivity() {
    // Number of appItems whose selected flag is true; each click handler updates it together with
    // the flags, and the header compares it to itemSize.
    private var selectedCount = 0
    // Starts true so the boost button and the choice icons stay locked until the scan finishes.
    private var boosting = true
    private val headerItems = ArrayList<SecondData>()
    private val appItems = ArrayList<AppInfo>()
    // Flat list the adapter reads: every header first, then the app rows appended after the scan.
    private val displayItems = ArrayList<BaseInfo>()
    // The single header; its itemSize stays 0 until the scan result arrives, so at first the list
    // shows only this row.
    private val allAppsHeader = SecondData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CommUtil.setTranslucentStatusBar(this)
        setContentView(R.layout.activity_boost)
        CommUtil.fitStatusBarHeight(tool_bar)
        StatUtil.onBoostPage()
        (tv_suggest.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
            tv_suggest_number.paint.fontMetrics.descent.toInt() - tv_suggest.paint.fontMetrics.descent.toInt()
        iv_back.setOnClickListener {
            // While the first-boost preference is true and work is still running, the back arrow
            // does nothing.
            if (CommUtil.getSharedPreferences().getBoolean("key_first_auto_boost_ad", true) && boosting) return@setOnClickListener
            finish()
        }
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = ItemAdapter()
        // Posted so positions and heights are already measured; the background is stretched until
        // its bottom sits 20 dp below the app bar's bottom. Example: bar bottom 600 px, bg bottom
        // 500 px and 20 dp as 60 px make the height grow by 160 px.
        appBarLayout.post {
            val location = IntArray(2)
            appBarLayout.getLocationInWindow(location)
            val barBottom = location[1] + appBarLayout.height
            bg.getLocationInWindow(location)
            val bgBottom = location[1] + bg.height
            val layoutParams = bg.layoutParams
            layoutParams.height += barBottom - bgBottom + CommUtil.dp2px(this@BoostActivity, 20.0f)
            bg.layoutParams = layoutParams
        }
        // Every full data change adds a fresh ExpandLayoutListener, which removes itself after its
        // first layout pass.
        recyclerView.adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                LogUtil.debug(
                    getLogTag(),
                    "Expanded registerAdapterDataObserver onChanged"
                )
                recyclerView.viewTreeObserver.addOnGlobalLayoutListener(ExpandLayoutListener(this@BoostActivity))
            }
        })
        tv_boost.setOnClickListener { startClean() }
        val info = CommUtil.getMemoryInfo()
        // Used share of memory as a whole percent, cut down by Long division: total 8000 and
        // available 2000 give 6000*100/8000 = 75.
        tv_suggest_number.text = ((info.totalMem - info.availMem) * 100 / info.totalMem).toString()
        val percent = (info.totalMem - info.availMem) * 100f / info.totalMem
        // Below 40 percent gets the first look, 40 up to under 70 the second, and 70 or more the
        // third; 75 picks the third.
        if (percent < 40f) {
            bg.setBackgroundResource(R.drawable.bg_function_one)
            iv_icon_clean.setImageResource(R.mipmap.icon_boost_one)
        } else if (percent < 70f) {
            bg.setBackgroundResource(R.drawable.bg_function_two)
            iv_icon_clean.setImageResource(R.mipmap.icon_boost_two)
        } else {
            bg.setBackgroundResource(R.drawable.bg_function_three)
            iv_icon_clean.setImageResource(R.mipmap.icon_boost_three)
        }
        startScan()
    }

    private fun startScan() {
        setBoosting(true)
        // The header is reset and marked open, so getItemCount counts its children once itemSize
        // is filled in.
        allAppsHeader.reset()
        allAppsHeader.isOpen = true
        allAppsHeader.name = getString(R.string.running_all_app)
        allAppsHeader.itemSize = 0
        allAppsHeader.scanning = true
        allAppsHeader.secondItemType = 5
        headerItems.add(allAppsHeader)
        // Headers go in before any app, so position 0 always maps to the header.
        displayItems.addAll(headerItems)
        // Package lookup, icons and names are built off the main thread; every app starts selected
        // with itemType 5, which onBindViewHolder binds as an app row.
        ThreadUtil.runInBackground {
            val packages: List<PackageInfo> = if (CommUtil.getSharedPreferences().getBoolean(
                    "key_first_auto_boost_ad",
                    true
                )
            )
                CommUtil.getFirstBoostPackages()
            else
                CommUtil.getBoostPackages()
            val allApps = ArrayList<AppInfo>(packages.size)
            for (packageInfo in packages) {
                val info = AppInfo()
                info.icon = CommUtil.getAppIcon(this@BoostActivity, packageInfo.packageName)
                info.appName = CommUtil.getAppName(this@BoostActivity, packageInfo.packageName)
                info.itemType = 5
                info.selected = true
                info.pkgName = packageInfo.packageName
                allApps.add(info)
            }
            // The header row is redrawn so the spinner gives way to the done icon.
            ThreadUtil.execute {
                allAppsHeader.scanning = false
                recyclerView.adapter?.notifyItemChanged(0)
            }
            // After 500 ms the apps are added and all counted as selected, and the header's
            // itemSize grows so the adapter reports 1 + apps rows. Boosting is released here only
            // when the first-boost preference is false.
            ThreadUtil.postDelayed({
                setBoosting(CommUtil.getSharedPreferences().getBoolean("key_first_auto_boost_ad", true))
                appItems.addAll(allApps)
                displayItems.addAll(appItems)
                selectedCount = appItems.size
                allAppsHeader.itemSize = appItems.size
                recyclerView.adapter?.notifyDataSetChanged()
                if (CommUtil.getSharedPreferences().getBoolean("key_first_auto_boost_ad", true)) {
                    // On a first boost, boosting must be cleared before startClean, whose guard
                    // would otherwise return at once.
                    ThreadUtil.postDelayed({
                        setBoosting(false)
                        startClean()
                    }, 500)
                }
            }, 500)
        }
    }

    private fun setBoosting(boosting: Boolean) {
        this.boosting = boosting
        // The boost button is usable only while nothing is running.
        tv_boost.isEnabled = !this.boosting
    }

    private fun startClean() {
        // Ignores calls while scanning or already launching.
        if (boosting) return
        // With no app chosen it stops here, so an empty list never reaches the clean screen.
        if (selectedCount <= 0) {
            com.litesuits.common.a.b(this).h(getString(R.string.no_choose_app_tips))
            return
        }
        // Locks the screen before launching so a second tap cannot start a second clean.
        setBoosting(true)
        val wait = ArrayList<AppInfo>()
        for (appInfo in appItems) {
            if (appInfo.selected) {
                wait.add(appInfo)
            }
        }
        // fun_type defaults to 2 when the launching intent lacks it; this screen finishes right
        // after starting the clean screen.
        ThreadUtil.execute {
            CoolDownCleanActivity.start(
                this@BoostActivity,
                wait,
                intent.getIntExtra("fun_type", 2)
            )
            finish()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Hardware back is swallowed whenever the first-boost preference is true, even after
        // boosting ends, unlike the toolbar arrow, which also checks boosting.
        if (keyCode == KeyEvent.KEYCODE_BACK && CommUtil.getSharedPreferences().getBoolean("key_first_auto_boost_ad", true)) return true
        return super.onKeyDown(keyCode, event)
    }

    inner class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemViewType(position: Int): Int {
            // The view type comes straight from the itemType of the item at this position.
            val adapterData = getItemAt(position)
            if (adapterData == null) {
                Logger.debug(getLogTag(), "adapterData = null")
            }
            return adapterData!!.itemType
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // viewType 0 gets the header layout; any other value, including the apps' 5, gets the
            // app row layout.
            if (viewType == 0) {
                return SecondViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_boost_base, parent, false)
                )
            } else {
                return AppViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_boost, parent, false)
                )
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val info = getItemAt(position)!!
            // Types other than 0 and 5 bind nothing.
            when (info.itemType) {
                0 -> (holder as SecondViewHolder).bindHeader(info as SecondData)
                5 -> (holder as AppViewHolder).bindApp(info as AppInfo)
            }
        }

        /**
         * Counts every header plus the children of open ones: one open header with 12 apps gives
         * 13.
         */
        override fun getItemCount(): Int {
            var sum = 0
            sum += headerItems.size
            for (header in headerItems) {
                if (header.isOpen) {
                    sum += header.itemSize
                }
            }
            return sum
        }
    }

    // Maps an adapter position to its item, skipping the children of collapsed headers.
    fun getItemAt(index: Int): BaseInfo? {
        // start is the adapter position of displayItems[i]; a collapsed header moves i past its
        // itemSize children, so they take no position. Example: with [header open size 3, A1, A2,
        // A3], index 2 returns A2; with the header closed, index 1 returns null, as does any index
        // past the end.
        var start = 0
        var i = 0
        while (i < displayItems.size) {
            if (start == index) {
                return displayItems[i]
            }
            val baseInfo = displayItems[i]
            start++
            if (baseInfo is SecondData) {
                if (!baseInfo.isOpen) {
                    i += baseInfo.itemSize
                }
            }
            i++
        }
        return null
    }

    inner class SecondViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var nameView: TextView? = null
        private var progressView: ProgressBar? = null
        private var scanDoneView: ImageView? = null
        private var chooseView: ImageView? = null

        init {
            nameView = itemView.findViewById(R.id.tv_name)
            progressView = itemView.findViewById(R.id.progress_wheel)
            scanDoneView = itemView.findViewById(R.id.iv_scan_completed)
            chooseView = itemView.findViewById(R.id.iv_choose)
        }

        fun bindHeader(info: SecondData) {
            nameView?.text = info.name
            @DrawableRes var drawableId =
                R.mipmap.iv_choose_no
            // The icon shows all when selectedCount equals itemSize, part when some are chosen and
            // none at 0; with 10 apps, a count of 10 gives all and 3 gives part.
            if (selectedCount == info.itemSize) {
                drawableId = R.mipmap.iv_choose_all
            } else if (selectedCount > 0) {
                drawableId = R.mipmap.iv_choose_part
            }
            chooseView?.setImageResource(drawableId)
            chooseView?.setOnClickListener {
                if (boosting) return@setOnClickListener
                // Tapping when all are chosen clears every app; any other state selects every app
                // and sets the count to itemSize.
                if (selectedCount == info.itemSize) {
                    for (appInfo in appItems) {
                        appInfo.selected = false
                    }
                    selectedCount = 0
                } else {
                    for (appInfo in appItems) {
                        appInfo.selected = true
                    }
                    selectedCount = info.itemSize
                }
                // A full refresh redraws every row and also fires the observer that adds an
                // ExpandLayoutListener.
                recyclerView.adapter?.notifyDataSetChanged()
            }
            // While boosting, the choice icon is hidden but keeps its space, and either the
            // spinner or the done mark is shown depending on scanning.
            if (boosting) {
                chooseView?.visibility = View.INVISIBLE
                if (!info.scanning) {
                    progressView?.visibility = View.GONE
                    scanDoneView?.visibility = View.VISIBLE
                } else {
                    progressView?.visibility = View.VISIBLE
                    scanDoneView?.visibility = View.GONE
                }
            } else {
                chooseView?.visibility = View.VISIBLE
                progressView?.visibility = View.GONE
                scanDoneView?.visibility = View.GONE
            }
        }
    }

    inner class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var nameView: TextView? = null
        private var iconView: ImageView? = null
        private var chooseView: ImageView? = null

        init {
            nameView = itemView.findViewById(R.id.tv_name)
            iconView = itemView.findViewById(androidx.media.R.id.icon)
            chooseView = itemView.findViewById(R.id.iv_choose)
        }

        fun bindApp(info: AppInfo) {
            Glide.with(this@BoostActivity).load(info.icon).into(iconView!!)
            nameView?.text = info.appName
            @DrawableRes val drawableId =
                if (info.selected) R.mipmap.iv_choose_all else R.mipmap.iv_choose_no
            chooseView?.setImageResource(drawableId)
            chooseView?.setOnClickListener {
                if (boosting) return@setOnClickListener
                // The count changes before the flag flips, so it reads the old state: a selected
                // app lowers the count by 1.
                selectedCount += if (info.selected) -1 else 1
                info.selected = !info.selected
                // Both this row and the header at position 0 are redrawn so the header icon
                // follows the new count.
                recyclerView.adapter?.notifyItemChanged(adapterPosition)
                recyclerView.adapter?.notifyItemChanged(0)
            }
        }

    }

}
