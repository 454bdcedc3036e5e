/*
 * An app row, itemType 1: its package, label, icon and the bytes of its cache or leftover folder,
 * also as formatted text.
 */
package com.beltenix.clean.bean

import android.graphics.drawable.Drawable

class AppInfo : BaseInfo(1) {
    var pkgName: String? = null
    var appName: String? = null
    var icon: Drawable? = null
    var sizeStr: String? = null
    // An uninstall leftover: the folder of a package that is no longer installed.
    var useless = false
}
