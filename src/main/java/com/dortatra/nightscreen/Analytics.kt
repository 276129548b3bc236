/*
 * Each call writes one fixed message through DebugLog; nothing else is recorded.
 */
package com.dortatra.nightscreen

/** The screen events, to the app's log. */
object Analytics {
    fun logBuyPlusOpened() = DebugLog.log("BuyPlus opened")

    fun logBuyPlusClosed() = DebugLog.log("BuyPlus closed")
}
