/*
 * Inflates activity_buy_plus and looks up every view once, in the constructor, so screens use
 * fields instead of repeated findViewById calls. Each of the three plan cards has length,
 * description and price texts, while only the first two have a save text.
 */
package com.dortatra.nightscreen.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.dortatra.nightscreen.R

/** The views of layout activity_buy_plus. */
class ActivityBuyPlusBinding private constructor(val root: View) {
    /**
     * The !! makes a missing id fail with a NullPointerException while the binding is built,
     * rather than later at first use.
     */
    private fun <T : View> view(id: Int): T = root.findViewById<T>(id)!!

    /**
     * Property initialisers run in declaration order after the constructor has set root, so view()
     * can rely on it.
     */
    val closeButton: View = view(R.id.close_button)
    val purchaseButton: View = view(R.id.purchase_button)
    val progressBar: View = view(R.id.progress_bar)
    val plansContainer: View = view(R.id.plans_container)
    val processingView: View = view(R.id.processing_view)
    val unavailableView: View = view(R.id.unavailable_view)
    val planTitle: TextView = view(R.id.plan_title)
    val planSubtitle: TextView = view(R.id.plan_subtitle)
    val plan1Card: View = view(R.id.plan1_card)
    val plan2Card: View = view(R.id.plan2_card)
    val plan3Card: View = view(R.id.plan3_card)
    val skuLength1: TextView = view(R.id.sku_length_1)
    val skuLength2: TextView = view(R.id.sku_length_2)
    val skuLength3: TextView = view(R.id.sku_length_3)
    val skuLengthDesc1: TextView = view(R.id.sku_length_desc_1)
    val skuLengthDesc2: TextView = view(R.id.sku_length_desc_2)
    val skuLengthDesc3: TextView = view(R.id.sku_length_desc_3)
    val skuPrice1: TextView = view(R.id.sku_price_1)
    val skuPrice2: TextView = view(R.id.sku_price_2)
    val skuPrice3: TextView = view(R.id.sku_price_3)
    val skuSave1: TextView = view(R.id.sku_save_1)
    val skuSave2: TextView = view(R.id.sku_save_2)

    companion object {
        // JvmStatic lets Java callers use ActivityBuyPlusBinding.inflate without going through
        // Companion.
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityBuyPlusBinding(inflater.inflate(R.layout.activity_buy_plus, null, false))
    }
}
