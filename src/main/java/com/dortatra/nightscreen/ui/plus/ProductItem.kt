/*
 * Moshi-generated JSON model of a product; absent fields take defaults.
 */
package com.dortatra.nightscreen.ui.plus

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ProductItem(val id: String = "", val isActive: Boolean = false, val isSubscription: Boolean = false)
