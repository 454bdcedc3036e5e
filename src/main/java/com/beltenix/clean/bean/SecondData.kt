/*
 * A group header row, itemType 0, holding the group's name, open state, item count, scan state and
 * size; reset() sets all of these back to their start values but leaves selected alone.
 */
package com.beltenix.clean.bean

class SecondData : BaseInfo(0) {
    var name: String? = null
    var isOpen = false
    var itemSize = 0
    var scanning = false
    var secondItemType = 0
    var itemSpaceSizeStr: String? = null

    fun reset() {
        name = null
        isOpen = false
        itemSize = 0
        scanning = false
        secondItemType = 0
        itemSpaceSizeStr = null
        size = 0
    }
}
