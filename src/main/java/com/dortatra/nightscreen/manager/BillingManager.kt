/*
 * Builds processor, a c, at construction with this class as its handler. The handler overrides
 * pass each answer to whatever purchaseListener holds at that moment. loadPlans joins the bundled
 * catalogue with processor.getListing, and launchPurchase passes the chosen plan's id to
 * processor.a.
 */
package com.dortatra.nightscreen.manager

import android.app.Activity
import android.content.Context
import com.anjlab.android.iab.v3.c
import com.dortatra.nightscreen.ProStatus
import com.dortatra.nightscreen.R
import com.dortatra.nightscreen.ui.plus.ProductItem
import com.dortatra.nightscreen.ui.plus.ProductPlan
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * The app's billing for the Plus plans. The plan catalogue ships as res/raw/plans.json; the store
 * gives each plan's price and length, and takes the purchases.
 */
class BillingManager(private val context: Context) : c.Handler {
    /** Told each purchase answer: the product id when paid, and whether it is paid. */
    var purchaseListener: ((productId: String?, paid: Boolean) -> Unit)? = null
    /**
     * Both values from ProStatus are null.
     */
    private val processor = c(context, ProStatus.getLicenseKey(), ProStatus.getMerchantId(), this)

    /**
     * The active plans in catalogue order with their store prices, or null when billing is
     * unavailable.
     */
    fun loadPlans(): List<ProductPlan>? {
        // When c.a(context) is false, the catalogue is not read and callers get null, which
        // BuyPlusViewModel reports as unavailable.
        if (!c.a(context)) return null
        val json = context.resources.openRawResource(R.raw.plans).bufferedReader().use { it.readText() }
        val type = Types.newParameterizedType(List::class.java, ProductItem::class.java)
        // A JSON null turns into an empty list, so an empty catalogue yields an empty list rather
        // than null.
        val items = Moshi.Builder().build().adapter<List<ProductItem>>(type).fromJson(json).orEmpty()
        // Order is kept while inactive items and items with no listing are dropped; for A
        // (active), B (inactive) and C (active, no listing), the result is [A].
        return items.filter { it.isActive }.mapNotNull { item ->
            processor.getListing(item.id)?.let { ProductPlan(item, ProductPlan.Price(it.price, it.months, it.formatted())) }
        }
    }

    fun launchPurchase(activity: Activity, plan: ProductPlan) {
        processor.a(activity, plan.item.id)
    }

    override fun onBillingInitialized() = Unit

    /**
     * The paid flag is stored before the listener is told, so a listener that reads ProStatus
     * already sees it.
     */
    override fun onProductPurchased(productId: String) {
        ProStatus.recordPurchase(context)
        purchaseListener?.invoke(productId, true)
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
        purchaseListener?.invoke(null, false)
    }
}
