/*
 * Reads ProStatus on every call, so a purchase recorded as Pro shows here at once.
 */
package com.dortatra.nightscreen.ui.plus

import android.content.Context
import com.dortatra.nightscreen.ProStatus

/**
 * Plus and Pro are one paid upgrade from two versions of the app, so Plus reads the Pro status.
 */
class PlusManager(private val context: Context) {
    fun isPlus(): Boolean = ProStatus.isPro(context)
}
