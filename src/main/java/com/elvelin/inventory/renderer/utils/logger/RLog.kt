/*
 * Debug logging to Android's log, using the tag enum's name as the log tag.
 */
package com.elvelin.inventory.renderer.utils.logger

import android.util.Log

internal object RLog {
    enum class Tag {
        VAST,
    }

    fun d(
        tag: Tag,
        message: String,
        throwable: Throwable? = null,
    ) {
        Log.d(tag.name, message, throwable)
    }
}
