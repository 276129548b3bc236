/*
 * Connects the purchase screen to a BillingManager. On creation it takes over the manager's single
 * purchase listener and loads the plans once; each purchase answer then becomes either a state or
 * an event in LiveData.
 */
package com.dortatra.nightscreen.ui.plus

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dortatra.nightscreen.manager.BillingManager

/** A plan of the catalogue with its store price; months is 0 for a one-time plan. */
data class ProductPlan(val item: ProductItem, val price: Price) {
    data class Price(val amount: Double, val months: Int, val formatted: String)
}

enum class PurchaseEvent { IAP_UNAVAILABLE, PURCHASE_ERROR }

enum class BuyPlusState { PURCHASED }

class BuyPlusViewModel(private val billingManager: BillingManager) : ViewModel() {
    val state = MutableLiveData<BuyPlusState>()
    val purchaseEvent = MutableLiveData<PurchaseEvent>()
    val products = MutableLiveData<List<ProductPlan>>()
    val selectedPlan = MutableLiveData<Pair<Int, ProductPlan>>()
    private var pendingPlan: ProductPlan? = null

    init {
        billingManager.purchaseListener = ::onPurchaseAnswer
        val plans = billingManager.loadPlans()
        if (plans == null) {
            purchaseEvent.value = PurchaseEvent.IAP_UNAVAILABLE
        } else {
            products.value = plans
        }
    }

    fun selectPlan(index: Int) {
        // An index outside the loaded list, or no list at all, leaves the selection as it was;
        // with three plans, index 3 does nothing.
        products.value?.getOrNull(index)?.let { selectedPlan.value = index to it }
    }

    /** The plan whose purchase is under way; only its paid answer moves on to processing. */
    fun setPendingPlan(plan: ProductPlan) {
        pendingPlan = plan
    }

    private fun onPurchaseAnswer(productId: String?, paid: Boolean) {
        // PURCHASED needs both a paid answer and the pending plan's id. A paid answer with no
        // pending plan, or for another id, counts as an error.
        if (paid && productId == pendingPlan?.item?.id) {
            state.value = BuyPlusState.PURCHASED
        } else {
            purchaseEvent.value = PurchaseEvent.PURCHASE_ERROR
        }
    }

    override fun onCleared() {
        // Releases the listener so the manager no longer calls into a cleared view model.
        billingManager.purchaseListener = null
    }
}
