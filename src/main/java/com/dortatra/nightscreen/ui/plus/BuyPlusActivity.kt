/*
 * Shows a purchase screen with three plan columns and turns user choices into a billing flow.
 * onCreate inflates the layout, wires click listeners, builds the view model and then observes its
 * LiveData streams. Product lists fill the columns, selection changes recolour them, any state
 * emission swaps the plans for a processing view, and purchase events show an unavailable view or
 * a toast. A purchase click reads the selected plan, stores it as pending on the view model, then
 * hands it to the billing manager.
 */
package com.dortatra.nightscreen.ui.plus

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dortatra.nightscreen.Analytics
import com.dortatra.nightscreen.AppDelegate
import com.dortatra.nightscreen.R
import com.dortatra.nightscreen.databinding.ActivityBuyPlusBinding
import com.dortatra.nightscreen.manager.BillingManager
import kotlin.math.roundToInt

class BuyPlusActivity : AppCompatActivity() {

    private lateinit var viewModel: BuyPlusViewModel
    private lateinit var billingManager: BillingManager
    private lateinit var binding: ActivityBuyPlusBinding

    private fun onCloseClick(v: View) {
        exitScreen()
    }

    /**
     * Does nothing until a plan has been selected. The pair's second element is the plan; it is
     * recorded as pending before the billing flow starts.
     */
    private fun onPurchaseClick(v: View) {
        viewModel.selectedPlan.value?.let { planInfo ->
            val plan = planInfo.second
            viewModel.setPendingPlan(plan)
            billingManager.launchPurchase(this, plan)
        }
    }

    private fun selectPlanOne(v: View) = viewModel.selectPlan(0)

    private fun selectPlanTwo(v: View) = viewModel.selectPlan(1)

    private fun selectPlanThree(v: View) = viewModel.selectPlan(2)

    /**
     * Logs the close before handing off to back-press handling, so every close path is counted.
     */
    private fun exitScreen() {
        Analytics.logBuyPlusClosed()
        onBackPressed()
    }

    private fun bindClickListeners() {
        binding.closeButton.setOnClickListener { v ->
            onCloseClick(v)
        }
        binding.purchaseButton.setOnClickListener { v ->
            onPurchaseClick(v)
        }
        binding.plan1Card.setOnClickListener { v ->
            selectPlanOne(v)
        }
        binding.plan2Card.setOnClickListener { v ->
            selectPlanTwo(v)
        }
        binding.plan3Card.setOnClickListener { v ->
            selectPlanThree(v)
        }
    }

    /**
     * Fills columns by position, so products must be non-empty (first() throws otherwise) and hold
     * at most three entries to match the three view lists.
     */
    private fun renderProducts(products: List<ProductPlan>) {
        val lengths = listOf(binding.skuLength1, binding.skuLength2, binding.skuLength3)
        val lengthDescs = listOf(
            binding.skuLengthDesc1,
            binding.skuLengthDesc2,
            binding.skuLengthDesc3
        )
        val lengthPrices = listOf(binding.skuPrice1, binding.skuPrice2, binding.skuPrice3)
        // Only the first two columns have a savings label; index 2 never gets one.
        val lengthSaves = listOf(binding.skuSave1, binding.skuSave2)
        val monthFull = products.first()
        // Per-month price of the first product, the baseline for the savings labels
        val monthPrice = monthFull.price.amount.toDouble() / monthFull.price.months
        for ((index, plan) in products.withIndex()) {
            if (plan.item.isSubscription) {
                val months = plan.price.months
                lengths[index].text = months.toString()
                lengthDescs[index].text =
                    resources.getQuantityString(R.plurals.plus_months, months.toInt())

                if (index < lengthSaves.size) {
                    // Savings compare this plan's monthly cost with the baseline. Against a
                    // baseline of 5, a plan costing 24 for 12 months gives (1 - 24/12/5) * 100 =
                    // 60.
                    val save = ((1 - plan.price.amount / months / monthPrice) * 100).roundToInt()
                    // The baseline column itself yields 0, and a pricier plan yields a negative
                    // value; both hide the label.
                    if (save < 1) {
                        lengthSaves[index].visibility = View.GONE
                    } else {
                        lengthSaves[index].text =
                            String.format(getString(R.string.plus_save_format), save)
                    }
                }
            } else {
                // Non-subscription products show the unlimited symbol and description instead of a
                // month count.
                lengths[index].setText(R.string.plus_unlimited_symbol)
                lengthDescs[index].setText(R.string.plus_unlimited_desc)
                if (index < lengthSaves.size) {
                    lengthSaves[index].visibility = View.GONE
                }
            }
            lengthPrices[index].text = plan.price.formatted
        }
        // Once the columns are filled, index 1 is selected by default and the loading spinner is
        // swapped for the plans.
        viewModel.selectPlan(1)
        binding.progressBar.visibility = View.GONE
        binding.plansContainer.visibility = View.VISIBLE
    }

    private fun initViewModel() {
        // ViewModelProvider calls create only when no view model is stored for this activity yet.
        // billingManager is assigned inside that call.
        viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val app = applicationContext as AppDelegate
                billingManager = app.dependencies().billingManager()
                @Suppress("UNCHECKED_CAST")
                return BuyPlusViewModel(billingManager) as T
            }
        }).get(BuyPlusViewModel::class.java)
    }

    private fun observeViewModel() {
        // These observers need viewModel, so they must be registered after initViewModel.
        viewModel.state.observe(this, ::showState)
        viewModel.purchaseEvent.observe(this, ::handlePurchaseEvent)
        viewModel.products.observe(this, ::onProductsChanged)
        viewModel.selectedPlan.observe(this, ::onPlanChanged)
    }

    /**
     * The state value is not inspected: any emission hides the plans and shows the processing
     * view.
     */
    private fun showState(state: BuyPlusState) {
        binding.plansContainer.visibility = View.GONE
        binding.processingView.visibility = View.VISIBLE
    }

    /**
     * Only unavailability and purchase errors react. Null and any other event are ignored.
     */
    private fun handlePurchaseEvent(purchaseEvent: PurchaseEvent?) {
        when (purchaseEvent) {
            PurchaseEvent.IAP_UNAVAILABLE -> {
                binding.progressBar.visibility = View.GONE
                binding.unavailableView.visibility = View.VISIBLE
            }
            PurchaseEvent.PURCHASE_ERROR -> {
                showToast(resources.getString(R.string.buy_pro_problem))
            }
            else -> Unit
        }
    }

    private fun onProductsChanged(products: List<ProductPlan>?) {
        if (products == null) return
        renderProducts(products)
    }

    /**
     * The pair's first element is the column index, 0 to 2.
     */
    private fun onPlanChanged(planInfo: Pair<Int, ProductPlan>) = highlightPlan(planInfo.first)


    /**
     * Recolours every column, with the selected one in primary text and the rest in tertiary. It
     * then sets the shared title and subtitle styling and gives the chosen card the selected
     * background.
     */
    private fun highlightPlan(selectedIndex: Int) {
        val planOneViews = listOf(binding.skuLength1, binding.skuLengthDesc1, binding.skuPrice1)
        val planTwoViews = listOf(binding.skuLength2, binding.skuLengthDesc2, binding.skuPrice2)
        val planThreeViews = listOf(binding.skuLength3, binding.skuLengthDesc3, binding.skuPrice3)
        val plans = listOf(planOneViews, planTwoViews, planThreeViews)
        val primaryColor = ContextCompat.getColor(this, R.color.primary)
        val primaryTextColor = ContextCompat.getColor(this, R.color.text_primary)
        val textSecondaryColor = ContextCompat.getColor(this, R.color.text_tertiary)
        // All three backgrounds are cleared first so that only the newly selected card keeps the
        // drawable.
        binding.plan1Card.background = null
        binding.plan2Card.background = null
        binding.plan3Card.background = null
        for ((index, plan) in plans.withIndex()) {
            if (index == selectedIndex) {
                plan.forEach { view ->
                    view.setTextColor(primaryTextColor)
                }
            } else {
                plan.forEach { view ->
                    view.setTextColor(textSecondaryColor)
                }
            }
        }
        // Index 0 enlarges and colours the title, and index 1 colours the subtitle. Any other
        // index, not only 2, falls to the third card's styling.
        when (selectedIndex) {
            0 -> {
                binding.planTitle.setTextColor(primaryColor)
                binding.planTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                binding.planSubtitle.setTextColor(textSecondaryColor)

                // Change background
                binding.plan1Card.background =
                    ContextCompat.getDrawable(this, R.drawable.plus_selected)
            }
            1 -> {
                binding.planTitle.setTextColor(textSecondaryColor)
                binding.planTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
                binding.planSubtitle.setTextColor(primaryColor)

                // Change background
                binding.plan2Card.background =
                    ContextCompat.getDrawable(this, R.drawable.plus_selected)
            }
            else -> {
                binding.planTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
                binding.planTitle.setTextColor(textSecondaryColor)
                binding.planSubtitle.setTextColor(textSecondaryColor)

                // Change background
                binding.plan3Card.background =
                    ContextCompat.getDrawable(this, R.drawable.plus_selected)
            }
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * The binding must exist before listeners are attached, and the view model must exist before
     * observing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBuyPlusBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        Analytics.logBuyPlusOpened()
        bindClickListeners()
        initViewModel()
        observeViewModel()
    }

    companion object {
        @JvmStatic
        fun start(activity: Activity) {
            val launchIntent = Intent(activity, BuyPlusActivity::class.java)
            ContextCompat.startActivity(activity, launchIntent, null)
        }
    }
}
