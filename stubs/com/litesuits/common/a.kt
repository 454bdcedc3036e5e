// Stand-in for an outside library class with an obfuscated name, which no registry serves:
// a.b(context).h(text) shows the text as a short Toast.
package com.litesuits.common

import android.content.Context
import android.widget.Toast

class a private constructor(private val context: Context) {
    fun h(text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    companion object {
        @JvmStatic
        fun b(context: Context) = a(context)
    }
}
