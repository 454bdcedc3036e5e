/*
 * Base screen that hands the SDK the application context before the AppCompat setup runs, and
 * names each screen's log tag after its class.
 */
package com.beltenix.clean

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.sdk.comm.util.CommUtil

open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The SDK's calls take no Context: it is handed the application's here, before any screen uses it.
        CommUtil.init(applicationContext)
        super.onCreate(savedInstanceState)
    }

    fun getLogTag(): String = javaClass.simpleName
}
