/*
 * Screen that creates a com.anjlab.android.iab.v3.c object in onCreate from the ProStatus license
 * key, the merchant id and a BillingHandler. Activity results go to its a method first, a click
 * calls a with the product id when purchased is true, and onDestroy calls its c method.
 */
package com.dortatra.nightscreen;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

public class BuyProActivity extends AppCompatActivity {
    boolean purchased = false;
    com.anjlab.android.iab.v3.c billingProcessor;

    final void showToast(String str) {
        Toast.makeText(this, str, Toast.LENGTH_LONG).show();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for which a(...) returns false reach the superclass's default handling.
        if (!this.billingProcessor.a(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onBackPressed() {
        // MainActivity finishes itself when it opens this screen, so it is started again here;
        // otherwise back would leave the app.
        startActivity(new Intent(this, MainActivity.class));
        finish();
        super.onBackPressed();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buypro);
        // The check only warns; the object below is created whether or not it passes.
        if (!com.anjlab.android.iab.v3.c.a(this)) {
            showToast("In-app billing service is unavailable, please upgrade Google Play to version >= 3.9.16");
        }
        this.billingProcessor = new com.anjlab.android.iab.v3.c(this, ProStatus.getLicenseKey(), ProStatus.getMerchantId(), new BillingHandler(this));
    }

    public void onDestroy() {
        // The null check covers an onCreate that ended before the assignment.
        if (this.billingProcessor != null) {
            this.billingProcessor.c();
        }
        super.onDestroy();
    }

    public void onclick(View v) {
        // While purchased is false, a click only shows the buy_pro_billing message.
        if (this.purchased) {
            this.billingProcessor.a(this, ProStatus.getProductId());
            return;
        }
        showToast(getResources().getString(R.string.buy_pro_billing));
    }
}
