/*
 * A file row (APK, other or large file) with its name, path, size and last-modified time in
 * milliseconds.
 */
package com.beltenix.clean.bean

class FileInfo(itemType: Int) : BaseInfo(itemType) {
    var name: String? = null
    var filePath: String? = null
    var date = 0L
    // Set only for an APK: whether its app is installed.
    var apkStatus: String? = null
}
