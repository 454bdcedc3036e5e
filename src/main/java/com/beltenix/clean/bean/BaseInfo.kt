/*
 * State shared by every list row: its kind, whether it is chosen, and its size in bytes.
 */
package com.beltenix.clean.bean

/**
 * One row of the lists: itemType 0 is a group header, 1 an app cache, 2 an APK, 3 another file,
 * 4 a large file and 5 a running app.
 */
open class BaseInfo(var itemType: Int) {
    var selected = false
    var size = 0L
}
