/*
 * Ends the boost flow. start() passes on the chosen apps' package names, and onCreate asks
 * ActivityManager to kill each one's background processes, writes the flag false in the SDK's
 * shared preferences and shows a count. The count is the number of names received, not the number
 * of processes actually stopped.
 */
package com.beltenix.clean.cleaning

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import com.beltenix.clean.BaseActivity
import com.beltenix.clean.bean.AppInfo
import com.beltenix.yhhousekeeper.R
import com.sdk.comm.util.CommUtil

/**
 * Stops the background processes of the apps that the boost screen hands on, and shows how many.
 * This completes the first, automatic boost, so it clears key_first_auto_boost_ad.
 */
class CoolDownCleanActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cool_down_clean)
        val packages = intent.getStringArrayListExtra(EXTRA_PACKAGES).orEmpty()
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (pkgName in packages) {
            // No result is checked, so a package with no running process still counts in the total
            // shown below.
            am.killBackgroundProcesses(pkgName)
        }
        CommUtil.getSharedPreferences().edit().putBoolean("key_first_auto_boost_ad", false).apply()
        findViewById<TextView>(R.id.tv_result).text = getString(R.string.boost_result, packages.size)
    }

    companion object {
        private const val EXTRA_PACKAGES = "packages"

        /** An AppInfo's icon can't travel in an Intent: the package names are handed on. */
        fun start(context: Context, apps: List<AppInfo>, funType: Int) {
            context.startActivity(
                Intent(context, CoolDownCleanActivity::class.java)
                    .putStringArrayListExtra(EXTRA_PACKAGES, ArrayList(apps.map { it.pkgName }))
                    .putExtra("fun_type", funType)
            )
        }
    }
}
